/*
 * Hands out shared back-end services by name from one lazily built singleton. Each service is
 * created on its first request and the same object is returned afterwards. All of them get the
 * context read from TadUtil.CONTEXT at the first getInstance call.
 */
package com.tencent.ads.common;

import android.content.Context;

import com.tencent.ads.common.dataservice.http.HttpService;
import com.tencent.ads.common.dataservice.http.impl.HttpExecutor;
import com.tencent.ads.common.dataservice.lives.LiveLoader;
import com.tencent.ads.common.dataservice.lives.impl.LiveDataService;
import com.tencent.tads.main.SLog;
import com.tencent.tads.utility.TadUtil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 后台组件服务获取入口
 *
 * 广告SDK后台组件统一服务的入口, 各个组件由AdCommon统一管理.
 */
public class AdCommon {
	
	/**
	 * Captured only once, so if TadUtil.CONTEXT is still null at the first getInstance call, every
	 * service built later is constructed with null.
	 */
	private final Context context;
	private HttpService httpService;
	private LiveDataService livesService;

    private static AdCommon instance = null;
    public static synchronized AdCommon getInstance() {
        if (instance == null) {
            instance = new AdCommon(TadUtil.CONTEXT);
        }
        return instance;
    }

	private AdCommon(Context context) {
		this.context = context;
	}

    /**
     * Synchronized so that concurrent callers asking for the same name share one instance; an
     * unrecognised name is logged and null is returned.
     */
    public synchronized Object getService(String serviceName) {
        Object service = null;
        if ("http".equals(serviceName)) {
            if (httpService == null) {
                // The queue is unbounded, so the pool never grows past its two core threads and
                // further requests wait in line.
                ThreadPoolExecutor exec = new ThreadPoolExecutor(2, 6, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
                httpService = new HttpExecutor(context, exec);
            }
            service = httpService;
        } else if ("lives".equals(serviceName)) {
            if (livesService == null) {
                livesService = new LiveDataService(context);
            }
            service = livesService;
        } else {
            // "offline" is not supported and is reported like any other unknown service
            SLog.e("ServiceManager", "unknown service \"" + serviceName + "\"");
        }
        return service;
    }

    public static LiveLoader getLivesService() {
        return (LiveLoader) getInstance().getService("lives");
    }

}
