package com.tencent.tads.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tencent.tads.extern.ExternalAdLoader;

import java.util.ArrayList;

/**
 * The SDK's services for the host app, as AdManager.getAdUtil hands them on.
 */
public interface IAdUtil {
	float getSdensity();

	int getSwidth();

	int getSheight();

	int dip2px(int pixels);

	/** Opens the order's landing page (an ad's click). */
	void startADActivity(Context context, ITadOrder order);

	boolean isWifi();

	/**
	 * This reports an error by the order's oid; the overload below reports it by loid.
	 */
	void addReportItem(String oid, int error);

	void addReportItem(int loid, int error);

	void doMindPing(String oid, String oidb);

	void doClickPing(String oid);

	void doExposurePing(String oid);

	/**
	 * The callback hears the vid's play url, or null.
	 */
	void getVideoItemByVid(String vid, VideoUrlCallback callback);

	void updateQQ(String qq);

	void updateActivity(Activity activity);

	int getImpressionCount();

	int getImpressionRatio();

	int getImpressionUnit();

	/** Watches the ad's view; once on screen long enough, the ad (posInList) is reported. */
	void addImpressionItem(View view, View parent, Object posInList, int id);

	void addChannelAd(IChannelAdLoader loader);

	void setCurChannelId(String channelId);

	void updateChannelAd(ArrayList<String> updateChannels);

	void getChannelAd(IChannelAdLoader loader);

	/**
	 * Each of these slot requests answers through the listener's onAdResponse with an
	 * ExternalAdLoader.
	 */
	void requestSponsoredAd(String channel, String coverId, OnAdRefreshListener listener);

	void requestPosterAd(String channel, String coverId, OnAdRefreshListener listener);

	void requestBannerAd(String channel, OnAdRefreshListener listener);

	void requestDetailBannerAd(String channel, String coverId, OnAdRefreshListener listener);

	/** A splash (loid 0) or standby (loid 19) ad for the listener. */
	void requestTad(ITadRequestListener listener, Context context);

	ITadWrapper getExitAdWrapper();

	void preloadExitAd();

	void startTadManager();

	void stopADService();

	void setSplashLPAnimIDs(int slideInLeft, int slideOutRight, int slideInRight, int slideOutLeft);

	/** The host's app went to the background or came back. */
	void changeAppStatus(Context context);

	/**
	 * For TadOrder and TadEmptyItem, getId is the oid.
	 */
	ITadOrder getOrder(String id);

	ITadOrder getOrderByOid(String oid);

	void doChannelExposure(ITadOrder order);

	/** Sends the cookie ping that the intent's data carries (ckurl) and then starts the host's page. */
	boolean cookiePing(Context c, Intent intent);

	/** Hears the answer of a slot request: the loader with the order or the empty item, or none. */
	interface OnAdRefreshListener {
		void onAdResponse(ExternalAdLoader loader);
	}

	/** The host's side of a splash (loid 0) or standby (loid 19) request. */
	interface ITadRequestListener {
		int retrieveLoid();

		/** The ad's view to show, or null when there is no ad. */
		void onTadReceived(ITadView view);

		android.graphics.Bitmap retrieveSplashLogo();

		/** Whether the host's home screen is ready; a click waits for it. */
		boolean isHomeReady();

		void onTadEnd(boolean success);

		/** The ad was clicked and left to its target. */
		void onTadJump();
	}

	/** Hears the play url that a vid resolves to; the url is null when it can't be had. */
	interface VideoUrlCallback {
		void onVideoUrl(String vid, String url);
	}
}
