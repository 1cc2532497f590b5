package com.tencent.tads.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.tencent.tads.cache.SplashAdCache;
import com.tencent.tads.data.ChannelAdItem;
import com.tencent.tads.data.ChannelAdLoader;
import com.tencent.tads.data.ExitAdLoader;
import com.tencent.tads.data.StandbyAdLoader;
import com.tencent.tads.data.TadCacheSplash;
import com.tencent.tads.data.TadEmptyItem;
import com.tencent.tads.data.TadItem;
import com.tencent.tads.data.TadLoader;
import com.tencent.tads.data.TadOrder;
import com.tencent.tads.lview.ExitLview;
import com.tencent.tads.lview.LviewRequest;
import com.tencent.tads.lview.SplashLview;
import com.tencent.tads.lview.StandbyLview;
import com.tencent.tads.main.ITadOrder;
import com.tencent.tads.main.ITadWrapper;
import com.tencent.tads.main.SLog;
import com.tencent.tads.report.ReportSender;
import com.tencent.tads.service.AdConfig;
import com.tencent.tads.utility.TadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ad service: it starts and stops the reports, refreshes the config and the ads (splash
 * precache, channel feeds, standby) every channel ad interval, and holds what came back for the
 * host's later calls.
 */
public class TadEventManager {
	private static final String TAG = "TadEventManager";
	/**
	 * Runs the periodic refresh and the delayed requests on the main thread.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Returned by getCurrentLoader before any channel is refreshed, so callers never get null
	 * there.
	 */
	private static final ChannelAdLoader NO_LOADER = new ChannelAdLoader("");

	/**
	 * Keyed by channel. A later loader for the same channel replaces the earlier one, and every
	 * refresh asks for all these channels again.
	 */
	private static final HashMap<String, ChannelAdLoader> loaders = new HashMap<String, ChannelAdLoader>();
	private static final HashMap<String, ChannelAdItem> channelItems = new HashMap<String, ChannelAdItem>();
	private static final HashMap<String, Long> channelTimes = new HashMap<String, Long>();
	private static final HashSet<String> shownFocus = new HashSet<String>();
	/**
	 * The orders of every channel answer, by oid. fill builds each slot's orders from these.
	 */
	private static final HashMap<String, TadOrder> channelOrders = new HashMap<String, TadOrder>();
	/**
	 * Null until first needed, when findCachedOrder loads it from the splash cache. reset and
	 * updateSplashAds set it to a map, which stops that load.
	 */
	private static HashMap<String, TadOrder> splashOrders;
	private static ChannelAdLoader currentLoader;
	private static ExitAdLoader exitLoader;
	private static StandbyAdLoader standbyLoader;
	private static boolean running;

