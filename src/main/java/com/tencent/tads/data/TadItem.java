package com.tencent.tads.data;

import android.text.TextUtils;

import com.tencent.tads.utility.TadUtil;

import java.io.Serializable;

/**
 * One slot position of a channel as the server answered it: its rotation of oids, their seqs and
 * server data, each a comma-separated list in the same order.
 */
public class TadItem implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String SEPARATOR = ",";

	/**
	 * orders, seqs and serverData match by index. serverData may be shorter than orders, but seqs
	 * never is.
	 */
	private final String[] orders;
	private final int[] seqs;
	private final String[] serverData;
	private String loc;
	private String reqId;

	public TadItem(String rot, String seq, String serverData) {
		this.orders = split(rot);
		this.serverData = split(serverData);
		String[] seqTexts = split(seq);
		// one seq an order at least; a missing seq is the order's place, from 1
		this.seqs = new int[Math.max(seqTexts.length, orders.length)];
		for (int i = 0; i < seqs.length; i++) {
			// For example, rot "a,b,c" with seq "5,x" gives seqs [5,2,3]: "x" isn't numeric and
			// the third is missing.
			seqs[i] = i < seqTexts.length && TadUtil.isNumeric(seqTexts[i]) ? Integer.parseInt(seqTexts[i]) : i + 1;
		}
	}

	private static String[] split(String list) {
		// The limit -1 keeps trailing empty fields, so "a,," gives three entries and stays aligned
		// with the other lists. Null or empty gives none.
		return TextUtils.isEmpty(list) ? new String[0] : list.split(SEPARATOR, -1);
	}

	public String[] getOrderArray() {
		// This is the array itself, not a copy.
		return orders;
	}

	public int[] getSeqArray() {
		return seqs;
	}

	/** The server data of the order at index i, or "" when the server sent none for it. */
	public String getServerData(int i) {
		return i >= 0 && i < serverData.length ? serverData[i] : "";
	}

	public String getLoc() {
		return loc;
	}

	public void setLoc(String loc) {
		this.loc = loc;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	@Override
	public String toString() {
		return TextUtils.join(SEPARATOR, orders);
	}
}
