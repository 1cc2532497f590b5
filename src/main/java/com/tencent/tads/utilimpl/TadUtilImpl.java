/*
 * Implements IAdUtil by forwarding calls to the SDK's managers. Screen metrics and network state
 * come from TadUtil, ad requests go to view loaders or SplashManager, and reports go through
 * ReportSender. Pings that take an oid resolve it through getOrderByOid, which searches
 * TadEventManager and then five static oid-keyed tables. Click, mind and order-event pings also
 * fall back to TadEventManager's cached orders. cookiePing reads a ckurl from a launching intent,
 * clears the intent's data and action, and hands the ckurl to a background thread.
 */
package com.tencent.tads.utilimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.tencent.ads.service.ServiceConfig;
import com.tencent.ads.service.AdServiceManager;
import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.ExitAdLoader;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.lview.BannerLview;
import com.tencent.tads.lview.DetailBannerLview;
import com.tencent.tads.lview.PosterLview;
import com.tencent.tads.lview.SponsoredLview;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.IAdUtil;
import com.tencent.tads.main.IChannelAdLoader;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.ITadWrapper;
import com.tencent.tads.main.SLog;
import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.report.AdFillItem;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.service.AppUserInfo;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.splash.SplashAnimation;
import com.tencent.tads.splash.SplashManager;
import com.tencent.tads.utility.AppInfo;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.Hashtable;

public class TadUtilImpl implements IAdUtil {

	/**
	 * These static tables map oid to order and are shared by every instance. getOrderByOid
	 * searches them, and Hashtable synchronizes each single get or put.
	 */
	static Hashtable<String, TadOrder> posterOrders = new Hashtable<String, TadOrder>();

	static Hashtable<String, TadOrder> bannerOrders = new Hashtable<String, TadOrder>();

	static Hashtable<String, TadOrder> detailBannerOrders = new Hashtable<String, TadOrder>();

	static Hashtable<String, TadOrder> sponsoredOrders = new Hashtable<String, TadOrder>();

	/**
	 * getExitAdWrapper fills this table, storing the exit loader's order under the wrapper id.
	 */
	private static Hashtable<String, TadOrder> exitOrders = new Hashtable<String, TadOrder>();

	static String TAG = "TadUtilImpl";

	@Override
	public float getSdensity() {
		return TadUtil.sDensity;
	}

	@Override
	public int getSwidth() {
		return TadUtil.sWidth;
	}

	@Override
	public int getSheight() {
		return TadUtil.sHeight;
	}

	@Override
	public int dip2px(int pixels) {
		return Utils.dip2px(pixels);
	}

	@Override
	public void startADActivity(Context context, ITadOrder order) {

		LandingPageLauncher.startLandingPage(context, (TadOrder) order);

	}

	@Override
	public boolean isWifi() {

		return TadUtil.isWifiConnected();
	}

	/**
	 * A null oid does nothing. If the order is missing, empty or not a TadOrder, the call only
	 * logs an error.
	 */
	@Override
	public void addReportItem(String oid, int error) {

		if (oid != null) {
			ITadOrder obj = getOrderByOid(oid);
			if (obj == null) {
				obj = TadEventManager.findCachedOrder(oid);
			}

			if (obj != null && !obj.isEmpty() && obj instanceof TadOrder) {
				SLog.i(getClass().getName(), "add reportitem with oid[" + oid
						+ "]error[" + error + "]");
				ReportSender.reportOrderEvent((TadOrder) obj, error);
			} else {

				SLog.e(getClass().getName(),
						"cannot add reportitem find order with oid:" + oid);
			}
		}

	}

	/**
	 * Reports a fill event for an ad position rather than for a looked-up order. Each call stamps
	 * the current date and a fresh UUID and leaves the other text fields blank.
	 */
	@Override
	public void addReportItem(int loid, int error) {

		ReportSender
				.reportEvent(new AdFillItem(loid, TadUtil.getCurrentDate(), "",
						"", TadUtil.getUUID(), "", error));

	}

	/**
	 * oidb is passed through as the report type. The lookup and the checks are the same as in
	 * addReportItem(String, int).
	 */
	@Override
	public void doMindPing(String oid, String oidb) {

		if (oid != null) {
			ITadOrder obj = getOrderByOid(oid);
			if (obj == null) {
				obj = TadEventManager.findCachedOrder(oid);
			}

			if (obj != null && !obj.isEmpty() && obj instanceof TadOrder) {
				SLog.i(getClass().getName(), "doMindPing oid[" + oid
						+ "]type[" + oidb + "]");
				ReportSender.reportOrderWithType((TadOrder) obj, oidb);

			} else {

				SLog.e(getClass().getName(),
						"cannot do mindping find order with oid:" + oid);
			}

		}
	}

