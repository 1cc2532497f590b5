package com.tencent.tads.data;

import com.tencent.tads.main.ITadEmptyItem;

import java.io.Serializable;

/** A slot that the server filled with an oid this client doesn't hold, kept so it is still reported. */
public class TadEmptyItem implements ITadEmptyItem, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These fields are public and set by whoever builds the item. Only oid and seq are read here;
	 * the rest are constant answers.
	 */
	public String oid;
	public String channel;
	public String loadId;
	public String requestId;
	public String serverData;
	public String loc;
	public String coverId;
	public int loid;
	public int seq;
	public int index;
	public int position;
	public boolean isExposured;
	public boolean isPv;

	@Override
	public String getId() {
		return oid;
	}

	@Override
	public boolean isEmpty() {
		// This is always true, and it is what sets an empty item apart from a TadOrder.
		return true;
	}

	@Override
	public boolean isUserItem() {
		return false;
	}

	@Override
	public String getOid() {
		return oid;
	}

	/** An empty slot has no content. */
	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getResourceUrl0() {
		return "";
	}

	@Override
	public int getSeq() {
		return seq;
	}

	@Override
	public int getSchemeType() {
		// There is no scheme for the click, and the scheme data is empty to match.
		return -1;
	}

	@Override
	public String getSchemeData() {
		return "";
	}

	/** An empty slot shows nothing, so it has no box. */
	@Override
	public void setBoxType(String boxType) {
	}

	@Override
	public String toString() {
		return "TadEmptyItem[oid=" + oid + ",loid=" + loid + ",channel=" + channel + ",seq=" + seq + "]";
	}
}