	private static final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			refreshAds();
		}
	};

	public static synchronized void startService(boolean restart) {
		// Set before the first refresh runs, so that refresh posts the next one.
		running = true;
		ReportSender.sendInit();
		AdConfig.getInstance().refresh(false);
		scheduleRefresh(0L);
	}

	public static synchronized void stopService(boolean release) {
		// With running false, a refresh that runs later posts no next one; the pending one is
		// removed below.
		running = false;
		handler.removeCallbacks(refresh);
		ReportSender.sendStop();
	}

	/** The ads are refreshed after the delay, and then every channel ad interval while running. */
	public static void scheduleRefresh(long delayMs) {
		// Removed first, so at most one refresh is queued; calling this again only moves it.
		handler.removeCallbacks(refresh);
		handler.postDelayed(refresh, delayMs);
	}

	private static synchronized void refreshAds() {
		SLog.d(TAG, "refresh ads");
		new SplashLview(TadUtil.getUUID(), 2).sendRequest();
		// A copy, so the requests go over the channels known at this moment.
		requestChannelUpdate(new ArrayList<String>(loaders.keySet()));
		if (AdConfig.getInstance().isStandbyEnabled()) {
			new StandbyLview(TadUtil.getUUID()).sendRequest();
		}
		if (running) {
			// The interval is in seconds; for example, 60 posts the next refresh 60000 ms later.
			handler.postDelayed(refresh, AdConfig.getInstance().getChannelAdInterval() * 1000L);
		}
	}

	/** The ads that came before an order cut are forgotten. */
	public static synchronized void reset() {
		channelItems.clear();
		channelTimes.clear();
		channelOrders.clear();
		// An empty map, not null, so findCachedOrder does not load the old cache again.
		splashOrders = new HashMap<String, TadOrder>();
		exitLoader = null;
		standbyLoader = null;
		// The loaders stay registered, so the next refresh still asks for their channels.
		for (ChannelAdLoader loader : loaders.values()) {
			loader.clear();
		}
	}

	public static void startStandbyTimer(int waitMs) {
		sendLater(new StandbyLview(TadUtil.getUUID()), waitMs);
	}

	public static void preloadExit(long delayMs) {
		sendLater(new ExitLview(TadUtil.getUUID()), delayMs);
	}

	/**
	 * Sent on the main thread after the delay; stopService does not remove it.
	 */
	private static void sendLater(final LviewRequest request, long delayMs) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				request.sendRequest();
			}
		}, delayMs);
	}

	/** Keeps an exit or standby loader for the host's next ask. */
	public static synchronized void handleLoader(TadLoader loader) {
		// Loaders of other kinds are not kept.
		if (loader instanceof ExitAdLoader) {
			exitLoader = (ExitAdLoader) loader;
		} else if (loader instanceof StandbyAdLoader) {
			standbyLoader = (StandbyAdLoader) loader;
		}
	}

	/** The standby ads of the last standby answer, or null. */
	public static synchronized StandbyAdLoader getStandbyLoader() {
		return standbyLoader;
	}

	/**
	 * The last exit answer; null before one came or after reset.
	 */
	public static synchronized ITadWrapper getExitWrapper() {
		return exitLoader;
	}

	public static synchronized void updateSplashAds(HashMap<String, TadOrder> orders, HashMap<String, TadItem> adMap) {
		// A null map gives an empty one, which also stops the cache load in findCachedOrder.
		splashOrders = orders == null ? new HashMap<String, TadOrder>() : new HashMap<String, TadOrder>(orders);
	}

	/** The current round of the loid's plays, which the splash rotation counts from; kept across runs. */
	public static synchronized int getPlayRound(int loid, String channel) {
		// One count per loid, stored under "round" plus the loid; the channel is not part of the
		// key. A loid never counted reads 0.
		return rounds().getInt("round" + loid, 0);
	}

	/** A splash was shown: the next one is of the next round. */
	public static synchronized void nextPlayRound() {
		// Only loid 0's round moves on; for example, a stored 3 becomes 4. apply updates memory at
		// once, so the next read sees it.
		rounds().edit().putInt("round0", getPlayRound(0, null) + 1).apply();
	}

	private static SharedPreferences rounds() {
		// TadUtil.CONTEXT must be set before any round is read or written.
		return TadUtil.CONTEXT.getSharedPreferences("com.tencent.tads.round", Context.MODE_PRIVATE);
	}

	/** An order of the precached splash. */
	public static synchronized ITadOrder findCachedOrder(String oid) {
		// Loaded once. A missing cache or order map gives an empty map, so the load is not tried
		// again.
		if (splashOrders == null) {
			TadCacheSplash cached = SplashAdCache.load();
			splashOrders = cached == null || cached.getOrderMap() == null ? new HashMap<String, TadOrder>()
					: cached.getOrderMap();
		}
		return splashOrders.get(oid);
	}

	/** An order or empty item that a channel loader or the exit ad holds. */
	public static synchronized ITadOrder findOrderById(String id) {
		if (id == null) {
			return null;
		}
		// Channel loaders are searched first, in no fixed order, then the exit ad by its id.
		for (ChannelAdLoader loader : loaders.values()) {
			ITadOrder order = loader.getChannelAdById(id);
			if (order != null) {
				return order;
			}
		}
		return exitLoader != null && id.equals(exitLoader.getId()) ? exitLoader.getTadOrder() : null;
	}

	public static synchronized TadLoader getCurrentLoader() {
		return currentLoader != null ? currentLoader : NO_LOADER;
	}

	/** A focus ad of the channel was shown: its next fill asks the server for the next ones. */
	public static synchronized void handleLoid(int loid, String channel) {
		// Only focus slots (loid 4) mark the channel; other loids change nothing.
		if (loid == 4) {
			shownFocus.add(channel);
		}
	}

	/** Asks the server for the channels' feeds, whatever is held. */
	public static synchronized void requestChannelUpdate(ArrayList<String> channels) {
		if (channels != null) {
			for (String channel : channels) {
				// One request per channel, sent even when its feed is fresh.
				new ChannelLview(channel).sendRequest();
			}
		}
	}

	/** The loader becomes the current one and is filled with what is held for its channel. */
	public static synchronized void refreshChannel(ChannelAdLoader loader) {
		// Registered so that the periodic refresh asks for this channel too.
		loaders.put(loader.channel, loader);
		currentLoader = loader;
		// Fills from what is held only; no request is made here, even when nothing is held.
		fill(loader);
	}

	/**
	 * With an item, the channel's feed is held and its loader filled; without one, the server is
	 * asked when nothing fresh is held (older than the channel ad interval, or its focus shown).
	 */
	public static synchronized void refreshChannel(ChannelAdLoader loader, ChannelAdItem item) {
		loaders.put(loader.channel, loader);
		if (item != null) {
			ChannelAdItem held = channelItems.get(loader.channel);
			if (held == null) {
				channelItems.put(loader.channel, item);
			} else {
				// A later answer is merged into the held item rather than replacing it.
				held.merge(item);
			}
			// This time starts the freshness check below. The focus mark is cleared because new
			// ads came.
			channelTimes.put(loader.channel, System.currentTimeMillis());
			shownFocus.remove(loader.channel);
			fill(loader);
			return;
		}
		Long heldAt = channelTimes.get(loader.channel);
		long maxAge = AdConfig.getInstance().getChannelAdInterval() * 1000L;
		// For example, with an interval of 60 s, a feed held at time t is asked for again from t +
		// 60000 ms. A channel never answered is always asked for.
		if (heldAt == null || System.currentTimeMillis() - heldAt >= maxAge || shownFocus.contains(loader.channel)) {
			new ChannelLview(loader.channel).sendRequest();
		}
	}

	private static void fill(ChannelAdLoader loader) {
		// Cleared first, so a refill does not add to the old orders.
		loader.clear();
		ChannelAdItem item = channelItems.get(loader.channel);
		if (item != null) {
			// Focus orders go in before the stream ones.
			fill(loader, item.getFocusAd(), 4);
			fill(loader, item.getStreamAd(), 1);
		}
	}

	/** The item's orders, copied with their place in the feed; an oid not held gives an empty item. */
	private static void fill(ChannelAdLoader loader, TadItem item, int loid) {
		if (item == null) {
			return;
		}
		String[] oids = item.getOrderArray();
		// Read with the same index as oids, so it must be at least as long.
		int[] seqs = item.getSeqArray();
		for (int i = 0; i < oids.length; i++) {
			TadOrder held = channelOrders.get(oids[i]);
			if (held != null) {
				TadOrder order = new TadOrder(held);
				order.loid = loid;
				order.seq = seqs[i];
				// The place in the slot, counted from 1; for example, the third oid gets index 3.
				order.index = i + 1;
				order.channel = loader.channel;
				order.loadId = loader.loadId;
				order.reqId = item.getReqId();
				order.loc = item.getLoc();
				order.serverData = item.getServerData(i);
				loader.addOrder(order);
			} else {
				// An oid whose order has not come becomes an empty item, so its place is still
				// reported.
				TadEmptyItem empty = new TadEmptyItem();
				empty.oid = oids[i];
				empty.loid = loid;
				empty.seq = seqs[i];
				empty.index = i + 1;
				empty.position = seqs[i];
				empty.channel = loader.channel;
				empty.loadId = loader.loadId;
				empty.requestId = item.getReqId();
				empty.loc = item.getLoc();
				empty.serverData = item.getServerData(i);
				loader.addEmpty(empty);
			}
		}
	}

	/** The feed request of a channel: its focus (loid 4) and stream (loid 1) slots. */
	private static class ChannelLview extends LviewRequest {

		ChannelLview(String channel) {
			super(TadUtil.getUUID(), channel, 1);
		}

		@Override
		protected TadItem findAd() {
			return null;
		}

		@Override
		public JSONArray buildSlots() {
			try {
				return new JSONArray().put(new JSONObject().put("loid", "4").put("channel", channel))
						.put(new JSONObject().put("loid", "1").put("channel", channel));
			} catch (Exception e) {
				// A JSON failure gives null slots.
				return null;
			}
		}

		@Override
		public void dispatchResponse() {
			// Takes the same lock as the static synchronized methods, so the maps do not change
			// under their calls.
			synchronized (TadEventManager.class) {
				if (orderMap != null) {
					// The orders are stored before the refresh, so fill can find them.
					channelOrders.putAll(orderMap);
				}
				ChannelAdItem item = channelMap.get(channel);
				ChannelAdLoader loader = loaders.get(channel);
				if (item != null) {
					// A channel with no registered loader gets a new one, which refreshChannel
					// then registers. An answer without this channel's item changes no loader.
					refreshChannel(loader != null ? loader : new ChannelAdLoader(channel), item);
				}
			}
		}
	}
}
