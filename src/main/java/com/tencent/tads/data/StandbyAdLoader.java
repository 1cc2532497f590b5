package com.tencent.tads.data;

import com.tencent.tads.main.ITadOrder;

import java.util.ArrayList;

/** The standby (screensaver) ads of one request, orders and empty items in the server's order. */
public class StandbyAdLoader extends TadLoader {

	private final ArrayList<ITadOrder> records;

	public StandbyAdLoader(ArrayList<ITadOrder> records) {
		this.records = records;
	}
}
