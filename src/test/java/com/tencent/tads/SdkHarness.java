package com.tencent.tads;

import adserver.StandInAdServer;

import com.tencent.ads.common.utils.ThreadUtils;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.strategy.AdStrategyManager;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.TaskExecutor;
import com.tencent.ads.utility.Utils;
import com.tencent.tads.main.AdManager;
import com.tencent.tads.main.AdPatchManager;
import com.tencent.tads.main.SLog;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.service.TadStoreManager;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tencent.tads.manager.TadEventManager;
import com.tencent.tads.report.ReportHandler;
import com.tencent.tads.utility.TadUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Starts the SDK as a host app does, against the stand-in ad server, and restarts it. */
public final class SdkHarness {
	public static final StandInAdServer SERVER = startServer();

	/**
	 * Wraps the checked exception, since a static field initializer can't throw one.
	 */
	private static StandInAdServer startServer() {
		try {
			return new StandInAdServer();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the SDK on a device (2 GB) on wifi. */
	/**
	 * Starts the SDK on a device on wifi and lets its start (the ad service's first refresh) end;
	 * the stand-in then forgets what it got, so that a test reads only what its own calls send.
	 */
	public static boolean start(String chid) throws Exception {
		useNetwork(ConnectivityManager.TYPE_WIFI);
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2048L << 20 = 2,147,483,648 bytes (2 GB). The L keeps the shift in long; as an int, 2048
		// << 20 would overflow to Integer.MIN_VALUE.
		memory.totalMem = 2048L << 20;
		Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setMemoryInfo(memory);
		boolean started = AdManager.getInstance().start(RuntimeEnvironment.getApplication(), chid);
		// Settle before clearing, so requests from start's own refresh never count toward a test's
		// assertions.
		settle();
		SERVER.requests.clear();
		return started;
	}

	public static void useNetwork(int type) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Arguments: detailed state, network type, subtype 0, available, state.
		Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Forgets the process's state as a new run would; what was saved to disk stays. */
	public static void restart() throws Exception {
		// Stop the service and let its tasks end before forgetting its statics, so no running task
		// writes into fields after they are reset.
		TadEventManager.stopService(true);
		settle();
		forget(TadEventManager.class);
		SERVER.requests.clear();
		SERVER.refusing = null;
		SERVER.refusingStatus = 503;
		SERVER.delayMs = 0;
		TadUtil.CONTEXT = null;
		AdSetting.initAdSetting("");
		AdSetting.CLIENT_DOMAIN = "";
		// Initializes AdConfig's statics if that hasn't happened yet. It never reruns them for an
		// already initialized class.
		Class.forName(AdConfig.class.getName());
		SLog.setLevel(0);
		Utils.CONTEXT = null;
		// Each name must match a static reference field, or getDeclaredField throws
		// NoSuchFieldException and the restart stops halfway.
		clear(AdManager.class, "mAdManager", "sSp");
		clear(AdConfig.class, "instance");
		clear(AdStrategyManager.class, "instance");
		clear(AdPatchManager.class, "instance", "dirStr");
		clear(TadStoreManager.class, "instance");
		clear(AppAdConfig.class, "instance");
		// Set to false rather than nulled, so the flag reads as not injected.
		Field injected = AdPatchManager.class.getDeclaredField("isInjected");
		injected.setAccessible(true);
		injected.set(null, false);
	}

	/** Waits until the SDK's background tasks have all ended. */
	public static void awaitTasks() throws Exception {
		Field field = TaskExecutor.class.getDeclaredField("pool");
		field.setAccessible(true);
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(TaskExecutor.getInstance());
		// Ends only after five 20 ms polls in a row find no active thread, so at least 100 ms. Any
		// busy poll resets the count. getActiveCount doesn't count queued tasks; the quiet polls
		// give them time to start. There is no timeout, so a task that never ends hangs the test.
		for (int quiet = 0; quiet < 5; quiet = pool.getActiveCount() == 0 ? quiet + 1 : 0) {
			Thread.sleep(20);
		}
	}

	/** Lets the SDK's tasks, main-thread callbacks and reports run until all are done. */
	public static void settle() throws Exception {
		// A callback on one looper can post a task or another callback. Four rounds of draining
		// the pool and then the three loopers let such chains run out.
		for (int round = 0; round < 4; round++) {
			awaitTasks();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Shadows.shadowOf(ReportHandler.getInstance().getLooper()).idle();
			Shadows.shadowOf(ThreadUtils.getWorkerLooper()).idle();
		}
		// Catches tasks posted by the last round's loopers.
		awaitTasks();
	}

	/** The dp3 event codes of every batch the stand-in got, in order. */
	public static List<String> reportedCodes() throws Exception {
		List<String> codes = new ArrayList<String>();
		for (StandInAdServer.Request batch : SERVER.received("/qqnews/")) {
			JSONArray fills = new JSONObject(batch.body).optJSONArray("adfill");
			if (fills != null) {
				// Only the first adfill entry is read. Its codes are comma-separated, so "997,998"
				// adds two entries. A batch without adfill adds none.
				codes.addAll(Arrays.asList(fills.getJSONObject(0).getString("code").split(",")));
			}
		}
		return codes;
	}

	/** Empties the class's static maps and lists and nulls its other changeable static fields. */
	private static void forget(Class<?> type) throws Exception {
		// Every declared field is read with a null receiver, so the class may have only static
		// fields; an instance field would throw NullPointerException. Final maps and lists are
		// emptied in place, and primitives keep their values.
		for (Field field : type.getDeclaredFields()) {
			field.setAccessible(true);
			Object value = field.get(null);
			if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else if (value instanceof Collection) {
				((Collection<?>) value).clear();
			} else if (!Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()) {
				field.set(null, null);
			}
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
