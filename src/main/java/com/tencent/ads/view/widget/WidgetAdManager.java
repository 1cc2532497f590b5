/*
 * Process-wide singleton that preloads the ad schedule and images and hands out items in rotation.
 * preloadAd aborts any running LiveAdRequest and starts a new one built by createLoaderTask, with
 * this object as both listener and response validator. validate downloads each item's images and
 * records per-oid load times; onRequestSuccess rebuilds the rotation tables, keyed by media id,
 * date and ad type and started at random indexes, and the oid-to-item map. selectAdItem reads and
 * advances those tables for the current date, while getAdItems, getAdItemsByType and getOidsByType
 * read them without moving any pointer.
 */
package com.tencent.ads.view.widget;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.ads.common.AdCommon;
import com.tencent.ads.common.dataservice.lives.LiveItemProcessor;
import com.tencent.ads.common.dataservice.lives.LiveLoader;
import com.tencent.ads.common.dataservice.lives.LiveRequest;
import com.tencent.ads.common.dataservice.lives.LiveRequestListener;
import com.tencent.ads.common.dataservice.lives.LiveResult;
import com.tencent.ads.common.dataservice.lives.impl.LiveAdRequest;
import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTypes;
import com.tencent.ads.data.MediaResponse;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.service.ServiceConfig;
import com.tencent.ads.utility.ImageLoader;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;
import com.tencent.tads.main.SLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 视频广告明细管理
 */
public class WidgetAdManager implements LiveRequestListener, LiveItemProcessor {
	
	private static WidgetAdManager instance = null;
	private static final String logTag = WidgetAdManager.class.getSimpleName();
	
	/** 媒体数据 */
	private Map<String, String[]> rotationsByKey = new HashMap<String, String[]>();
	/**
	 * Next rotation index per key; always put together with rotationsByKey and cleared together
	 * with it.
	 */
	private Map<String, Integer> rotationIndexByKey = new HashMap<String, Integer>();
	/**
	 * Keyed by String.valueOf(oid); oid 1 is never stored.
	 */
	private Map<String, AdItem> adItemsById = new HashMap<String, AdItem>();
	/**
	 * Milliseconds of the last image fetch per oid, or -1 on failure; resetData does not clear it,
	 * so entries carry over between preloads.
	 */
	private Map<String, Long> loadTimeByOid = new HashMap<String, Long>();
	
	/** 请求对象 */
	private AdRequest request;
	private LiveLoader liveLoader;
	private MediaResponse response;
	private LiveAdRequest liveLoaderTask;
	
	private WidgetAdManager() {
		// The live loader comes from AdCommon once, when the singleton is first created.
		liveLoader = AdCommon.getLivesService();
	}
	
	/**
	 * 获取单例
	 * @return WidgetAdManager
	 */
	public static synchronized WidgetAdManager getInstance() {
		// Synchronized so concurrent first calls still create one instance.
		if (instance == null) {
			instance = new WidgetAdManager();
		}
		return instance;
	}
	
	/**
	 * 预加载广告素材
	 */
	public void preloadAd() {
		try {
			// Any earlier task is aborted with this listener before the new task starts.
			if(liveLoaderTask != null) {
				//取消之前的请求
				liveLoader.abort(liveLoaderTask, this, true);
			}
			liveLoaderTask = createLoaderTask();
			liveLoader.start(liveLoaderTask, this);
		} catch (Throwable t) {
			// Any failure is only logged, leaving the previous tables and response in place.
			SLog.e(logTag, "preloadAd failed", t);
		}
	}
	
	/**
	 * 获取返回对象
	 * @return MediaResponse
	 */
	public MediaResponse getResponse() {
		return this.response;
	}
	
