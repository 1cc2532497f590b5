/*
 * Per-playback controller that serves widget ads from the shared WidgetAdManager cache and reports
 * on them. loadAd must be called first: it records the request, picks the media id (live pid or
 * cid), refills the request's AdMonitor and builds an AdResponse from the manager's last
 * MediaResponse. getAd then takes the next rotated item for a type and wraps it in a WidgetAd kept
 * in widgetAds, so repeated picks reuse one wrapper, and informAdExposure sends the inner,
 * external and MMA exposure pings for a shown ad. destroy adds every loaded item for the media to
 * widgetAds, writes one monitor entry per ad, reports them, then runs DestroyTask on a new thread.
 */
package com.tencent.ads.view.widget;

import android.os.Build;
import android.text.TextUtils;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.service.PingDispatcher;
import com.tencent.ads.service.PingRequest;
import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.NetworkUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频广告控制器
 */
public class WidgetAdController {
	
	private static final String TAG = WidgetAdController.class.getSimpleName();
	
	private AdRequest request;
	/**
	 * One wrapper per item served by getAd or, at destroy, known for the media; cleared on each
	 * loadAd.
	 */
	private List<WidgetAd> widgetAds=new ArrayList<WidgetAd>();
	/** 视频广告管理对象 */
	private WidgetAdManager manager;
	/** 媒体id */
	private String mediaId;
	/** 统计上报对象 */
	private AdMonitor monitor;
	/** 返回对象 */
	private AdResponse response;

	/**
	 * The manager is a process-wide singleton, so every controller shares its rotation pointers
	 * and loaded items.
	 */
	public WidgetAdController() {
		manager = WidgetAdManager.getInstance();
	}
	
	/**
	 * 加载视频广告
	 * @param request AdRequest
	 */
	public void loadAd(AdRequest request) {
		SLog.d(TAG, "loadAd: " + request);
		if(request == null) {
			SLog.e(TAG, "You can't load ad with null request param.");
			return;
		}
		
		this.request = request;
		// Live requests are looked up by their livepid, all others by cid; getAd and destroy use
		// this mediaId as the rotation key prefix.
		if (request.getLive() == 1) {
			mediaId = request.getSingleRequestInfo("livepid");
		} else {
			mediaId = request.getCid();
		}
		// The monitor belongs to the request; it is reset and refilled with this load's request
		// id, request info, start time and type so destroy reports against this load.
		monitor = this.request.getAdMonitor();
		monitor.reset();
		// The request id comes from the manager's preload request, not from this request, tying
		// the monitor report to the preload that supplied the ads.
		monitor.setRequestId(manager.getRequestId());
		monitor.setRequestInfo(request.getRequestInfoMap());//这个设置了附加参数等信息
		monitor.setExposed(false);//广告展示了没
		monitor.setStartTime(System.currentTimeMillis());//开始时间
		monitor.setAdType(this.request.getAdType(), false);//设置广告类型
		monitor.setTypeId(this.request.getSingleRequestInfo("tpid"));//重置视频类型id
		
		handlePreLoadData();
	}
	
	//初始化数据
	private void handlePreLoadData() {
		//重置数据
		resetData();
		// With no finished preload, response is not rebuilt and keeps its earlier value, which is
		// null on the first load; ads then carry no response and informAdExposure skips the pings.
		MediaResponse mediaResponse = manager.getResponse();
		if(mediaResponse != null) {
			response = new AdResponse(request, null, null, request.getAdType());
			response.setTypeId(request.getSingleRequestInfo("tpid"));//重置视频类型id
			response.setServerTime(mediaResponse.getServerTime());
			response.setAdCookie(mediaResponse.getAdCookie());
			response.setSdkConfig(mediaResponse.getSdkConfig());
			response.setPlayNums(mediaResponse.getPlayNums());
			response.setPlayMode(mediaResponse.getPlayMode());
			// The adaptive duration is copied only when the string is numeric, so Integer.valueOf
			// cannot throw here.
			if(Utils.isNumeric(mediaResponse.getAdaptiveDuration())) {
				response.setAdaptiveDuration(Integer.valueOf(mediaResponse.getAdaptiveDuration()));
			}
		}
	}
	