	/**
	 * Uses the same two-step lookup, but it only sends the click report and opens no landing page,
	 * unlike startADActivity.
	 */
	@Override
	public void doClickPing(String oid) {

		if (oid != null) {

			ITadOrder obj = getOrderByOid(oid);
			if (obj == null) {
				obj = TadEventManager.findCachedOrder(oid);
			}

			if (obj != null && !obj.isEmpty() && obj instanceof TadOrder) {
				SLog.i(getClass().getName(), "doClickPing oid[" + oid + "]");
				ReportSender.reportClick((TadOrder) obj);

			} else {

				SLog.e(getClass().getName(),
						"cannot do clickping get specific with oid: " + oid);
			}

		}

	}

	/**
	 * Unlike the other pings, this one searches only getOrderByOid and not the cached orders. An
	 * empty TadEmptyItem gets an empty-slot report instead of an order report. sendFlush runs for
	 * every non-null oid, even when no order was found.
	 */
	@Override
	public void doExposurePing(String oid) {

		if (oid != null) {

			ITadOrder obj = getOrderByOid(oid);
			if (obj != null) {
				if (!obj.isEmpty() && obj instanceof TadOrder) {
					SLog.i(getClass().getName(), "doExposurePing oid[" + oid
							+ "]");
					ReportSender.reportOrder((TadOrder) obj, true);
				} else if (obj.isEmpty() && obj instanceof TadEmptyItem) {
					SLog.i(getClass().getName(), "doEmptyExposurePing oid["
							+ oid + "]");
					ReportSender.reportEmpty((TadEmptyItem) obj, true);

				}
			} else {

				SLog.e(getClass().getName(),
						"cannot do exposureping get specific with oid: " + oid);
			}

			ReportSender.sendFlush();

		}
	}

	@Override
	public void getVideoItemByVid(String vid, VideoUrlCallback callback) {

		TadUtil.fetchVideoUrl(vid, callback);
	}

	@Override
	public void updateQQ(String qq) {

		AppUserInfo.getInstance().updateQQ(qq);

	}

	@Override
	public void updateActivity(Activity activity) {

		AppInfo.updateActivity(activity);

	}

	@Override
	public int getImpressionCount() {
		return AdConfig.getInstance().getImpressionCount();
	}

	@Override
	public int getImpressionRatio() {
		return AdConfig.getInstance().getImpressionRatio();
	}

	@Override
	public int getImpressionUnit() {
		return AdConfig.getInstance().getImpressionUnit();
	}

	@Override
	public void addImpressionItem(View view, View parent, Object posInList,
			int id) {
		ImpressionTracker.getInstance().addImpressionItem(view, parent,
				posInList, id);
	}

	/**
	 * The loader must be a ChannelAdLoader, or the cast throws ClassCastException.
	 */
	@Override
	public void addChannelAd(IChannelAdLoader loader) {
		ImpressionTracker.registerLoader((ChannelAdLoader) loader);
	}

	@Override
	public void setCurChannelId(String channelId) {
		ImpressionTracker.reportChannelPv(channelId);
	}

	@Override
	public void updateChannelAd(ArrayList<String> updateChannels) {
		SLog.i(getClass().getName(), "stream ad:request update:"
				+ updateChannels);
		TadEventManager.requestChannelUpdate(updateChannels);
	}

	@Override
	public void getChannelAd(IChannelAdLoader loader) {

		SLog.i(getClass().getName(),
				"stream ad :refresh data: - " + loader.getChannel());
		TadEventManager.refreshChannel((ChannelAdLoader) loader);
		TadEventManager.refreshChannel((ChannelAdLoader) loader, null);

	}

	/**
	 * The request is sent only after AdManager reports that it has started. Otherwise the call is
	 * only logged and the listener is never invoked. The same guard applies to the poster, banner
	 * and detail-banner requests below.
	 */
	@Override
	public void requestSponsoredAd(final String channel, String coverId,
			final OnAdRefreshListener listener) {
		SLog.i(getClass().getName(), "request sponsored ad:channelId["
				+ channel + "]coverid[" + coverId + "]");
		if (AdManager.getInstance().isStart()) {
			SponsoredLview sponsoredLview = new SponsoredLview(channel, coverId);
			sponsoredLview.setListener(new SponsoredAdListener(this, listener));
			sponsoredLview.sendRequest();
		} else {
			SLog.i(getClass().getName(), "request sponsored ad failed;");
		}
	}

