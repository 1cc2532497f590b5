/*
 * Manages the corner ads shown over a playing video: it requests ad data through the lives
 * service, turns the reply into a list of PlayInfo entries tied to anchors and time windows, and
 * adds or removes each entry's corner view as the playback position moves. loadAd starts the
 * request; onRequestSuccess builds an AdResponse, and handleAdResponse fills the creative, rule
 * and anchor maps before building playInfoList. handleAdPlay then reads that list on each position
 * report and uses computeAdLayoutParams to place views. A background CountDownRunnable posts
 * ViewUpdateTask to the main thread every 500 ms, and pause, resume, stop and destroy control both
 * that timer and the views' idle/playing/paused states.
 */
package com.tencent.ads.view.wsj;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.ads.common.AdCommon;
import com.tencent.ads.common.dataservice.lives.LiveItemProcessor;
import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveRequestListener;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.common.dataservice.lives.impl.LiveAdRequest;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AnchorBindingItem;
import com.tencent.ads.data.AnchorRuleItem;
import com.tencent.ads.data.CreativeItem;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.service.PingDispatcher;
import com.tencent.ads.service.PingRequest;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.ImageLoader;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdPlayController;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdVideoPlayerFactory;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the layout listener of the AdView it is given, the listener of its own live request, and
 * the validator that prepares material files before the success callback runs.
 */