	//轮询算法的入口
	public AdItem selectAdItem(String mediaId, int adType) {
		AdItem ret = null;
		if(TextUtils.isEmpty(mediaId)) {
			SLog.w(logTag, "selectAdItem(mediaId=" + mediaId + ", adType=" + adType + ") return null: empty mediaId");
		} else {
			String areaType = Utils.getAdType(adType);
			// The date is device-local in yyyy-MM-dd form and must equal the server's rot.date
			// text for the key to match.
			String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			
			// 获取轮播数据
			String key = buildRotationKey(mediaId, currentDate, areaType);
			
			String[] rots = rotationsByKey.get(key);
			
			if(rots == null || rots.length == 0) {
				//无轮播则直接返回null
				SLog.w(logTag, "selectAdItem(mediaId=" + mediaId + ", adType=" + adType + ") return null: empty rots");
				return ret;
			}
			
			// 获取真实的轮播下标
			int rotationIndex = rotationIndexByKey.get(key);
			// Guards an index past the end of the list by restarting at 0.
			if(rotationIndex >= rots.length) {
				rotationIndex = 0;
			}
			// 跑马灯样式的轮播
			String oid = rots[rotationIndex];
			// The pointer wraps: with 3 oids and index 2, rots[2] is returned and 0 is stored.
			int nextIndex = rotationIndex + 1;
			if(nextIndex >= rots.length) {
				nextIndex = 0;
			}
			// The pointer advances before the skip and lookup checks, so a skipped or unknown oid
			// still uses a turn: ["90", "5"] alternates null and item 5.
			rotationIndexByKey.put(key, nextIndex);
			
			if(isSkippedOid(oid)) {
				SLog.w(logTag, "selectAdItem(mediaId=" + mediaId + ", adType=" + adType + ", round=" + nextIndex + ", total=" + rots.length + ") return null: 90 oid");
				return ret;
			}
			
			//获取广告详情
			ret = adItemsById.get(oid);

			if(ret == null) {
				SLog.w(logTag, "selectAdItem(mediaId=" + mediaId + ", adType=" + adType + ", round=" + nextIndex + ", total=" + rots.length + ") return null: not found oid=" + oid);
			} else {
				SLog.i(logTag, "selectAdItem(mediaId=" + mediaId + ", adType=" + adType + ", round=" + nextIndex + ", total=" + rots.length + ") return oid=" + oid);
			}
		}
		return ret;
	}
	
	/**
	 * Concatenates types 10, 11 and 12 in that order, leaving out 13; never null, possibly empty.
	 */
	public AdItem[] getAdItems(String mediaId) {
		List<AdItem> result = new ArrayList<AdItem>();
		
		AdItem[] loadingItems = getAdItemsByType(mediaId, 10);
		if(loadingItems != null && loadingItems.length > 0) {
			result.addAll(Arrays.asList(loadingItems));
		}
		
		AdItem[] patchItems = getAdItemsByType(mediaId, 11);
		if(patchItems != null && patchItems.length > 0) {
			result.addAll(Arrays.asList(patchItems));
		}
		
		AdItem[] overItems = getAdItemsByType(mediaId, 12);
		if(overItems != null && overItems.length > 0) {
			result.addAll(Arrays.asList(overItems));
		}
		
		return result.toArray(new AdItem[result.size()]);
	}
	
	/**
	 * Null for an empty mediaId or no rotation today; skipped oids and oids without an item are
	 * dropped, but duplicates stay, so "5,5,7" yields item 5 twice.
	 */
	public AdItem[] getAdItemsByType(String mediaId, int adType) {
		if(TextUtils.isEmpty(mediaId)) {
			return null;
		}
		
		String[] oids = getOidsByType(mediaId, adType);
		if(oids == null || oids.length == 0) {
			return null;
		}
		
		List<AdItem> result = new ArrayList<AdItem>();
		for (String oid : oids) {
			if(isSkippedOid(oid)) {
				continue;
			}
			
			AdItem item = getAdItemById(oid);
			if(item != null) {
				result.add(item);
			}
		}
		
		return result.toArray(new AdItem[result.size()]);
	}
	
	private boolean isSkippedOid(String oid) {
		// Empty strings and the literal oids "90" and "1" are never served.
		return (TextUtils.isEmpty(oid) || "90".equals(oid) || "1".equals(oid));
	}
	
	public String[] getOidsByType(String mediaId, int adType) {
		String areaType = Utils.getAdType(adType);
		String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Same key as selectAdItem, but the rotation pointer is not touched.
		return rotationsByKey.get(buildRotationKey(mediaId, currentDate, areaType));
	}
	
	public AdItem getAdItemById(String oid) {
		return adItemsById.get(oid);
	}
	
	public long getLoadTime(String oid) {
		Long loadTime = loadTimeByOid.get(oid);
		// A missing entry reads as 0, which the controller reports as still loading (222).
		return loadTime == null ? 0 : loadTime.longValue();
	}
	