	@Override
	public void requestPosterAd(final String channel, String coverId,
			final OnAdRefreshListener listener) {
		SLog.i(getClass().getName(), "request poster ad:channelId[" + channel
				+ "]coverid[" + coverId + "]");
		if (AdManager.getInstance().isStart()) {
			PosterLview posterLview = new PosterLview(channel, coverId);
			posterLview.setListener(new PosterAdListener(this, listener));
			posterLview.sendRequest();
		} else {
			SLog.i(getClass().getName(), "request poster ad failed;");
		}
	}

	@Override
	public void requestBannerAd(String channel, final OnAdRefreshListener listener) {
		SLog.i(getClass().getName(), "request banner ad:channelId[" + channel
				+ "]");
		if (AdManager.getInstance().isStart()) {
			BannerLview bannerLview = new BannerLview(channel);
			bannerLview.setListener(new BannerAdListener(this, listener));
			bannerLview.sendRequest();
		} else {
			SLog.i(getClass().getName(), "request banner ad failed;");
		}
	}

	@Override
	public void requestDetailBannerAd(final String channel, String coverId,
			final OnAdRefreshListener listener) {
		SLog.i(getClass().getName(), "request detal banner ad:channelId["
				+ channel + "]coverid[" + coverId + "]");
		if (AdManager.getInstance().isStart()) {
			DetailBannerLview sponsoredLview = new DetailBannerLview(channel,
					coverId);
			sponsoredLview
					.setListener(new DetailBannerAdListener(this, listener));
			sponsoredLview.sendRequest();
		} else {
			SLog.i(getClass().getName(), "request detal banner ad failed;");
		}
	}