public class AdSuperCornerManager implements
		View.OnLayoutChangeListener, LiveRequestListener,
		LiveItemProcessor {

	private static final String TAG = "AdSuperCornerManager";
	// 用来兼容电视版本
	private boolean tvMode = false;

	// 保存所有的creative的映射
	private Map<String, CreativeItem> creativeItems = new HashMap<String, CreativeItem>();
	// 保存所有的anchor规则的映射
	private Map<String, AnchorRuleItem> anchorRules = new HashMap<String, AnchorRuleItem>();
	// 保存所有anchor的映射
	private Map<String, AnchorRuleItem.Anchor> anchors = new HashMap<String, AnchorRuleItem.Anchor>();
	private AdResponse adResponse;
	private AdRequest adRequest;

	// 播放对象列表
	List<PlayInfo> playInfoList = new ArrayList<PlayInfo>();

	AdView adView;
	private AdVideoPlayerFactory playerFactory;
	/**
	 * The timer thread loops only while this is above zero; nothing in this class decrements it.
	 */
	int remainingTicks = 5;
	Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * -1 means no position has been reported yet; handleAdPlay only records the first position and
	 * acts from the second distinct position on.
	 */
	private long lastPlayPosition = -1;
	/**
	 * Set by every success and failure path, including early returns; resume only restores paused
	 * views once this is true.
	 */
	boolean responseReceived;
	/**
	 * Cached player size, so onLayoutChange recomputes view layouts only when the width or height
	 * really changes.
	 */
	private int playerWidth;
	private int playerHeight;
	
	/**
	 * The request currently in flight; reportError and validate read its monitor stat, so loadAd
	 * must have run before they are used.
	 */
	private LiveAdRequest liveRequest;
	private CountDownRunnable countDownRunnable;

	/**
	 * Registering as a layout listener here means size changes reach notifyPlayerSizeChanged from
	 * the start; stop removes the listener again.
	 */
	public AdSuperCornerManager(AdView adView, AdVideoPlayerFactory playerFactory) {
		if (AdSetting.getApp() == AdSetting.APP.TV) {
			this.tvMode = true;
		}
		this.playerFactory = playerFactory;
		this.adView = adView;
		adView.addOnLayoutChangeListener(this);
	}

	/**
	 * Does nothing when the remote config disables this ad type; otherwise replaces any earlier
	 * request, so at most one request from this manager is live at a time.
	 */
	public void loadAd(AdRequest adRequest) {
		SLog.i(TAG, "loadAd: " + adRequest);
		if (!AdConfig.getInstance().isEnableWsj()) {
			SLog.w(TAG, "cancel loadAd because config 'enableWSJ' is false");
			return;
		}
		
		// if there is the 'liveRequest' existing, need to cancel it before making a new request
		if (null != liveRequest) {
			// Aborting first keeps a late reply to the old request from filling the maps and list
			// alongside the new one.
			AdCommon.getLivesService().abort(liveRequest, this, true);
		}
		this.adRequest = adRequest;
		boolean fallbackToCache = false;

		// Type 9 is the same ad type that onRequestSuccess reports to the ad listener.
		liveRequest = new LiveAdRequest(9);
		liveRequest.setExtraParams(ErrorReporter.buildExtraParams(adRequest, true));
		liveRequest.setStat(adRequest.getAdMonitor());
		liveRequest.setRequestId(adRequest.getRequestId());
		liveRequest.setResponseValidator(this);
		// Cached data is read only when the same vid played recently, as decided by
		// isContinuePlay.
		liveRequest.setReadFromCache(isContinuePlay(adRequest));
		liveRequest.setFallbackToCache(fallbackToCache);
		
		AdCommon.getLivesService().start(liveRequest, this);
	}
	
	/**
	 * 判断是否是定前贴续播
	 */
	private boolean isContinuePlay(AdRequest adRequest) {
		// Counts as a continued play only when the vid has an entry in AdPlayController and its
		// last play is between one second and the configured interval old; live requests use the
		// live interval.
		boolean result = false;
		boolean isLive = false;
		if (adRequest.getLive() == 1) {
			isLive = true;
		}
		int expDuration;
		AdPlayController.AdPlayInfo adPlayInfo = AdPlayController.getInstance().getPlayInfo(adRequest.getVid());
		if (adPlayInfo != null) {
			if (isLive) {
				expDuration = AdConfig.getInstance().getLiveVidPlayInterval();
			} else {
				expDuration = AdConfig.getInstance().getVidPlayInterval();
			}
			long diff = System.currentTimeMillis() - adPlayInfo.getPlayDate().getTime();
			SLog.d(TAG, "isContinuePlay - diff: " + diff + ", expDuration: " + expDuration * 1000);
			// The diff is in milliseconds and the config value in seconds, hence the multiply;
			// with an interval of 60 a play 30000 ms ago gives true, while one 500 ms or 90000 ms
			// ago gives false.
			if (diff > 1000 && diff < expDuration * 1000) {
				result = true;
			}
		}
		return result;
	}
	

	/* 处理请求返回的 */
	public void handleAdResponse(AdResponse adResponse) {
		// The response is kept even when it has no items, since the exposure ping and ad-play
		// reports read it later.
		SLog.i(TAG, "handleAdResponse start");
		this.adResponse = adResponse;
		if (adResponse.getAdItems().length == 0) {
			SLog.i(TAG, "handleAdResponse with no adItem");
			return;
		}
		try {
			// 遍历并存入anchor规则
			if(adResponse.getAnchorRules() != null){
				// Rules and anchors go into maps keyed by id before any binding is resolved, so a
				// binding can point to a rule or anchor listed anywhere in the response. Nothing
				// in this class clears these maps, so ids from an earlier response stay and a
				// repeated id is overwritten.
				for (AnchorRuleItem ri : adResponse.getAnchorRules()) {
					anchorRules.put(ri.getRuleId(), ri);
					if (ri.getAnchors() != null) {
						for (AnchorRuleItem.Anchor anchor : ri.getAnchors()) {
							anchors.put(anchor.getAnchorId(), anchor);
						}
					}
				}
			}

			// 遍历并生成播放对象PlayInfo
			if (adResponse.getAdItems() != null) {
				for (AdItem ai : adResponse.getAdItems()) {
					// Expired items are skipped whole, so none of their creatives or bindings are
					// stored.
					if (!isAdItemValid(ai)) {
						SLog.w(TAG, "handleAdResponse adItem is not valid, continue");
						continue;
					}

					// 遍历并存入创意
					if (ai.getCreativeItems() != null) {
						for (CreativeItem ci : ai.getCreativeItems()) {
							creativeItems.put(ci.getCreativeId(), ci);
						}
					}

					if (ai.getAnchorBindingItems() != null) {
						// 遍历并生成播放对象
						for (AnchorBindingItem abi : ai.getAnchorBindingItems()) {
							// 生成创建对象
							PlayInfo playInfo = new PlayInfo();
							playInfo.setAdItem(ai);
							ErrorCode errorCode = null;
							// A binding missing any of its three ids cannot be resolved and is
							// dropped without a monitor entry, since reportError needs an anchor.
							if (abi.getRuleId() == null || abi.getAnchorId() == null || abi.getCreativeId() == null) {
								SLog.w(TAG, "Create playinfo failed because ruleId(anchorId, cid) is null!");
								ErrorReporter.reportErrorMessage("Create playinfo failed because ruleId(anchorId, cid) is null!");
								continue;
							}

							// Rules are looked up from the map rather than the current item, so
							// the rule must already have been stored.
							AnchorRuleItem ri = anchorRules.get(abi.getRuleId());
							if (ri == null) {
								SLog.w(TAG, "Create playinfo failed because ruleItem is null!");
								ErrorReporter.reportErrorMessage("Create playinfo failed because ruleItem is null!");
								continue;
							}
							playInfo.setRuleType(ri.getRuleType());

							// The anchor is set on the PlayInfo before the null check, but a
							// PlayInfo without an anchor is dropped here and never reaches the
							// list.
							AnchorRuleItem.Anchor anchor = anchors.get(abi.getAnchorId());
							playInfo.setAnchor(anchor);
							if (anchor == null) {
								SLog.w(TAG, "continue, Create playinfo failed because anchor is null!");
								continue;
							}
							CreativeItem creativeItem = null;
							// anchor时间无效时不再查找创意
							boolean anchorTimeValid = true;
							if ("1".equals(ri.getRuleType())) {
								// 规则类型1: 位置从视频结尾往前计算
								long endPos = adResponse.getVideoDuration() * 1000 - anchor.getEndOffset();
								// With a video duration of 600, endPos is 600000 minus the
								// anchor's end offset; an offset of 30000 gives 570000, which is
								// valid only if the anchor's start time is not later than that.
								if(endPos < 0 || endPos < anchor.getStartTime()){
									SLog.w(TAG, "Create playinfo failed because anchor end time is error! start(" + anchor.getStartTime() + ") end("+endPos+")");
									errorCode = new ErrorCode(
											252,
											"super corner ad has no achor item.");
									anchorTimeValid = false;
								} else {
									playInfo.setOffset(endPos);
								}
							} else if (anchor.getStartTime() > adResponse
									.getVideoDuration() * 1000L) {
								SLog.w(TAG, "Create playinfo failed because anchor begin time is error! start("+anchor.getStartTime()+") videoDuration(" + adResponse.getVideoDuration() * 1000L + ")");
								errorCode = new ErrorCode(
										252,
										"super corner ad has no achor item.");
								anchorTimeValid = false;
							}

							// The creative is searched only when the anchor's time is valid; each
							// failure below keeps the last error code, and a creative that exists
							// but is not ready is still attached to the PlayInfo.
							if (anchorTimeValid) {
								creativeItem = creativeItems.get(abi
										.getCreativeId());
								if (creativeItem == null) {
									SLog.w(TAG, "Create playinfo failed because creative item is null! cid: " + abi.getCreativeId());
									errorCode = new ErrorCode(
											253,
											"super corner ad has no creative item.");
								} else if (creativeItem.getDuration() == 0) {
									// 如果视频时长是0, 说明没有可用的素材
									SLog.w(TAG, "Create playinfo failed because creative item's duration is 0!");
									errorCode = new ErrorCode(
											254,
											"super corner ad with error creative item.");
								} else {
									playInfo.setCreativeItem(creativeItem);
									if (!creativeItem.isReady()) {
										SLog.w(TAG, "Create playinfo failed because creative item is not ready!");
										errorCode = new ErrorCode(
												220,
												"Failed loading ad image or video failed.");
									}
								}
							}
							if (creativeItem != null) {
								playInfo.setCreativeUrl(creativeItem.getUrl());
								playInfo.setCreativeType(creativeItem.getType());
								playInfo.setCreativeExt(creativeItem.getExtra());
							}
							playInfo.setBindingTime(abi.getBindingTime());
							playInfo.setBindingId(abi.getExposureUrl());
							playInfo.setReportItem(new ReportItem(
									abi.getExposureUrl(), 0));

							playInfo.setPlayId(ai.getPlayId());
							playInfo.setPlayTime(ai.getPlayTime());
							playInfo.setExtra(ai.getExtra());

							// An oid of 1 is kept even when an error code was found above: it gets
							// code 101, its report item is copied back to the ad item, and
							// handleAdPlay later only sends an ad-play report for it instead of
							// showing a view.
							if (ai.getOid() == 1) {
								reportError(
										playInfo,
										new ErrorCode(
												101,
												"no ad for this vid."));

								// write the report item back to the adItem
								ai.setReportItem(playInfo.getReportItem());
								// Stored on the PlayInfo as 2000; this class does not read it
								// back.
								playInfo.setDelay(2000);
							} else {
								// For ordinary items any resolution error is logged to the monitor
								// and the binding is not played; otherwise it starts with code 301
								// until handleAdPlay logs its real outcome.
								if (errorCode != null) {
									reportError(playInfo, errorCode);
									continue;
								}
								reportError(playInfo,
										new ErrorCode(
												301,
												"ad not played."));
							}
							// Duplicates by anchor id are filtered in addPlayInfo, so the first
							// binding for an anchor wins.
							addPlayInfo(playInfo);
						}
					}
				}
			}
		} catch (Exception ex) {
			SLog.e(TAG, ex);
		}
		SLog.i(TAG, "handleAdResponse end playInfoList size is "
				+ playInfoList.size());
	}

	/**
	 * Keeps one PlayInfo per anchor id; a later entry for an anchor already in the list is
	 * discarded.
	 */
	private void addPlayInfo(PlayInfo playInfo) {
		if (playInfo == null) {
			return;
		}
		if (playInfo.getAnchor() == null) {
			return;
		}
		// Every entry already in the list has a non-null anchor, because the null check above
		// guards each add.
		for (PlayInfo e : playInfoList) {
			if (e.getAnchor().getAnchorId().equals(playInfo.getAnchor().getAnchorId())) {
				// 如果出现相同的当前anchor对应的播放互动, 不播放
				SLog.i(TAG, "addPlayInfo same anchor:"
						+ playInfo.getAnchor().getAnchorId());
				return;
			}
		}
		playInfoList.add(playInfo);
	}

	/**
	 * The expiry time is in seconds; zero or a negative value means the item never expires.
	 */
	private boolean isAdItemValid(AdItem adItem) {
        long expireTimestamp = adItem.getExpiredTime();
		if (expireTimestamp <= 0) {
			return true;
		}
        // An expiry of 1000 seconds becomes 1000000 ms; the item is valid only while that moment
        // is still in the future.
        Date expireDate = new Date(expireTimestamp * 1000);
        Date now = new Date();
        return expireDate.compareTo(now) > 0;
    }

	// 播控器size发生变化
	public void notifyPlayerSizeChanged(int width, int height) {
		// Only entries that already have a view are resized; computeAdLayoutParams also refreshes
		// the stored position and size on each PlayInfo.
		SLog.i(TAG, "notifyPlayerSizeChanged w:" + width + " h:" + height);
		for (PlayInfo playInfo : playInfoList) {
			if (playInfo.getSuperCornerView() == null) {
				continue;
			}
			FrameLayout.LayoutParams params = computeAdLayoutParams(width,
					height, playInfo);
			if (params == null) {
				continue;
			}
			playInfo.getSuperCornerView().setLayoutParams(params);
			playInfo.getSuperCornerView().invalidate();
			SLog.i(TAG, "notifyPlayerSizeChanged lp - leftMargin:" + params.leftMargin
					+ ", h:" + params.topMargin 
					+ ", width:" + params.width 
					+ ", height:" + params.height);
		}
	}

	/** 播控通知播放位置发生变化 */
	void handleAdPlay(AdView adView,long moviePos) {
		// The first report after creation and any repeat of the last position are ignored, so a
		// paused player that keeps reporting one position does not add or remove views.
		if(lastPlayPosition == -1 || moviePos == lastPlayPosition){
			lastPlayPosition = moviePos;
			return;
		}else{
			lastPlayPosition = moviePos;
		}
		// Active entries use the open window between start and end positions; inactive ones use
		// the window from the start position for the entry's duration, start included.
		for (PlayInfo playInfo : playInfoList) {
			if (playInfo.isActive()) {
				if (moviePos > playInfo.getStartPos() && moviePos < playInfo.getEndPos()) {
					//the movi in time section
					if(playInfo.getAdItem().getOid() == 1){
						// Entries with oid 1 have no view; they only send an ad-play report while
						// not yet pinged, and stay active.
						if(!playInfo.isPinged()) {
							ErrorReporter.reportAdPlay(adResponse, playInfo.getAdItem());
						}
						playInfo.setActive(true);
						continue;
					}
					if(playInfo.getState() == 0){ // idle
						// Starts playback at position 0, whereas the inactive branch below starts
						// partway in.
						boolean result = addAdSuperCornerView2(adView,playInfo,0);
						if(result){
							reportError(playInfo, null);
							playInfo.setState(1); // playing
							playInfo.setDisplayed(true);
							if(!playInfo.isPinged()) {
								doExposurePing(playInfo);
							}
							SLog.i(TAG, "handleAdPlay: addAdSuperCornerView success, anchor(" + playInfo.getAnchor().getAnchorId() + ") moviePos: " + moviePos);
						} else {
							reportError(playInfo, new ErrorCode(
									204,
									"player played ad failed."));
							SLog.w(TAG, "handleAdPlay: addAdSuperCornerView failed, anchor(" + playInfo.getAnchor().getAnchorId() + ") moviePos: " + moviePos);
						}
					}
					playInfo.setActive(true);
				} else {
					//the movi is out of time section
					if(playInfo.isDisplayed()){
						if(playInfo.getSuperCornerView() != null) {
							playInfo.getSuperCornerView().stop();
							playInfo.setState(0); // idle
							playInfo.setDisplayed(false);
							adView.removeView(playInfo
									.getSuperCornerView().getView());
							playInfo.setSuperCornerView((SuperCornerView)null);
							SLog.i(TAG, "handleAdPlay: out of time section, stop ad, anchor(" + playInfo.getAnchor().getAnchorId() + ") moviePos: " + moviePos);
						}
					}

					// At position 0 the active flag is left as it is, so a report of 0 does not
					// switch an entry to the inactive window.
					if(moviePos > 0) {
						playInfo.setActive(false);
					}
					
				}
			} else {
				// The duration comes from the PlayInfo and is compared in the same unit as the
				// movie position.
				long adTime = playInfo.getDuration();
				if (moviePos >= playInfo.getStartPos() && moviePos < playInfo.getStartPos() + adTime) {
					SLog.i(TAG, "handleAdPlay: " + moviePos);
					if(playInfo.getAdItem().getOid() == 1){
						if(playInfo.isPinged() == false) {
							ErrorReporter.reportAdPlay(adResponse,playInfo.getAdItem());
						}
						playInfo.setActive(true);
						continue;
					}
					if(playInfo.getState() == 0){ // idle
						// Resuming partway: with a start position of 10000 and a movie position of
						// 12500, the view starts 2500 into the ad.
						int pos = (int) (moviePos - playInfo.getStartPos());
						boolean result = addAdSuperCornerView2(adView,playInfo,pos);
						if(result){
							reportError(playInfo, null);
							playInfo.setState(1); // playing
							playInfo.setDisplayed(true);
							if(!playInfo.isPinged()) {
								doExposurePing(playInfo);
							}
							SLog.i(TAG, "handleAdPlay: addAdSuperCornerView success, anchor(" + playInfo.getAnchor().getAnchorId() + ") moviePos: " + moviePos);
						} else {
							reportError(playInfo, new ErrorCode(
									204,
									"player played ad failed."));
							SLog.w(TAG, "handleAdPlay: addAdSuperCornerView failed, anchor(" + playInfo.getAnchor().getAnchorId() + ") moviePos: " + moviePos);
						}
					} 
					playInfo.setActive(true);
				} else {
					//the movi is out of time section
					if(playInfo.isDisplayed()){
						playInfo.getSuperCornerView().stop();
						playInfo.setState(0); // idle
						playInfo.setDisplayed(false);
						adView.removeView(playInfo
								.getSuperCornerView().getView());
						playInfo.setSuperCornerView((SuperCornerView)null);
						SLog.i(TAG, "handleAdPlay: out of time section, stop ad, anchor(" + playInfo.getAnchor().getAnchorId() + ") moviePos: " + moviePos);
					}
					
					if(moviePos > 0){
						playInfo.setActive(false);
					} 
				}
			}
		}
			
	}

	/**
	 * Pauses the timer first, then every displayed view that still exists; hidden views stay in
	 * the layout and only become visible again through resume(true).
	 */
	public void pause(boolean hideViews) {
		SLog.d(TAG, "pause");
		if (countDownRunnable != null) {
			countDownRunnable.pauseTimer();
		}
		for (PlayInfo playInfo : playInfoList) {
			if (playInfo.isDisplayed()) {
				if (playInfo.getSuperCornerView() != null) {
					playInfo.getSuperCornerView().pause();
					if (hideViews) {
						try {
							playInfo.getSuperCornerView().getView().setVisibility(View.INVISIBLE);
						} catch (Throwable e) {
							SLog.e("hide supercrner: " + e);
						}
					}
					playInfo.setState(2); // paused
				}
			}
		}
	}
	
	/**
	 * Starts the timer thread the first time; later calls only resume. Returns early without a
	 * view or context, which also ends the start/resume hand-off when nothing can run.
	 */
	public void start() {
		SLog.d(TAG, "start");
		if (adView == null || adView.getContext() == null) {
			return;
		}
		// The timer is created once per manager; after stopTimer it is not recreated here, so
		// start after stop only clears the paused flag.
		if (null != countDownRunnable) {
			resume(false);
		} else {
			countDownRunnable = new CountDownRunnable(adView);
			Thread th = new Thread(countDownRunnable);
			th.start();
		}
	}

	/**
	 * Calls start when no timer exists yet; start returns to resume only when a timer already
	 * exists, so the two cannot loop.
	 */
	public void resume(boolean showViews) {
		SLog.d(TAG, "resume");
		if (countDownRunnable == null) {
			start();
		} else {
			countDownRunnable.resumeTimer();
		}
		// Only views in the paused state are resumed; idle ones are left for handleAdPlay.
		if (responseReceived) {
			for (PlayInfo playInfo : playInfoList) {
				if (playInfo.getState() == 2 // paused
						&& playInfo.getSuperCornerView() != null) {
					if (showViews) {
						try {
							playInfo.getSuperCornerView().getView().setVisibility(View.VISIBLE);
						} catch (Throwable e) {
							SLog.e("hide supercrner: " + e);
						}
					}
					playInfo.getSuperCornerView().resume();
					playInfo.setState(1); // playing
				}
			}
		} else {
			SLog.w(TAG, "resume fail");
		}
	}

	/**
	 * Unlike resume, this does not create the timer when the reply has not arrived yet.
	 */
	public void resumeIfLoaded() {
		if (responseReceived) {
			resume(false);
		} else {
			SLog.w(TAG, "resume fail");
		}
	}

	/**
	 * The view cleanup is posted to the main looper, so it runs after the current message even
	 * when stop is called from the main thread.
	 */
	public void stop() {
		SLog.d(TAG, "stop");
		if (countDownRunnable != null) {
			countDownRunnable.stopTimer();
		}
		if (adView != null) {
			adView.removeOnLayoutChangeListener(this);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new StopLayoutTask(this));
		}
	}

	public void onFinish() {
	}

	/**
	 * Order matters: the monitor is reported and the request aborted while adRequest and
	 * liveRequest are still set, and stop runs before adView is cleared because it needs the view
	 * to detach the listener.
	 */
	public void destroy() {
		SLog.d(TAG, "destroy");
		notifyAdMonitor();
		if (liveRequest != null) {
			AdCommon.getLivesService().abort(liveRequest, this, true);
		}
		stop();
		adView = null;
	}

	/**
	 * Compares the view's current size, not the left/top/right/bottom bounds, so a move without a
	 * resize leaves the corner views alone.
	 */
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		SLog.i(TAG, "onLayoutChange: left(" + left + ") top(" + top + ") right(" + right + ") bottom("
				+ bottom + ") oldLeft(" + oldLeft + ") oldTop(" + oldTop + ") oldRight(" + oldRight + ") + oldBottom(" + oldBottom + ")");
		SLog.w(TAG, "onLayoutChange: view width(" + v.getWidth() + ") height(" + v.getHeight() + ")");
		// update player view size and position
		if (playerWidth != v.getWidth() || playerHeight != v.getHeight()) {
			playerWidth = v.getWidth();
			playerHeight = v.getHeight();
			notifyPlayerSizeChanged(playerWidth, playerHeight);
		}
	}

	/* 通过配置来区分使用videoView还是ImageView */
	private boolean addAdSuperCornerView2(AdView parentView, PlayInfo playInfo, int start) {
	
		// Picks the video-based view in TV mode and the image-based one otherwise; returns false
		// when layout cannot be computed or playing throws.
		boolean result = false;
		SLog.i(TAG, "addAdSuperCornerView(anchor: " + playInfo.getAnchor().getAnchorId()
				+ ") begin: " + start);
		
		SuperCornerView superCornerView;
		// Both views are built before layout is checked, so a null layout leaves the PlayInfo
		// without a view and the next position report tries again.
		if (tvMode) {
			superCornerView = new VideoSuperCornerView(parentView.getContext(),
					parentView, playerFactory);
		} else {
			superCornerView = new ImageSuperCornerView(parentView.getContext());
		}
		
		FrameLayout.LayoutParams params = computeAdLayoutParams(parentView.getWidth(),
				parentView.getHeight(), playInfo);
		// The PlayInfo gets its view only after layout succeeds; a throw from play still leaves it
		// attached, and the caller keeps state 0.
		if (params == null) {
			return result;
		}
		superCornerView.setLayoutParams(params);
		playInfo.setSuperCornerView(superCornerView);
		superCornerView.setPlayInfo(playInfo);
		superCornerView.setPlayPosition(start);
		superCornerView.setAdListener(new SuperCornerAdListener(this, 
				playInfo, parentView, superCornerView));
		// play runs before addView, so a failure in play keeps the view out of the parent.
		try {
			superCornerView.play();
			parentView.addView(superCornerView.getView());
			result = true;
		} catch (Throwable e) {
			SLog.e(TAG, "addAdSuperCornerView - playAd failed", e);
		}
		return result;
	}

	/* computer margin */
	private FrameLayout.LayoutParams computeAdLayoutParams(int playerW, int playerH, PlayInfo playInfo) {
		/* 1计算播控器实际显示内容宽高和四周
		 * 2算出中心中的基本宽高和位置
		 * 3 已A点为基准，比较AD大小和实际点播器比例。计算出A点像素位置
		 */
		AnchorRuleItem.Anchor anchor = playInfo.getAnchor();
		// A zero size happens before the first layout pass; returning null lets callers skip the
		// entry without dividing by zero.
		if (anchor == null || playerW == 0 || playerH == 0) {
			return null;
		}
		int adW = 0; //视频显示区域宽
		int adH = 0; //视频显示区域高
		int startX = 0; //视频开始位置X
		int startY = 0; //视频开始位置Y
		// The anchor's aspect ratio describes the video's content area inside the player, which is
		// letterboxed to fit.
		double playerRate =  (double) playerW / (double) playerH;
		double adRate = anchor.getAspectRatio();
		// For a 1920x1080 player (rate about 1.78) and ratio 4/3: height is kept at 1080, width
		// becomes 1440, and the 480 spare pixels give startX 240. A wider ad ratio keeps the width
		// and centres vertically instead.
		if (playerRate > adRate) {
			adH = playerH;
			//锁宽，开始计锁部分,向右便宜
			adW = (int) (playerH * adRate);
			startX = (playerW - adW) / 2;
		} else {
			adW = playerW;
			adH = (int) (playerW / adRate);
			startY = (playerH - adH) / 2;
		}
		// Anchor ratios are fractions of the content area: in the 1440x1080 case a width ratio of
		// 0.25 gives 360 px and an X ratio of 0.5 gives a left margin of 240 + 720 = 960.
		int realAdWidth = (int) (adW * anchor.getWidthRatio());
		int realAdHeight = (int) (adH * anchor.getHeightRatio());
		int edgeW = startX + (int) (adW * anchor.getXRatio());
		int edgeH = (int) (adH * anchor.getYRatio()) + startY;
		// The computed box is also stored on the PlayInfo, so it stays in step with the latest
		// layout.
		playInfo.setAdWidth(realAdWidth);
		playInfo.setAdHeight(realAdHeight);
		playInfo.setAdX(edgeW);
		playInfo.setAdY(edgeH);
        FrameLayout.LayoutParams lbp = new FrameLayout.LayoutParams(realAdWidth, realAdHeight);
        lbp.setMargins(edgeW, edgeH, 0, 0);
		SLog.i(TAG, "computeAdLayoutParams - playerW[" + playerW + "]"
				+ "playerH[" + playerH + "]"
				+ "adW[" + realAdWidth + "]"
				+ "adH[" + realAdHeight + "]"
				+ "adX[" + edgeW + "]"
				+ "adY[" + edgeH + "]");
        return lbp;
	}

	/**
	 * Sends the main exposure ping, then the extra exposure URLs, then the MMA URLs when both the
	 * server and app configs allow them, and marks the PlayInfo pinged so handleAdPlay sends this
	 * once per entry.
	 */
	private void doExposurePing(PlayInfo playInfo) {
		SLog.i(TAG, "doExposurePing playInfo:");
		AdItem adItem = playInfo.getAdItem();
		if (adItem == null) {
			SLog.w(TAG, "doExposurePing fail because adItem is null");
			return;
		}
		ReportItem report = playInfo.getReportItem();
		// Reads the response through the AdView's request, which onRequestSuccess stored there;
		// without it nothing is sent and the entry stays unpinged.
		AdResponse response = this.adView.getAdRequest().getAdResponse();
		if (response == null) {
			SLog.w(TAG, "doExposurePing(inner ping) fail because response is null");
			return;
		}
		// The report item is marked reported before the asynchronous ping is dispatched, not after
		// it completes.
		report.setReported(true);

		PingRequest pingRequest = new PingRequest();
		pingRequest.setAsync(true);
		Map<String, String> params = ErrorReporter.buildExtraParams(response, adItem.getReportUrl());
		// The exposure ping is async with retry; the extra exposure pings below use the
		// dispatcher's defaults and empty params.
		params.put("t", "0");

		pingRequest.setUrl(report.getUrl());
		pingRequest.setParams(params);
		pingRequest.setRetry(true);
		pingRequest.url = response.getAid();
		PingDispatcher.getInstance().dispatch(pingRequest);

		List<ReportItem> exposureList = playInfo.getExposureList();
		if (exposureList != null) {
			for (ReportItem ri : exposureList) {
				sendReportItem(ri);
			}
		}

		// Every non-null MMA item is marked reported, but only those with a URL are sent.
		if (AdConfig.getInstance().isUseMma() && AppAdConfig.getInstance().isUseMma()) {
			List<ReportItem> mmaList = playInfo.getMmaList();
			if (mmaList != null) {
				for (ReportItem ri : mmaList) {
					if (ri != null) {
						ri.setReported(true);
						if (TextUtils.isEmpty(ri.getUrl())) {
							ri.setReported(true);
							continue;
						}
						ErrorReporter.reportUrl(ri.getUrl());
					}
				}
			}
		}

		playInfo.setPinged(true);
	}

	/**
	 * Marks the item reported and dispatches a plain ping to its URL with no extra params.
	 */
	private void sendReportItem(ReportItem ri) {
		if (ri == null) {
			return;
		}
		HashMap<String, String> params = new HashMap<>();
		String url = ri.getUrl();
		ri.setReported(true);
		PingRequest pingRequest = new PingRequest();
		pingRequest.setUrl(url);
		pingRequest.setParams(params);
		PingDispatcher.getInstance().dispatch(pingRequest);
	}

	/**
	 * Writes the collected monitor entries for the current request; called from destroy so they
	 * are sent once the manager is done.
	 */
	private void notifyAdMonitor() {
		if (adRequest != null) {
			// !!!更新定点监控
			ErrorReporter.reportAdMonitor(adRequest
					.getAdMonitor());
		}
	}

	/**
	 * A null error code logs a successful display; the creative duration is -1 when no material is
	 * known.
	 */
	private void reportError(PlayInfo playInfo, ErrorCode errorCode) {
		long creativeDuration = -1;
		if(playInfo.getCreativeItem() != null && playInfo.getCreativeItem().getMaterialItem() != null){
			creativeDuration = playInfo.getCreativeItem().getMaterialItem().getDuration();
		}
		// Needs liveRequest and its stat to exist and the PlayInfo to have an ad item and anchor,
		// which every caller in this class guarantees.
		liveRequest.getStat().addEntry(new AdMonitor.MonitorEntry(String.valueOf(playInfo.getAdItem().getOid()), errorCode == null ? null : String.valueOf(errorCode.getCode()), creativeDuration, playInfo.getAnchor().getAnchorId()));
	}
	
	/**
	 * Runs on its own thread; the flags are volatile so the pause, resume and stop calls made on
	 * other threads are seen by the loop.
	 */
	class CountDownRunnable implements Runnable {
		private volatile boolean running;
		private volatile boolean paused;
		/**
		 * Holds the view weakly, so the loop ends if the view is collected instead of keeping it
		 * alive.
		 */
		private final WeakReference<AdView> viewRef;

		CountDownRunnable(AdView view) {
			viewRef = new WeakReference<>(view);
		}

		/**
		 * Checks the view each round, posts an update unless paused, then sleeps 500 ms; a paused
		 * timer keeps looping without posting.
		 */
		@Override
		public void run() {
			running = true;
			try {
				// Exits when stopTimer clears running, when the view is gone, or when
				// remainingTicks reaches zero.
				while (running && remainingTicks > 0) {
					AdView view = viewRef.get();
					if (view == null) {
						running = false;
						SLog.w(TAG, "TimerRunnable cancel because adView is null");
					} else {
						postViewUpdate(view);
						Thread.sleep(500);
					}
				}
				SLog.d("CountDownRunnable FINISH");
			} catch (Exception e) {
				ErrorReporter.reportException(e, "CountDownRunnable");
				e.printStackTrace();
			}
		}

		/**
		 * Each update is posted to the main looper, because ViewUpdateTask is given the view and
		 * must run on the UI thread.
		 */
		protected void postViewUpdate(AdView view) {
			if (paused) {
				return;
			}
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new ViewUpdateTask(AdSuperCornerManager.this, view));
		}

		/**
		 * Pausing only suppresses posts; the thread keeps sleeping in its loop.
		 */
		public synchronized void pauseTimer() {
			paused = true;
		}

		public synchronized void resumeTimer() {
			paused = false;
		}

		public synchronized void stopTimer() {
			running = false;
		}
	}

	/**
	 * Marks the request as sent on the shared AdRequest, so loadAd must have set it first.
	 */
	@Override
	public void onRequestStart(LiveRequest liveRequest) {
		adRequest.setLviewRequested(true);
	}

	/**
	 * Converts the MediaResponse into an AdResponse, fills the request and monitor with ids,
	 * builds the play list, then tells the view and its listener.
	 */
	@Override
	public void onRequestSuccess(LiveRequest req, LiveResult resp) {
		SLog.d(TAG, "onRequestFinish");
		if (resp.getResult() == null) {
			SLog.w(TAG, "onRequestFinish: resp.result() is null");
			responseReceived = true;
			return;
		}
		if (adView == null) {
			SLog.w(TAG, "onRequestFinish: adView is null");
			responseReceived = true;
			return;
		}
		MediaResponse mediaResponse = resp.getResult();
		// The new response is attached to adRequest before handleAdResponse runs, so
		// doExposurePing can reach it through the view later.
		AdResponse response = new AdResponse(adRequest, null, null, adRequest.getAdType());
		adRequest.setAdResponse(response);
		adRequest.setAid(mediaResponse.getAid());
		adRequest.setRequestId(req.getRequestId());
		if (TextUtils.isEmpty(adRequest.getVid())
				&& !TextUtils.isEmpty(mediaResponse.getVideoId())) {
			adRequest.setVid(mediaResponse.getVideoId());
		}
		response.setTpid(adRequest.getSingleRequestInfo("tpid"));
		response.setAid(mediaResponse.getAid());
		response.setVid(mediaResponse.getVid());
		
		response.setAnchorRules(mediaResponse.getAnchorRules());
		response.setSid(mediaResponse.getSid());
		response.setCid(mediaResponse.getCid());
		// The duration is taken only when numeric, so a bad value leaves the default in place and
		// the anchor time checks use that default.
		if (Utils.isNumeric(mediaResponse.getVideoDuration())) {
			response.setVideoDuration(Integer.valueOf(mediaResponse.getVideoDuration()));
		}
		response.setAdItems(mediaResponse.getAdItems());
		// The monitor's soid is taken from the first binding of the first item, as the existing
		// note explains for these ads.
		if (adRequest.getAdMonitor() != null) {
			adRequest.getAdMonitor().setAdInfo(response.getAdInfo());
			// 视频互动广告的soid在AnchorBindingItem中，而广告的soid会被取成第一个AnchorBindingItem的soid
			if (mediaResponse.getAdItems() != null
					&& mediaResponse.getAdItems().length > 0) {
				AnchorBindingItem[] bindingItems = mediaResponse.getAdItems()[0].getAnchorBindingItems();
				if (bindingItems != null && bindingItems.length > 0) {
					adRequest.getAdMonitor().setSoid(Utils.getValueFromLink(bindingItems[0].getExposureUrl(), "soid"));
				}
			}
		}
		// Runs before the view is updated, so the list is ready when the listener hears of the ad.
		this.handleAdResponse(response);
		if (adView != null) {
			adView.setAdResponse(response);
			if (adView.getAdListener() != null) {
				adView.getAdListener().onReceiveAd(null, 9);
			}
		}
		// With nothing to show, the monitor is marked finished straight away.
		if (playInfoList.size() == 0) {
			adRequest.getAdMonitor().setFinished(true);
		}
		responseReceived = true;
	}

	/**
	 * Records the error on the request's monitor and fires the view's failed event; the fallback
	 * case with code 202 also marks the monitor finished.
	 */
	@Override
	public void onRequestFailed(LiveRequest req, LiveResult resp) {
		SLog.w(TAG, "onRequestFailed");
		AdRequest adRequest = this.adRequest;
		adRequest.setRequestId(req.getRequestId());
		// loadAd sets fallbackToCache to false, so this branch needs a request configured
		// elsewhere.
		if (req.isFallbackToCache() && resp != null && resp.getError() != null
				&& resp.getError().getCode() == 202
				&& liveRequest.getStat() != null) {
			liveRequest.getStat().setFinished(true);
		}
		if (adView == null) {
			SLog.w(TAG, "onRequestFailed: adView is null");
			responseReceived = true;
			return;
		}
		// A null result still sets responseReceived but fires no event.
		if (resp != null) {
			if (liveRequest.getStat() != null) {
				liveRequest.getStat().setError(resp.getError());
			}
			adView.fireFailedEvent(resp.getError());
		}
		responseReceived = true;
	}

	/**
	 * Runs before onRequestSuccess as the response validator; it resolves each material to a local
	 * file and records how long that took, and returns null for every response.
	 */
	@Override
	public ErrorCode validate(MediaResponse response) {
		AdItem[] adItems = response.getAdItems();
		ErrorCode errorCode = null;
		if(adItems == null || adItems.length == 0){
			return  errorCode;
		}
		
		// Cleared to -1 only when there is at least one ad item.
		liveRequest.getStat().setDuration(-1);
		if (null != adItems && adItems.length > 0) {
			
			for (AdItem adItem : adItems) {
				if (adItem.getOid() == 1) { // vid无广告时跳过
					continue;
				}

				CreativeItem[] items = adItem.getCreativeItems();
				if(items == null || items.length == 0){
					continue;
				}

				// Load time stays -1 when no local file is found for the material's URL and
				// checksum.
				for (CreativeItem item : items) {
					CreativeItem.MaterialItem materialItem = item.getMaterialItem();
					if (null == materialItem) {
						continue;
					}
					materialItem.setLoadTime(-1);
					String mUrl = materialItem.getUrl();
					String mMd5 = materialItem.getMd5();
					long st = SystemClock.elapsedRealtime();
					// The lookup is timed with elapsedRealtime so wall-clock changes do not affect
					// the measured load time.
					File file = ImageLoader.getMaterialFile(mUrl, mMd5);
					if (file != null) {
						materialItem.setFile(file);
						materialItem.setLoadTime(SystemClock.elapsedRealtime() - st);
					}
				}
			}
		} else {
			errorCode = new ErrorCode(101, "no ad for this vid.");
		}
		return errorCode;
	}
}
