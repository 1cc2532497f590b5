/*
 * Wraps one AdItem together with the AdRequest and AdResponse it was served under and a flag for
 * whether it has been shown. It derives view data from the item: drawables built from its bitmaps,
 * a numeric type code, and whether the ad icon should show, decided per type by AdConfig switches.
 * WidgetAdController creates these wrappers, attaches the request and response, and sets the
 * exposure flag when it sends the exposure ping. The private helpers build a fade-in animation and
 * a width-scaled bitmap whose result is written back into the item.
 */
package com.tencent.ads.view.widget;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdTypes;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.AdRequest;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.security.InvalidParameterException;

public class WidgetAd {
	
	/** 广告项 */
	private AdItem adItem;
	/** 请求对象 */
	private AdRequest adRequest;
	/** 返回对象 */
	private AdResponse adResponse;
	/** 广告展现标志 */
	private boolean isExposure;
	
	/**
	 * Most getters below dereference adItem without a null check, so a null item is rejected here
	 * with InvalidParameterException.
	 */
	WidgetAd(AdItem adItem) {
		if(adItem == null) {
			throw new InvalidParameterException("Create an videoAd from a null adItem is invalid !");
		}
		this.adItem = adItem;
	}
	
	AdItem getAdItem() {
		return adItem;
	}
	
	void setAdRequest(AdRequest adRequest) {
		this.adRequest = adRequest;
	}
	
	AdRequest getAdRequest() {
		return adRequest;
	}
	
	void setAdResponse(AdResponse adResponse) {
		this.adResponse = adResponse;
	}
	
	AdResponse getAdResponse() {
		return adResponse;
	}

	/**
	 * 获取请求的唯一标识符
	 * @return String
	 */
	public String getRequestId() {
		// Null when no request was attached; wrappers that WidgetAdController.addAd creates at
		// destroy get a response but no request, so they return null here.
		return adRequest == null ? null : adRequest.getRequestId();
	}
	
	/**
	 * 广告是否展现过
	 * @return boolean
	 */
	public boolean isExposure() {
		return isExposure;
	}

	/**
	 * 设置广告是否已展现
	 * @param isExposure boolean
	 */
	public void setExposure(boolean isExposure) {
		this.isExposure = isExposure;
	}
	
