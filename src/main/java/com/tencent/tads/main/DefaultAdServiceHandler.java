/*
 * Answers the SDK's service calls when the host gives no handler of its own. Share, login and scan
 * calls never open any UI: the listener is told at once of a failure or a cancel. Calls that open
 * a uri go to the system through ACTION_VIEW. A permission check just reads the app's grant, and
 * dialogs are built with the platform's builders. The two kinds of state are the list of login
 * listeners, filled by register and unregister and read by showLoginPanel, and the progress dialog
 * that showProgressBar opens and hideProgressBar closes.
 */
package com.tencent.tads.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.tencent.tads.view.CommonLPTitleBar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own answers where the host sets no AdServiceHandler: the SDK's title bar, the system's
 * intents, dialogs and permissions, and a progress dialog. It has no share, login or scan service:
 * a share fails, a login is cancelled and a scan fails, each told to the listener.
 */
public class DefaultAdServiceHandler implements AdServiceHandler {
	private static final String TAG = "DefaultAdServiceHandler";
	/**
	 * A plain list: a listener registered twice is told twice, and each remove takes away one
	 * entry.
	 */
	private final ArrayList<AdServiceListener> loginListeners = new ArrayList<AdServiceListener>();
	/**
	 * Only the latest dialog is held, so if showProgressBar runs twice, hideProgressBar dismisses
	 * only the second dialog.
	 */
	private ProgressDialog progress;

	@Override
	public ICommonLPTitleBar customTitleBar(Context context) {
		return new CommonLPTitleBar();
	}

	@Override
	public void onTadStatusUpdate(String status) {
		SLog.d(TAG, "status: " + status);
	}

	@Override
	public String createUriFromVid(String vid) {
		return null;
	}

	/** Opens the uri with whatever app of the system takes it. */
	@Override
	public boolean handleIntentUri(Context context, String uri) {
		try {
			// NEW_TASK lets the call work from a context that is not an Activity. Any failure,
			// such as no app taking the uri, returns false.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (Exception e) {
			SLog.e(TAG, e);
			return false;
		}
	}

	@Override
	public void shareToWXFriend(Activity activity, String title, String desc, String url, String logoUrl,
			AdServiceListener listener) {
		shareFailed(listener, AdServiceListener.ShareType.wxFriend);
	}

	@Override
	public void shareToWXTimeLine(Activity activity, String title, String desc, String url, String logoUrl,
			AdServiceListener listener) {
		shareFailed(listener, AdServiceListener.ShareType.wxCircle);
	}

	@Override
	public void showSharePanel(Activity activity, String title, String desc, String url, String logoUrl,
			boolean showProgressBar, AdServiceListener listener) {
		shareFailed(listener, AdServiceListener.ShareType.sharePanel);
	}

	private static void shareFailed(AdServiceListener listener, AdServiceListener.ShareType type) {
		// The listener may be null, and then the failure goes unreported.
		if (listener != null) {
			listener.handleShareResponse(AdServiceListener.ShareAction.shareFailed, type);
		}
	}

	@Override
	public String getLoginStatus() {
		// A fixed answer, so the user always counts as logged out.
		return "{\"isLogin\":false}";
	}

	@Override
	public void showLoginPanel(Activity activity, String QRCodeUrl, String errorMsg) {
		// The loop runs over a copy, so a listener that unregisters inside handleLoginCancel
		// cannot break the iteration. Each is told login type 0.
		for (AdServiceListener listener : new ArrayList<AdServiceListener>(loginListeners)) {
			listener.handleLoginCancel(true, 0);
		}
	}

	@Override
	public void registerLoginStatusListener(AdServiceListener listener) {
		loginListeners.add(listener);
	}

	@Override
	public void unregisterLoginStatusListener(AdServiceListener listener) {
		loginListeners.remove(listener);
	}

	/** A progress dialog; cancelling it cancels the share that waits on it. */
	@Override
	public void showProgressBar(Activity activity, final AdServiceListener listener) {
		// The last two flags make the dialog indeterminate and cancelable, so a back press runs
		// onCancel.
		progress = ProgressDialog.show(activity, null, null, true, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.handleShareResponse(AdServiceListener.ShareAction.shareCanceled,
							AdServiceListener.ShareType.sharePanel);
				}
			}
		});
	}

	@Override
	public void hideProgressBar(Activity activity) {
		if (progress != null) {
			progress.dismiss();
			// Clearing the field makes a second hide do nothing.
			progress = null;
		}
	}

	@Override
	public void gotoGooglePlay(Activity activity, String url) {
		// The url goes through the same ACTION_VIEW path as any other uri, and its result is
		// dropped.
		handleIntentUri(activity, url);
	}

	@Override
	public void pauseActivity(Activity activity) {
	}

	@Override
	public void resumeActivity(Activity activity) {
	}

	@Override
	public void scanQRCode(Activity activity, AdServiceListener listener) {
		// The listener is not checked for null here, unlike in the share methods.
		listener.handleScanFailed(-1, "no scanner");
	}

	@Override
	public String fetchMid(Context context) {
		return null;
	}

	@Override
	public boolean checkPermission(Context context, String permission) {
		// This also counts a permission held by the calling process, not only this app's own.
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/** The app's permission as it stands: no request is shown. */
	@Override
	public void requestPermission(Activity activity, String permission, AdServiceListener listener) {
		try {
			// If permission is null, put throws and the error is logged, so the listener is never
			// called.
			listener.handlePermissionResponse(new JSONObject().put("permissionGranted", checkPermission(activity, permission))
					.put("permissionKey", permission));
		} catch (JSONException e) {
			SLog.e(TAG, e);
		}
	}

	@Override
	public void showCustomDialog(Activity activity, String title, String message, DialogInterface.OnClickListener callback,
			String btn1Name, DialogInterface.OnClickListener callback1, DialogInterface.OnCancelListener cancelCallback) {
		// The positive button has a fixed label, and only the negative button takes the caller's
		// name.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("确定", callback)
				.setNegativeButton(btn1Name, callback1).setOnCancelListener(cancelCallback).show();
	}

	@Override
	public LoadingService generateAdLoadingService() {
		// Null means there is no loading service.
		return null;
	}
}
