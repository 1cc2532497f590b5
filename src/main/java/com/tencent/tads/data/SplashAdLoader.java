/*
 * Turns one TadOrder into everything the splash screen needs: display type, duration, media paths,
 * banner and open scheme. setOrder downgrades video or h5 to image when no local file is cached,
 * and marks the type -1 when the image dimensions are unknown. isValidSpalsh then accepts only
 * types 0 to 2. onPageShown sends the exposure and view reports on a background executor.
 */
package com.tencent.tads.data;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.tads.fodder.H5ResourceCache;
import com.tencent.tads.fodder.ImageResourceCache;
import com.tencent.tads.fodder.VideoFodderCache;
import com.tencent.tads.main.ITadWrapper;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.utility.TadUtil;

/**
 * 开机广告相关 - 数据加载器
 * 保存开机广告位的数据
 *
 */
public class SplashAdLoader extends TadLoader implements ITadWrapper {

	/**
	 * Default splash duration in milliseconds, used whenever the order gives no positive time
	 * life.
	 */
	public static final int SPLASH_TIME_SKIP = 5000;
	public static final int BANNER_TIMEOUT = 5000;

	private String title;
	private String desc;
	private int height;
	private int width;
	private String url;
	private String icon;
	private String videoPath;
	private String h5Path;
	private int volume;
	private String linkToVid;
	TadOrder order; 

	public TadEmptyItem emptyItem;
	/**
	 * Duration in milliseconds. setOrder converts the order's seconds by multiplying by 1000.
	 */
	private int timelife = SPLASH_TIME_SKIP;
	private int bannerTimeLife = BANNER_TIMEOUT;
	private String bannerPath = "";
	private int openSchemeType = 0;
	private String openSchemeData;
	
	// -1: none, 0: image, 1: video, 2: h5
	private int type = -1;
	
	public boolean isWaiting = true; //是否继续等待开机广告
	public boolean isLviewFinished = false; //是否开屏页画面已经展现了
	
	/**
	 * A null order or an unknown type leaves every field unchanged. For example, type 1 with
	 * videoTimeLife 0 and no cached video sets timelife 0, which later becomes 5000, and type 0.
	 * If the image size is also unknown, the type ends as -1. A downgraded type keeps the duration
	 * from its original branch.
	 */
	public void setOrder(TadOrder o, int type){
		if(o != null){
			switch(type) {
				case 0: 
					this.timelife = o.timelife * 1000;
					this.type = type;
					break;
				case 1: 
					this.timelife= o.videoTimeLife * 1000;
					// A volume outside 0 to 100 is ignored, and the previous value (0 by default)
					// is kept.
					if(o.volume >= 0 && o.volume <= 100)
						this.volume = o.volume;
					
					videoPath = VideoFodderCache.getInstance().getVideoPath(o.playVid);
					if(!TextUtils.isEmpty(videoPath)){
						this.type = type;
					}else{
						this.type = 0;
					}
					break;
				case 2: 
					this.timelife= o.h5TimeLife * 1000;
					
					// The h5 cache is keyed by the MD5 of resourceUrl1.
					h5Path = H5ResourceCache.getInstance().getFilePath(TadUtil.toMd5(o.resourceUrl1));
					if(!TextUtils.isEmpty(h5Path)){
						this.type = type;
					}else{
						this.type = 0;
					}
					break;
				default: return;
			}
			// Zero or negative durations fall back to 5000 ms.
			if(this.timelife <= 0)
				this.timelife = SPLASH_TIME_SKIP;
			
			// The banner time life is given in seconds. When it is not positive, the 5000 ms
			// default or an earlier value is kept.
			if(o.bannerTimeLife > 0)
				this.bannerTimeLife = o.bannerTimeLife * 1000;
			
			if(!TextUtils.isEmpty(o.bannerUrl)){
				 bannerPath = ImageResourceCache.getInstance().getBannerPath(o.bannerUrl);
				 // Uses the remote bannerUrl when no validated cached file exists. An empty
				 // bannerUrl leaves bannerPath as it was ("" at first).
				 if(TextUtils.isEmpty(bannerPath) || !ImageResourceCache.getInstance().validateFile(o.bannerUrl, bannerPath))		
					 bannerPath = o.bannerUrl;
			}
			
			this.order = o;
			this.title = o.title;
			this.desc= o.abstractStr;
			this.url= o.url;
			this.icon= o.icon;
			this.openSchemeType = o.openSchemeType;
			this.linkToVid= o.videoVid;
			this.openSchemeData= o.getSchemeData();
			// Dimensions come from resourceUrl0 for every type, so width and height are set even
			// for video and h5 orders.
			BitmapFactory.Options option =ImageResourceCache.getInstance().getImageOptions(order.resourceUrl0);
			height = option.outHeight;
			width = option.outWidth;
			// Only the image type depends on the dimensions. Video and h5 keep their type even
			// when the size is unknown.
			if(this.type == 0 && (height <= 0 || width <= 0)){
				this.type = -1;
			}
		}
	}
	
	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}
	
	public int getHeight(){
		return height;
	}
	
	public int getWidth(){
		return width;
	}

	public String getUrl() {
		return url;
	}
	
	public String getIcon() {
		return icon;
	}

	public TadOrder getOrder() {
		return order;
	}
	
	public String getLinkToVid(){
		return linkToVid;
	}
	
	public String getVideoPath(){
		return videoPath;
	}
	
	public String getH5Path(){
		return h5Path;
	}
	
	public int getVolume(){
		return volume;
	}

	@Override
	public boolean isEmpty() {
		// Always false, whatever order is set. isValidSpalsh is the check that looks at the order
		// and type.
		return false;
	}

	@Override
	public String getId() {
		// Needs a prior setOrder with a non-null order, because it dereferences order directly.
		return order.getId();
	}

	public void setTimeLife(int timelife){
		this.timelife = timelife;
	}
	
	@Override
	public int getTimelife() {
		return timelife;
	}

    /**
     * @Description: <打开广告的类型>
     */
	@Override
	public int getOpenSchemeType() {
		return openSchemeType;
	}

    /**
     * @Description: <打开广告的schema数据>
     */
	@Override
	public String getOpenSchemeData() {
		return openSchemeData;
	}
	
	/**
	 * True only after setOrder accepted an order and the type ended as 0, 1 or 2.
	 */
	public boolean isValidSpalsh(){
		return (order != null && (type == 0 || type == 1 || type == 2));
	}

	@Override
	public String getBannerPath() {
		return bannerPath;
	}

	@Override
	public int getBannerTimelife() {
		return bannerTimeLife;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	@Override
	public void onPageShown() {
		// 放到后台执行
		try {
			// The try only covers handing the task to the executor. Exceptions thrown inside run
			// happen on the executor thread and are not caught here.
			TaskExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if(order != null && !order.isExposured) {
						// An unexposed order is reported twice, once with each flag value. The
						// empty item below is reported the same way.
						ReportSender.reportOrder(order, true);
						ReportSender.reportOrder(order, false);
					}
					if(emptyItem != null && !emptyItem.isExposured){
						ReportSender.reportEmpty(emptyItem, true);
						ReportSender.reportEmpty(emptyItem, false);
					}
					SplashAdLoader.this.reportDp3();
				}
			});
		} catch (Throwable t) {
			ErrorReporter.reportException(t, "splash exposure report failed");
			SLog.e(TAG, t.getMessage());
		}
	}
	
	@Override
	public String toString() {
		// Type and order are concatenated with no separator, for example "null@SPLASH:0" followed
		// directly by the order's text.
		return channel+"@SPLASH:"+type+order;
	}
}
