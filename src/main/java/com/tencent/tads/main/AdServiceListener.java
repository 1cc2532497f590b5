package com.tencent.tads.main;

import org.json.JSONObject;

/**
 * Hears the answers of the host's services (share, login, scan, permission) that an
 * AdServiceHandler was asked for. Each answer is ignored unless a subclass takes it.
 */
public class AdServiceListener {

	public enum ShareAction {
		shareLaunched, shareClicked, shareSuccess, shareFailed, shareCanceled
	}

	public enum ShareType {
		wxFriend, wxCircle, sharePanel, refresh
	}

	public enum LoginType {
		qq, wx
	}

	/**
	 * This one is public, unlike the other handlers. It returns whether the answer was taken, and
	 * the base takes none.
	 */
	public boolean handleShareResponse(ShareAction status, ShareType type) {
		return false;
	}

	protected boolean handlePermissionResponse(JSONObject result) {
		return false;
	}

	/**
	 * loginType is a plain int here, not a LoginType. DefaultAdServiceHandler passes 0.
	 */
	protected void handleLoginFinish(boolean isDirectInvoke, int loginType, int errorCode, String errorMessage,
			String info) {
	}

	protected void handleLoginCancel(boolean isDirectInvoke, int loginType) {
	}

	protected void handleLogoutFinish(boolean isDirectInvoke, int loginType, int errorCode) {
	}

	protected void handleRefreshTokenFinish(boolean isDirectInvoke, int loginType, int errorCode) {
	}

	protected void handleGetUserVIPInfoFinish(int errorCode) {
	}

	protected void handleGetTickTotalFinish(int errorCode) {
	}

	protected void handleScanFinish(String format, String value) {
	}

	protected void handleScanFailed(int errorCode, String errorMessage) {
	}

	protected void handleScanCancel(int errorCode) {
	}
}