	public String getRequestId() {
		// Empty string until the first preload has built a request.
		return request == null ? "" : request.getRequestId();
	}
	
	private LiveAdRequest createLoaderTask() {
		AdRequest adRequest = new AdRequest(null, null, 10);
		adRequest.setUin(ServiceConfig.getInstance().getUin());
		adRequest.setPu(ServiceConfig.getInstance().getPu());
		adRequest.setLoginCookie(ServiceConfig.getInstance().getLoginCookie());
		adRequest.setGuid(ServiceConfig.getInstance().getGuid());
		// Stored so getRequestId and the request-id updates in the callbacks refer to this
		// preload's request.
		this.request = adRequest;
		
		LiveAdRequest liveAdRequest = new LiveAdRequest(10);
		// request here is the field just assigned, the same object as adRequest.
		liveAdRequest.setExtraParams(ErrorReporter.buildExtraParams(request, true));
		liveAdRequest.setStat(adRequest.getAdMonitor());
		liveAdRequest.setRequestId(adRequest.getRequestId());
		liveAdRequest.setResponseValidator(this);
		
		AdMonitor monitor = adRequest.getAdMonitor();
		monitor.setRequestInfo(request.getRequestInfoMap());
		monitor.setExposed(false);
		monitor.setStartTime(System.currentTimeMillis());
		monitor.setAdType(adRequest.getAdType(), false);
		return liveAdRequest;
	}
	
	private String buildRotationKey(String mediaId, String currentDate, String areaType) {
		// String.valueOf turns a null mediaId into "null"; keys take the form mediaId_date_type.
		return new StringBuilder(String.valueOf(mediaId)).append("_").append(currentDate).append("_").append(areaType).toString();
	}

	/**
	 * 重置数据
	 */
	private void resetData() {
		SLog.i(logTag, "resetData");
		
		// Rotations, indexes, items and response are cleared together; loadTimeByOid is kept.
		rotationsByKey.clear();
		rotationIndexByKey.clear();
		adItemsById.clear();
		response = null;
	}
	
	/**
	 * 请求开始
	 */
	@Override
	public void onRequestStart(LiveRequest request) {
		SLog.i(logTag, "onRequestStart");
	}
	
	/**
	 * 请求完成
	 */
	@Override
	public void onRequestSuccess(LiveRequest request, LiveResult result) {
		SLog.i(logTag, "onRequestFinish");
		// Only a response with media groups rebuilds state; without groups the previous tables and
		// response remain.
		MediaResponse mediaResponse = result.getResult();
		if(mediaResponse != null) {
			MediaResponse.MediaGroup[] mediaGroups = mediaResponse.getMediaGroups();
			if(mediaGroups != null) {
				if(this.request != null) {
					//日志用
					this.request.setRequestId(request.getRequestId());
				}
				
				// From here until the response is set below, getResponse returns null.
				resetData();
				
				Random random = new Random();
				//cid_date_ADTYPE
				for (MediaResponse.MediaGroup group : mediaGroups) {
					MediaResponse.MediaRotation[] rots = group.rotations;
					// Each group is expected to carry a non-null rotations array.
					if(rots.length != 0) {
						for (MediaResponse.MediaRotation rot : rots) {
							if(!TextUtils.isEmpty(rot.loadingOids)) {
								// split keeps inner empty entries, so "5,,7" gives ["5", "", "7"],
								// and the empty one is later skipped by isSkippedOid.
								String[] oids = rot.loadingOids.split(",");
								String key = buildRotationKey(group.mediaId, rot.date, AdTypes.LOADING);
								rotationsByKey.put(key, oids);
								int index = 0;
								if(oids.length > 1) {
									// The start index is uniform in [0, n); a single-oid list
									// always starts at 0.
									index = random.nextInt(oids.length);
								}
								rotationIndexByKey.put(key, index);
							}
							if(!TextUtils.isEmpty(rot.overOids)) {
								String[] oids = rot.overOids.split(",");
								String key = buildRotationKey(group.mediaId, rot.date, AdTypes.OVER);
								rotationsByKey.put(key, oids);
								int index = 0;
								if(oids.length > 1) {
									index = random.nextInt(oids.length);
								}
								rotationIndexByKey.put(key, index);
							}
							if(!TextUtils.isEmpty(rot.patchOids)) {
								String[] oids = rot.patchOids.split(",");
								String key = buildRotationKey(group.mediaId, rot.date, AdTypes.PATCH);
								rotationsByKey.put(key, oids);
								int index = 0;
								if(oids.length > 1) {
									index = random.nextInt(oids.length);
								}
								rotationIndexByKey.put(key, index);//初始化轮播指针
							}
							if(!TextUtils.isEmpty(rot.pauseOids)) {
								String[] oids = rot.pauseOids.split(",");
								String key = buildRotationKey(group.mediaId, rot.date, AdTypes.PAUSE);
								rotationsByKey.put(key, oids);
								int index = 0;
								if(oids.length > 1) {
									index = random.nextInt(oids.length);
								}
								rotationIndexByKey.put(key, index);
							}
						}
					}
				}
				
				for (AdItem item : mediaResponse.getAdItems()) {
					// Items with oid 1 are left out of the map, matching isSkippedOid and
					// validate.
					if(item.getOid() != 1){
						item.setState(1);
						adItemsById.put(String.valueOf(item.getOid()), item);
					}
				}
				
				this.response = mediaResponse;
			} else {
				SLog.w(logTag, "onRequestFinish: no mediaItems");
			}
		}
	}
	
