package com.tencent.tads.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The precached splash: for each day (the splash item's channel) its rotation, and the orders by
 * oid.
 */
public class TadCacheSplash implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by day. Each item's order array lists the oids of that day's rotation, and orderMap
	 * maps each oid to its order.
	 */
	private HashMap<String, TadItem> splashAdMap = new HashMap<String, TadItem>();
	private HashMap<String, TadOrder> orderMap = new HashMap<String, TadOrder>();

	public void setSplashAdMap(HashMap<String, TadItem> splashAdMap) {
		this.splashAdMap = splashAdMap;
	}

	public void setOrderMap(HashMap<String, TadOrder> orderMap) {
		this.orderMap = orderMap;
	}

	public HashMap<String, TadOrder> getOrderMap() {
		return orderMap;
	}

	/** The oids of the day's rotation, or null when none is cached for the day. */
	public ArrayList<String> getCachedOrder(String date) {
		// A null map is allowed: every day then answers null.
		TadItem item = splashAdMap == null ? null : splashAdMap.get(date);
		// The list is new on each call, so a caller may change it without touching the cached
		// item.
		return item == null ? null : new ArrayList<String>(Arrays.asList(item.getOrderArray()));
	}
}
