package com.tencent.tads;

import adserver.StandInAdServer;

import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.service.TadStoreManager;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;

/** Starts the SDK as a host app does, against the stand-in ad server, and restarts it. */
public final class SdkHarness {
	public static final StandInAdServer SERVER = startServer();

	private static StandInAdServer startServer() {
		try {
			return new StandInAdServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean start(String chid) {
		return AdManager.getInstance().start(RuntimeEnvironment.getApplication(), chid);
	}

	/** Forgets the process's state as a new run would; what was saved to disk stays. */
	public static void restart() throws Exception {
		awaitTasks();
		AdSetting.initAdSetting("");
		AdSetting.CLIENT_DOMAIN = "";
		Class.forName(AdConfig.class.getName());
		SLog.setLevel(0);
		Utils.CONTEXT = null;
		clear(AdManager.class, "mAdManager", "sSp");
		clear(AdConfig.class, "instance");
		clear(AdStrategyManager.class, "instance");
		clear(AdPatchManager.class, "sdkUpdate", "dirStr");
		clear(TadStoreManager.class, "instance");
		Field injected = AdPatchManager.class.getDeclaredField("isInjected");
		injected.setAccessible(true);
		injected.set(null, false);
	}

	/** Waits until the SDK's background tasks have all ended. */
	public static void awaitTasks() throws Exception {
		Field field = TaskExecutor.class.getDeclaredField("pool");
		field.setAccessible(true);
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(TaskExecutor.getInstance());
		for (int quiet = 0; quiet < 5; quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0) {
			Thread.sleep(20);
		}
	}

	private static void clear(Class<?> type, String... names) throws Exception {
		for (String name : names) {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
