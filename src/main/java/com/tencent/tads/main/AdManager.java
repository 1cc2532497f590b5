/*
 * Singleton entry point that boots the ad SDK once per process. start() keeps the application
 * context and initialises storage, logging and service-log reporting. It then resolves a channel
 * id, and for the TV app a client domain, against values saved in a private SharedPreferences
 * file. After that it creates the utility object by reflection, injects any downloaded patch
 * through AdPatchManager, initialises AdConfig and starts the ad manager. The isStart and
 * triedStart flags on the singleton record whether start() succeeded or was only attempted. The
 * static getters build their implementations by reflection and return null instead of throwing
 * when a class cannot be created.
 */
package com.tencent.tads.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.ads.utility.AdSetting;
import com.tencent.tads.service.TadStoreManager;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * sdk离散接口
 */
public class AdManager {
	private static String TAG = "AdManager";
	/**
	 * Created lazily by getInstance; the method is synchronized, so concurrent first calls share
	 * one instance.
	 */
	private static AdManager mAdManager = null;
	private static IAdConfig mAdConfig = null;
	/**
	 * Set by initAdUtil; stays null if reflection fails, and getAdUtil then retries on every call.
	 */
	private static IAdUtil mAdUtil = null;
	/**
	 * Holds the application context rather than the caller's context, so a passed Activity is not
	 * retained.
	 */
	private static Context mContext = null;
	/**
	 * Set only at the end of a start() that gets past every early return; once true, later start()
	 * calls return true at once without re-reading preferences.
	 */
	private boolean isStart = false;
	/**
	 * Set on every start() call, including ones that return false.
	 */
	private boolean triedStart = false;
	public static final String APP_VIDEO = "0";
	public static final String APP_SPORT = "8";
	public static final String APP_MAP = "11";
	public static final String APP_AUTO = "15";
	public static final String APP_STOCK = "16";
	public static final String APP_UNKNOWN = "-1";//未知的app类型
	
	private static final String APP_AD_CONFIG_SP = "com.tencent.ads.main.appadconfig";

	/**
	 * Assigned in start() after the null-context check; isDomainEmpty reads it.
	 */
	private static SharedPreferences sSp;

	private AdManager() {

	}

	public synchronized static AdManager getInstance() {
		if (mAdManager == null) {
			SLog.d(TAG, "create new AdManager");
			mAdManager = new AdManager();
		}

		return mAdManager;
	}

	/**
	 * 用于代码调用启动plugin， 需要上游提供chid。
	 */
	public synchronized boolean start(Context context, String chid) {
		SLog.d(TAG, "ad manager start:chid[" + chid + "]domain["
				+ AdSetting.CLIENT_DOMAIN + "]" + "triedStart["+triedStart+"]"+"isStart["+isStart+"]");
		if(SLog.isTestMode()){
			SLog.statckTrace("");
		}
		// Set before the isStart and null checks, so isTriedStared reports true even when this
		// call fails.
		triedStart = true;
		if (isStart)
			return true;
		
		if (context == null) {
			return false;
		}
		
		String spChid = null;
		String spDomain = null;
		String newChid = chid;
		SharedPreferences.Editor editor = null;
		
		mContext = context.getApplicationContext();

		// 初始化调用地址的saveDir，上报无需调用saveDir.
		TadStoreManager.getInstance().init(mContext);
		
		com.tencent.tad.core.logger.TadLogger.init();
		//初始化服务报文上报
		com.tencent.tad.service.log.ServiceLogManager.getInstance().init(mContext);
		if(TadStoreManager.getInstance().isServiceLogEnabled()){
			com.tencent.tad.service.log.ServiceLogManager.getInstance().forceNewService();
		}
		
		TadUtil.initParams(context);
		
		
		sSp = mContext.getSharedPreferences(APP_AD_CONFIG_SP,
				Context.MODE_PRIVATE);
		
		
		//1. 获取chid
		if(!TextUtils.isEmpty(newChid)){//如果传进来的chid非空
			// A non-empty chid is written only when it differs from the saved one; the editor is
			// kept open so a domain change can join the same write.
			spChid = sSp.getString("chid", "");//获取chid的已保存的值
			if(!newChid.equals(spChid)){//如果传进来的新值跟老的值不同，则更新
				SLog.d(TAG, "update chid: " + newChid);
				editor = sSp.edit();
				editor.putString("chid", newChid);
			}
		}else{//如果传进来的chid空的，则用老的
			// Empty input falls back to the saved value, e.g. chid "" with "abc" saved starts with
			// "abc".
			newChid = sSp.getString("chid", "");
		}
		
		if(TextUtils.isEmpty(newChid)){//如果此时chid依然是空的，则不初始化广告sdk
			SLog.d(TAG, "empty chid");
			return false;
		}
		
		AdSetting.initAdSetting(newChid);
		SLog.d(TAG, "set chid: " + newChid);
		
		// Only the TV app resolves a domain; for other apps the domain preferences are neither
		// read nor written.
		if(AdSetting.getApp() == AdSetting.APP.TV){//TV版还需处理域名

			String newDomain = AdSetting.CLIENT_DOMAIN;
			if(TextUtils.isEmpty(newDomain)){//如果传进来的新值为空，则获取老的值
				spDomain = sSp.getString("domain", "");
				if(!TextUtils.isEmpty(spDomain)){//老的域名非空则继续使用
					newDomain = spDomain;
					AdSetting.CLIENT_DOMAIN = newDomain;		
					SLog.d(TAG, "set domain: " + newDomain);
				}else{//老的域名地址也是空，且需要域名，则不继续执行
					SLog.d(TAG, "empty domain");
					if(AdSetting.needDomain()){
						// Applies the pending chid edit before bailing out, so an updated chid is
						// kept even though start fails.
						if(editor != null){
							editor.apply();
						}
						return false;						
					}
				}
				
			}else{//如果新域名非空，则判断新域名是否与老的相同
				spDomain = sSp.getString("domain", "");
				if(!newDomain.equals(spDomain)){
					if(editor == null){
						editor = sSp.edit();
					}
					editor.putString("domain", newDomain);
					SLog.d(TAG, "update domain:" + newDomain);					
				}
			}
			
			
		}
		
		// One apply() writes both the chid and domain changes; apply() commits asynchronously.
		if(editor != null){
			editor.apply();  
		}
		
		initAdUtil();
		
		AdPatchManager.getInstance(mContext).injectPatch();
		
		AdConfig.getInstance().init();

		// 启动ADMGR
		if (mAdUtil != null) {
			// Skipped when reflection could not create the utility object, yet isStart still
			// becomes true below.
			mAdUtil.startTadManager();
			if(SLog.isDevMode()){
				//测试环境增加开机成功接口，方便测试上报url
				mAdUtil.addReportItem(0, 908);
			}else if(SLog.isTestMode()){
				//测试环境增加开机成功接口，方便测试上报url
				mAdUtil.addReportItem(0, 906);
			}
		}
		SLog.d(TAG, "ad manager start succefully");
		isStart = true;
		return true;
	}