	/**
	 * Dispatches on the listener's loid. 0 requests a splash ad. 19 requests a standby ad when
	 * strategy switch 119 is on, and otherwise answers null at once. Any other loid, or a null
	 * listener, returns without calling back.
	 */
	@Override
	public void requestTad(ITadRequestListener listener, Context context) {
		if (listener != null) {
			switch (listener.retrieveLoid()) {
			case 0: {
				SplashManager.requestSplashAd(listener, context);
				break;
			}
			case 19: {
				if (AdStrategyManager.getInstance().evaluateSwitch(119, true)) {
					SplashManager.requestStandbyAd(listener, context);
				} else
					listener.onTadReceived(null);
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public ITadWrapper getExitAdWrapper() {
		ITadWrapper result = null;

		// Returns null when strategy switch 123 is off. If the wrapper is an ExitAdLoader holding
		// an order, that order is stored in exitOrders under the wrapper id, so later oid pings
		// can find it.
		if (AdStrategyManager.getInstance().evaluateSwitch(123, true)) {
			result = TadEventManager.getExitWrapper();
			if (result != null && result instanceof ExitAdLoader) {
				if (((ExitAdLoader) result).getTadOrder() != null)
					exitOrders
							.put(result.getId(),
									((ExitAdLoader) result).getTadOrder());

			}
		}

		return result;
	}

	@Override
	public void preloadExitAd() {
		TadEventManager.preloadExit(0L);

	}

	@Override
	public void startTadManager() {
		TadEventManager.startService(true);
	}

	@Override
	public void setSplashLPAnimIDs(int slideInLeft, int slideOutRight,
			int slideInRight, int slideOutLeft) {
		SplashAnimation.setSplashLPAnimIDs(slideInLeft, slideOutRight,
				slideInRight, slideOutLeft);
	}

	@Override
	public void changeAppStatus(Context context) {
		AppInfo.changeAppStatus(context);
	}

	@Override
	public void stopADService() {
		TadEventManager.stopService(true);

	}

	@Override
	public ITadOrder getOrder(String id) {

		SLog.i(getClass().getName(), "stream get order by id: " + id);
		return TadEventManager.findOrderById(id);
	}

	/**
	 * The search order is TadEventManager first, then the poster, banner, detail-banner, sponsored
	 * and exit tables. The first non-null hit wins, and null comes back when nothing matches.
	 * Callers in this class pass only non-null oids, which Hashtable.get requires.
	 */
	@Override
	public ITadOrder getOrderByOid(String oid) {

		ITadOrder obj = TadEventManager.findOrderById(oid);
		if (obj == null) {
			obj = posterOrders.get(oid);

			if (obj == null) {
				obj = bannerOrders.get(oid);
				if (obj == null) {
					obj = detailBannerOrders.get(oid);
					if (obj == null)
						obj = sponsoredOrders.get(oid);
					if (obj == null) {
						obj = exitOrders.get(oid);
					}

				}
			}

		}

		return obj;
	}

	/**
	 * Reports an exposure for an order that is passed in directly, with no lookup. Types other
	 * than TadOrder and TadEmptyItem are only logged.
	 */
	@Override
	public void doChannelExposure(ITadOrder order) {

		if (order != null) {

			SLog.i(getClass().getName(),
					"stream ad:pingAd with id - " + order.getId());

			if (order instanceof TadOrder) {
				ReportSender.reportOrder((TadOrder) order, true);
			} else if (order instanceof TadEmptyItem) {
				ReportSender.reportEmpty((TadEmptyItem) order, true);
			}

		}

	}

	/**
	 * Pings the ckurl carried in the intent's data, unless the activity was
	 * launched from history.
	 */
	@Override
	public final boolean cookiePing(Context c, Intent intent) {

		SLog.d(TAG, "cookiePing");

		if (intent == null || c == null) {
			return false;
		}

		// An intent replayed from the recent-tasks list is skipped, so reopening the app that way
		// does not send the ping again.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

			SLog.d(TAG, "cookiePing from History!");
		} else {

			// The result is true only when the video path took the ckurl. Otherwise the banner
			// path is tried and false is returned either way.
			if (cookiePingVideo(c, intent)) {
				return true;
			} else {
				cookiePingBanner(c, intent);
				return false;
			}
		}

		return false;

	}

	private boolean cookiePingVideo(Context c, Intent intent) {

		Uri uri = intent.getData();
		if (uri == null) {
			SLog.d(TAG, "cookiePing data is null");
			return false;
		}

		String ckurl = uri.getQueryParameter("ckurl");

		SLog.d(TAG, "ckurl: " + ckurl);

		// A ckurl that fails TadUtil.isHttpUrl, including a missing one, leaves the intent
		// untouched and makes this method return false.
		if (TadUtil.isHttpUrl(ckurl)) {

			// a non-zero value after the last '=' of ckurl turns the service switch on
			int pos = ckurl.lastIndexOf("=");

			// The check pos < length - 1 requires at least one character after the last '='. For
			// ...?s=1 the value is "1" and the service is enabled. For ...?s=0, or a ckurl ending
			// in '=', nothing changes. This path never turns the switch off.
			if (pos >= 0 && pos < ckurl.length() - 1) {

				String adSwitchState = ckurl.substring(pos + 1);

				if (adSwitchState != null && !adSwitchState.equals("0")) {
					ServiceConfig cfg = ServiceConfig.getInstance();
					cfg.setEnabled(true);
				}

			}

			TadUtil.initParams(c);

			// Service init runs only on API level 9 and above.
			if (android.os.Build.VERSION.SDK_INT >= 9) {
				AdServiceManager.getInstance().init();
			}

			final String final_ckurl = ckurl;
			final Context finalc = c;
			final Uri furi = uri;
			// The copy keeps the original data and action for the thread. The lines below clear
			// them on the caller's intent so the same intent is not handled again.
			final Intent final_intent = new Intent(intent);

			intent.setData(null);
			intent.setAction(null);

			// The ping runs on its own thread, so this method returns true without waiting for it.
			CookiePingJumpThread cookiePingThread = new CookiePingJumpThread(
					this, final_ckurl, finalc, furi, final_intent);
			cookiePingThread.start();

			return true;
		}

		return false;
	}

	private void cookiePingBanner(Context c, Intent intent) {

		if (intent == null || c == null) {
			return;
		}

		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {

			SLog.d(TAG, "cookiePing from History!");
			return;
		}

		Uri uri = intent.getData();
		if (uri != null) {

			String ckurl = uri.getQueryParameter("ckurl");

			SLog.d(TAG, "ckurl: " + ckurl);

			// For an http ckurl, this path clears the intent's data and action, initializes with
			// the application context and starts OrderCutThread. It never touches the service
			// switch.
			if (TadUtil.isHttpUrl(ckurl)) {

				intent.setData(null);
				intent.setAction(null);

				Utils.initParams(c.getApplicationContext());

				if (android.os.Build.VERSION.SDK_INT >= 9) {
					AdServiceManager.getInstance().init();
				}

				OrderCutThread orderCutThread = new OrderCutThread(this, ckurl);
				orderCutThread.start();

			}

		} else {
			SLog.d(TAG, "cookiePing data is null");
		}
	}

}