	/**
	 * 重置数据
	 */
	private void resetData() {
		widgetAds.clear();
	}
	
	/**
	 * 获取视频广告
	 * @param adType 广告类型
	 * @return WidgetAd
	 */
	public WidgetAd getAd(int adType) {
		SLog.d(TAG, "getAd: type-" + adType);
		// A closed strategy switch returns before selectAdItem, so the rotation pointer does not
		// advance.
		if(!AdStrategyManager.getInstance().evaluateSwitch(adType, true)) {
			// 策略开关判断
			return null;
		}

		// selectAdItem advances the shared rotation pointer even when one of the checks below then
		// returns null.
		AdItem adItem = manager.selectAdItem(mediaId, adType);
		if(adItem == null) {
			return null;
		}
		
		//离线播放不返回广告
		if(!NetworkUtil.isNetworkAvailable()) {
			// Offline is checked after selection, so the pointer has already moved on to the next
			// item.
			SLog.w(TAG, "getAd (type=" + adType + ") return null because is playing cache video in offline");
			return null;
		}

		WidgetAd videoAd = null;
		// Reusing the wrapper by AdItem.equals keeps its exposure flag across repeated picks of
		// the same item.
		for (WidgetAd ad : widgetAds) {
			if(adItem.equals(ad.getAdItem())) {
				videoAd = ad;
				break;
			}
		}
		// New wrappers get this load's response and request, which informAdExposure and
		// getRequestId read later.
		if(videoAd == null) {
			videoAd = new WidgetAd(adItem);
			videoAd.setAdResponse(response);
			videoAd.setAdRequest(request);
			widgetAds.add(videoAd);
		}
		
		// The wrapper stays in widgetAds even when the image is missing, so destroy still reports
		// this item, with code 220 or 222 from its load time.
		if(adItem.getImage() == null) {
			SLog.w(TAG, "getAd (type=" + adType + ") return null because adImage is null");
			return null;
		}
		return videoAd;
	}
	