	public boolean isStart() {
		return isStart;
	}
	
	/**
	 * 是否被触发首次启动
	 */
	public boolean isTriedStared(){
		return triedStart;
	}

	/**
	 * 已保存的域名是否为空
	 **/
	public boolean isDomainEmpty(){
		String spDomain = sSp.getString("domain", "");
		return TextUtils.isEmpty(spDomain);
	}
	/**
	 * 针对需要动态获取域名的Tv版，在获取到domain后设置到AdSetting。
	 */
	public void setDomain(String domain){
		// An empty domain is ignored. The value is not persisted here; only start() writes the
		// domain to preferences.
		if(!TextUtils.isEmpty(domain)){
			SLog.d(TAG, "ad manager setdomain:" + domain);	
			AdSetting.CLIENT_DOMAIN = domain;		
		}
	}
	
	/**
	 * 获取ChannelAdLoader。 使用java反射机制绕过编译依赖
	 */
	public static IChannelAdLoader getChannelAdLoader(String channelId) {
		IChannelAdLoader loader = null;
		try {
			// Any failure, including a missing class or constructor, is printed and yields null.
			Class clazz = Class.forName("com.tencent.tads.data.ChannelAdLoader");
			Constructor constructor = clazz.getConstructor(String.class);
			loader = (IChannelAdLoader) constructor.newInstance(channelId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loader;
	}
	
	/**
	 * 获取自定义标题栏。 使用java反射机制绕过编译依赖
	 */
	public static ICommonLPTitleBar getCommonLPTitleBar() {
		ICommonLPTitleBar mCommonLPTitleBar = null;
		try {
			Class clazz = Class.forName("com.tencent.tads.view.CommonLPTitleBar");
			Constructor constructor = clazz.getConstructor();
			mCommonLPTitleBar = (ICommonLPTitleBar) constructor.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCommonLPTitleBar;
	}
	
	/**
	 * 利用反射创建AdUtil
	 */
	private static void initAdUtil() {
		try {
			Class clazz = Class.forName("com.tencent.tads.utilimpl.TadUtilImpl");
			Constructor constructor = clazz.getConstructor();
			mAdUtil = (IAdUtil) constructor.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取adutil接口 使用java反射机制绕过编译依赖
	 */
	public static IAdUtil getAdUtil() {
		if (mAdUtil == null) {
			initAdUtil();
		}
		return mAdUtil;
	}

	/**
	 * 获取adconfig接口 使用java反射机制绕过编译依赖
	 */
	public static IAdConfig getAdConfig() {
		// Caches only a non-null result, so a failed lookup is retried on the next call.
		if (mAdConfig != null) {
			return mAdConfig;
		}
		Class clazz;
		try {
			clazz = Class.forName("com.tencent.ads.service.AppAdConfig");
			Method method;
			method = clazz.getMethod("getInstance");
			mAdConfig = (IAdConfig) method.invoke(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mAdConfig;
	}
}