	/**
	 * 请求出错
	 */
	@Override
	public void onRequestFailed(LiveRequest request, LiveResult result) {
		SLog.w(logTag, "onRequestFailed: " + result.getError());
		
		if(this.request != null) {
			//日志用
			this.request.setRequestId(request.getRequestId());
		}
		
		// liveLoaderTask is the current task, whose stat is the preload request's AdMonitor; the
		// error is recorded on it and reported.
		if(liveLoaderTask.getStat() != null) {
			liveLoaderTask.getStat().setError(result.getError());
			ErrorReporter.reportAdMonitor(liveLoaderTask.getStat());
		}
	}

	/**
	 * 下载返回广告的图片素材
	 */
	@Override
	public ErrorCode validate(MediaResponse mediaResponse) {
		ErrorCode errorCode = null;
		// Returning null accepts the response.
		AdItem[] adItems = mediaResponse.getAdItems();
		if(adItems == null || adItems.length == 0) {
			return errorCode;
		} 
		
		if(adItems.length > 0) {
			for (AdItem item : adItems) {
				if(item.getOid() == 1){
					continue;
				}
				String oid = String.valueOf(item.getOid());
				
				ArrayList<String> urls = item.getImageUrls();
				ArrayList<String> extraUrls = item.getExtraUrls();
				
				if(urls != null && urls.size() > 0) {
					// Items whose extra URL list is shorter than the image URL list skip loading
					// entirely, so they keep no image and getAd returns null for them.
					if(extraUrls == null || extraUrls.size() < urls.size()) {
						continue;
					}
					
					for(int i = 0; i < urls.size(); i++) {
						String url = urls.get(i);
						String extraUrl = extraUrls.get(i);
						
						long start = System.currentTimeMillis();
						// Each image loads synchronously and is timed on its own.
						Bitmap bitmap = ImageLoader.loadBitmap(url, extraUrl);
						long end = System.currentTimeMillis();
						if(bitmap != null) {
							// Index 0 becomes the main image and index 1 the mini image; later
							// images only affect the load time.
							if(i == 0) {//大图
								item.setImage(bitmap);
							} else if(i == 1) {
								item.setMiniImage(bitmap);
							}
							
							// Load time is stored per oid: the main image's result, or a later
							// image's time unless an earlier one failed (-1).
							if (i == 0 || loadTimeByOid.get(oid) != -1) {
								// With a 120 ms main image and an 80 ms mini image, the entry ends
								// at 80.
								loadTimeByOid.put(oid, end - start);
							}
							
							SLog.i(logTag, "fetch success url:" + url);
						} else {
							// A failure stores -1 and later successes for the same oid keep it: if
							// the main image fails and the mini loads in 80 ms, the entry stays
							// -1.
							loadTimeByOid.put(oid, -1l);
							
							SLog.w(logTag, "fetch failed url:" + url);
						}
					}
				}
			}
		} else {
			errorCode = new ErrorCode(101, "no ad for this vid.");
		}
		return errorCode;
	}
}
