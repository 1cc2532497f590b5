/*
 * Contract the host app implements so the ad SDK can use host-side abilities. These include a
 * custom title bar, URI handling, WeChat sharing, a login panel and login-state listeners, a
 * progress bar, QR scanning, permission checks and requests, dialogs and a loading view. Results
 * that arrive later come back through the AdServiceListener arguments passed in.
 */
package com.tencent.tads.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * 用于优先调用外部接口的能力
 * 
 */
public interface AdServiceHandler {

	/**
	 * A key name, with STATUS_TYPE_VIP_TIPS_EXPOSURE as one of its string values.
	 */
	public final String STATUS_TYPE = "status_type"; //状态type
	public final String STATUS_TYPE_VIP_TIPS_EXPOSURE = "status_type_vip_tips_exposure"; //vip用户看广告tip的曝光

	/**
	 * Plain constants with no fields or methods attached; the names themselves are the
	 * identifiers.
	 */
	public enum Data {
		action,
		scanUri
	}
	//返回一个自定义的标题栏
	public ICommonLPTitleBar customTitleBar(Context context);

	//处理状态回调
	public void onTadStatusUpdate(String status);
	
	//获取uri信息
	public String createUriFromVid(String vid);
	
	//处理intent uri
	public boolean handleIntentUri(Context context, String uri);

	//分享到微信好友
	/**
	 * 
	 * @param activity
	 * @param title 标题
	 * @param desc 描述信息，可选
	 * @param url
	 * @param logoUrl 图片地址
	 * @param listener 注册监听实现分享完成回调
	 */
	public void shareToWXFriend(Activity activity, String title, String desc, String url, String logoUrl, AdServiceListener listener);
	
	//分享到微信朋友圈
	public void shareToWXTimeLine(Activity activity, String title, String desc, String url, String logoUrl, AdServiceListener listener);
	
	//获取用户登录态
	public String getLoginStatus();
	
	/**
	 * 方法中调用登录界面
	 * @param activity
	 * @param QRCodeUrl QRCodeUrl是登录二维码地址
	 * @param errorMsg 是登录错误时的信息提示
	 */
	public void showLoginPanel(Activity activity, String QRCodeUrl,String errorMsg);
	
	//监听登录态
	public void registerLoginStatusListener(AdServiceListener listener);
	
	//取消监听登录态
	public void unregisterLoginStatusListener(AdServiceListener listener);
	
	//显示分享界面
	public void showSharePanel(Activity activity, String title, String desc, String url, String logoUrl, boolean showProgressBar, AdServiceListener listener);
	
	//显示进度条
	public void showProgressBar(Activity activity, AdServiceListener listener);
	
	//隐藏进度条
	public void hideProgressBar(Activity activity);
	
	//跳转Google Play
	public void gotoGooglePlay(Activity activity, String url);
	
	//外部pause
	public void pauseActivity(Activity activity);

	//外部resume
	public void resumeActivity(Activity activity);
	
	//外部扫码
	public void scanQRCode(Activity activity, AdServiceListener listener);
	
	//获取MID
	public String fetchMid(Context context);
	
	//检查权限
	public boolean checkPermission(Context context, String permission);
	
	//请求权限
	public void requestPermission(Activity activity, String permission, AdServiceListener listener);
	
	//弹系统对话框
	void showCustomDialog(Activity ally, String title, String message,
			DialogInterface.OnClickListener callback, String btn1Name,
			DialogInterface.OnClickListener callback1,
			DialogInterface.OnCancelListener cancelCallback);
	
	/**
	 * 获取loading服务
	 */
	public LoadingService generateAdLoadingService();
	
	/**
	 * 调起一个loading界面接口
	 */
	public interface LoadingService {
		
		/**
		 * startLoading and stopLoading form a pair on the LoadingService returned by
		 * generateAdLoadingService.
		 */
		public void startLoading();
		
		public void stopLoading();
		
		/**
		 * Takes any Context despite the parameter name; returns the view the implementation shows
		 * while loading.
		 */
		public View getLoadingView(Context activity);
	}
}