	/**
	 * 是否需要显示广告icon标志
	 * @return boolean
	 */
	public boolean needShowAdIcon() {
		// Defaults to showing the icon; only the loading, patch and pause types can hide it, each
		// through its own AdConfig switch, so the over type and unknown types always show it.
		boolean ret = true;
		if(adItem != null) {
			//视频贴广告
			if(AdTypes.LOADING.equals(adItem.getType())) {
				if(AdConfig.getInstance().isHideTvlIcon()) {
					ret = false;
				}
			}
			//贴片广告
			else if(AdTypes.PATCH.equals(adItem.getType())) {
				if(AdConfig.getInstance().isHideTpbIcon()) {
					ret = false;
				}
			}
			//暂停广告
			else if(AdTypes.PAUSE.equals(adItem.getType())) {
				if(AdConfig.getInstance().isHideTcaIcon()) {
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 获取广告图片
	 * @return return the ad image
	 */
	public Drawable getAdImage() {
		// Null when the item has no image or TadUtil.CONTEXT is unset; otherwise each call wraps
		// the same bitmap in a new BitmapDrawable.
		return adItem.getImage() == null || TadUtil.CONTEXT == null ? null : new BitmapDrawable(adItem.getImage());
	}
	
	/**
	 * 获取广告图片资源
	 * @return return the ad image
	 */
	public Bitmap getAdImageResource() {
		return adItem.getImage();
	}
	
	/**
	 * 获取广告迷你图片图片
	 * @return return the mini ad image
	 */
	public Drawable getAdMiniImage() {
		return adItem.getMiniImage() == null || TadUtil.CONTEXT == null ? null : new BitmapDrawable(adItem.getMiniImage());
	}
	
	/**
	 * 获取广告的迷你图片资源
	 * @return return the mini ad image
	 */
	public Bitmap getAdMiniImageResource() {
		return adItem.getMiniImage();
	}
	
	/**
	 * 获取广告的标题
	 * @return return the title of ad
	 */
	public String getAdTitle() {
		return adItem.getTitle();
	}
	
	/**
	 * 获取广告类型
	 * @return int
	 */
	public int getAdType() {
		// Maps the type string to the codes 10, 11, 13 and 12 tested below, the same numeric codes
		// the manager and getAd work with; any other type gives 0.
		int ret = 0;
		String adType = adItem.getType();
		if(AdTypes.LOADING.equals(adType)) {
			ret = 10;
		}
		else if(AdTypes.PATCH.equals(adType)) {
			ret = 11;
		}
		else if(AdTypes.PAUSE.equals(adType)) {
			ret = 13;
		}
		else if(AdTypes.OVER.equals(adType)) {
			ret = 12;
		}
		return ret;
	}
	
	/**
	 * 生成渐显的动画
	 * @param src 广告图片
	 * @param frames 图片的帧数
	 * @return AnimationDrawable
	 */
	private AnimationDrawable genFadeAnimationDrawable(Drawable src, int frames) {
		// Returns null when src is null, frames is below 1, or src has no ConstantState to clone
		// frames from.
		AnimationDrawable ret = null;
		if(src != null && frames >= 1) {
			Drawable.ConstantState constantState = src.getConstantState();
			if(constantState != null) {
				ret = new AnimationDrawable();
				// The alpha step is 255 / (frames - 1) so the last frame lands exactly on 255:
				// frames = 4 gives a step of 85 and alphas 0, 85, 170, 255.
				double duration = 255;
				if(frames == 1) {
					//只有一帧直接显示为实际图片
					duration = 0;
				}
				else {
					//这里要减掉1来应对最后一帧
					duration = duration / (frames - 1);
				}
				for(int i = 0; i < frames; i++) {
					//通过透明度来做渐变，每一帧都是一个新图片（这样避免透明度相互影响）
					Drawable frame = constantState.newDrawable().mutate();
					//引入double类型便于每帧都为整数
					double alpha = duration == 0 ? 255 : i * duration;
					// Rounding absorbs fractional steps: frames = 3 gives a step of 127.5 and
					// alphas 0, 128, 255.
					frame.setAlpha((int)Math.round(alpha));
					boolean isFirstOrEndFrame = i == 0 || i == frames - 1;
					// First and last frames last 10 ms and middle frames 50 ms, so frames = 4 runs
					// 10 + 50 + 50 + 10 = 120 ms.
					ret.addFrame(frame, isFirstOrEndFrame ? 10 : 50);
				}
				// One-shot, so playback stops on the last, fully opaque frame.
				ret.setOneShot(true);
			}
		}
		return ret;
	}
	
	/**
	 * 对图片进行缩放
	 * @param sourceImageResource 原图
	 * @param targetWidth 目标宽度
	 * @return Bitmap
	 */
	private Bitmap zoomBitmap(Bitmap sourceImageResource, int targetWidth) {
		// A null source returns null, and a source already at targetWidth is returned unchanged
		// without being cached.
		Bitmap ret = sourceImageResource;
		if(ret == null) {
			ret = null;
		}
		else {
			int sourceWidth = ret.getWidth();
			int sourceHeight = ret.getHeight();
			if(sourceWidth != targetWidth) {
				Matrix matrix = new Matrix();
				// The same ratio on both axes keeps the aspect ratio: a 200x100 source with
				// targetWidth 100 gives ratio 0.5 and a 100x50 result.
				float scaleRatio = (float)targetWidth / sourceWidth;
				matrix.postScale(scaleRatio, scaleRatio);
				
				// The scaled copy is stored as the item's mini image whatever the source bitmap
				// was, so later getAdMiniImage calls return it.
				ret = Bitmap.createBitmap(ret, 0, 0, sourceWidth, sourceHeight, matrix, true);
				//很重要：缓存到AdItem
				adItem.setMiniImage(ret);
			}
		}
		return ret;
	}
	
	/**
	 * 重写toString方法（便于打印日志）
	 * @return String
	 */
	@Override
	public String toString() {
		String ret = null;
		if(adItem != null) {
			// Log form is "oid:" followed by the item's oid.
			ret = "oid:" + adItem.getOid();
		}
		else {
			ret = super.toString();
		}
		return ret;
	}
}