	/**
	 * Expects a non-null ad; exposure is set before any check, so destroy will not mark it 301
	 * even if the pings below are skipped.
	 */
	public void informAdExposure(WidgetAd videoAd) {
		SLog.d(TAG, "informAdExposure: " + videoAd);
		videoAd.setExposure(true);
		AdItem item = videoAd.getAdItem();
		if(item == null) {
			SLog.w(TAG, "doExposurePing fail because adItem is null");
			return;
		}
		//展示上报
		ReportItem exposureStr = item.getExposureReport();
		AdResponse response = videoAd.getAdResponse();
		if(response == null) {
			SLog.w(TAG, "doExposurePing(inner ping) fail because response is null");
		} else {
			// The exposure report is marked reported before dispatch and only when a response
			// exists.
			exposureStr.setReported(true);
			PingRequest exposurePing = null;
			exposurePing = new PingRequest();
			exposurePing.setInner(true);
			// Extra params are built from the response and the item's ping params; "t" is then
			// forced to "0".
			Map<String, String> params = ErrorReporter.buildExtraParams(response, item.getPingParams());
			params.put("t", "0");//这里只做inner ping
			exposurePing.setUrl(exposureStr.getUrl());
			exposurePing.setParams(params);
			exposurePing.setPost(true);
			//追踪某一次请求
			exposurePing.requestId = videoAd.getRequestId();
			PingDispatcher.getInstance().dispatch(exposurePing);
			
			//SDK外部曝光上报
			ReportItem[] iadExpPaths = item.getExternalExposureReports();
			// Each external exposure path goes through doUrlPing, which fills in the [VID]
			// placeholder.
			if(iadExpPaths != null) {
				for(ReportItem iadExpPath : iadExpPaths) {
					//上报
					doUrlPing(iadExpPath);
				}
			}
			// MMA reports go out only when both the SDK config and the app config enable MMA;
			// entries with an empty URL are only marked reported.
			if(AdConfig.getInstance().isUseMma() && AppAdConfig.getInstance().isUseMma()) {
				ReportItem[] mmaReports = item.getMmaReports();
				if (mmaReports != null) {
				    for (ReportItem mmaReport : mmaReports) {
						if (mmaReport != null) {
							mmaReport.setReported(true);
							if (TextUtils.isEmpty(mmaReport.getUrl())) {
								mmaReport.setReported(true);
							} else {
								ErrorReporter.reportUrl(mmaReport.getUrl());
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 进行跳转中间页上报
	 * @param item 到达页的上报路径
	 */
	private void doUrlPing(ReportItem item) {
		// [VID] is replaced only when the URL, the request and a non-empty vid are all present,
		// otherwise the URL is sent unchanged; the ping has empty params and none of the inner or
		// post flags set on the exposure ping.
		if(item != null) {
			Map<String, String> params = new HashMap<String, String>();
			String urlStr = item.getUrl();
			if(urlStr != null && request != null) {
				if(!TextUtils.isEmpty(request.getVid())) {
					urlStr = urlStr.replace("[VID]", request.getVid());
				}
			}
			item.setReported(true);
			PingRequest exposurePing = null;
			exposurePing = new PingRequest();
			exposurePing.setUrl(urlStr);
			exposurePing.setParams(params);
			PingDispatcher.getInstance().dispatch(exposurePing);
		}
	}
	
	/**
	 * 上报统计数据
	 */
	private void handleMonitorPing() {
		// 填充监控数据项
		AdItem[] items = manager.getAdItems(mediaId);
		// Adds every loaded loading, patch and over item for this media, so items never served
		// still get an entry; addAd skips oids already wrapped.
		for(AdItem item : items) {
			addAd(item);
		}
		
		for (WidgetAd videoAd : widgetAds) {
			String oid = String.valueOf(videoAd.getAdItem().getOid());
			ErrorCode errorCode = null;
			
			// Unshown ads are coded 301, except oid 1.
			if(!videoAd.isExposure() && videoAd.getAdItem() != null && videoAd.getAdItem().getOid() != 1) {
				//未展现
				errorCode = new ErrorCode(301, "ad not played.");
			}
			
			// Load time outranks exposure: -1 gives 220, 0 (no entry yet) gives 222, otherwise an
			// unshown ad keeps 301 and a shown one with, say, 350 ms gets no code.
			long loadTime = manager.getLoadTime(oid);
			if(loadTime == -1) {
				//素材加载失败
				errorCode = new ErrorCode(220, "Failed loading ad image or video failed.");
			} else if (loadTime == 0) {
				//广告素材尚未完成加载
				errorCode = new ErrorCode(222, "widget ad image is loading");
			}
			AdMonitor.MonitorEntry entry = new AdMonitor.MonitorEntry(String.valueOf(videoAd.getAdItem().getOid()), errorCode == null ? null : String.valueOf(errorCode.getCode()), loadTime);
			monitor.addEntry(entry);
		}
		
		//如果这次广告都没有播放，也要系统广告上报
		if(widgetAds.size() > 0) {
			// The monitor is reported only when at least one ad was wrapped.
			ErrorReporter.reportAdMonitor(monitor);
		}
	}
	
	/**
	 * Duplicates are detected by oid rather than equals; wrappers added here get the response but
	 * no request.
	 */
	private void addAd(AdItem item) {
		if(item==null)return;
		for (WidgetAd videoAd : widgetAds) {
			if(item.getOid() == videoAd.getAdItem().getOid()) {
				return;
			}
		}
		WidgetAd ad = new WidgetAd(item);
		ad.setAdResponse(response);
		widgetAds.add(ad);
	}
	
	/**
	 * 销毁广告控制器
	 */
	public void destroy() {
		SLog.d(TAG, "destroy");
		//进行统计上报
		handleMonitorPing();
		// The cleanup thread starts only on API level 9 and above; a failure to start is logged,
		// not rethrown.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			try {
				new Thread(new DestroyTask(this)).start();
			} catch (Throwable e) {
				SLog.e(TAG, e.getMessage());
			}
		}
	}
}
