/*
 * Holds one served ad order: its content, tracking data and where it landed in a slot, shown to
 * the host through ITadOrder. getId and getOid both return oid, and isEmpty and isUserItem are
 * always false, which sets it apart from an empty item. The copy constructor first copies every
 * non-static field by reflection and then gives the copy new url lists. Adding or removing urls on
 * a copy therefore leaves the source's lists as they were, while strings and shareInfo stay
 * shared.
 */
package com.tencent.tads.data;

import com.tencent.ads.data.AdShareInfo;
import com.tencent.tads.main.ITadOrder;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * A served order with what the client learned of its slot (channel, loid, seq, load and request
 * ids). Its id is its oid.
 */
public class TadOrder implements ITadOrder, Serializable {

	private static final long serialVersionUID = 1L;

	public String oid;
	public String soid;
	public String cid;
	public String loc;
	public String pingData;
	public String clickData;
	public String beginDate;
	public String endDate;
	public String monitorUrl;
	public String resourceUrl0;
	public String imgUrls;
	public String imgUrls1;
	public String bannerUrl;
	public String resourceUrl1;
	public String url;
	public String text;
	public String title;
	public String subTitle;
	public String navTitle;
	public String abstractStr;
	public String thumbnails;
	public String icon;
	public String dspName;
	public String playVid;
	public String params;
	public String videoVid;
	public String advertiserName;
	public String advertiserLogo;
	public String channel;
	public String loadId;
	public String reqId;
	public String serverData;
	public String coverId;

	public int timelife;
	public int seq;
	public int subType;
	public int fodderWidth;
	public int fodderHeight;
	public int openUrlType;
	public int volume;
	public int videoTimeLife;
	public int h5TimeLife;
	public int bannerTimeLife;
	public int pvLimit;
	public int pvFcs;
	public int pvType;
	public int openSchemeType;
	public int loid;
	public int index;

	public boolean hideLogo;
	public boolean safeInterface;
	public boolean isExposured;
	public boolean isPv;

	public ArrayList<String> mmaExpApiList;
	public ArrayList<String> mmaExpSdkList;
	public ArrayList<String> mmaClkApiList;
	public ArrayList<String> mmaClkSdkList;

	public AdShareInfo shareInfo;

	private String boxType;

	public TadOrder() {
	}

	/** A copy of every field; its url lists are its own. */
	public TadOrder(TadOrder other) {
		// getDeclaredFields also returns the private boxType, and any field added to this class
		// later is copied here without further changes.
		try {
			for (Field field : TadOrder.class.getDeclaredFields()) {
				// serialVersionUID is static final, and a set on it would throw, so static fields
				// are skipped.
				if (!Modifier.isStatic(field.getModifiers())) {
					// This copies references only, so after the loop the copy's four url lists are
					// still the source's own objects.
					field.set(this, field.get(other));
				}
			}
		} catch (IllegalAccessException e) {
			// The caller is this class itself, so the checked exception is wrapped and the
			// constructor need not declare it.
			throw new IllegalStateException(e);
		}
		// These replace the shared lists from the loop with new ones holding the same urls.
		mmaExpApiList = copy(other.mmaExpApiList);
		mmaExpSdkList = copy(other.mmaExpSdkList);
		mmaClkApiList = copy(other.mmaClkApiList);
		mmaClkSdkList = copy(other.mmaClkSdkList);
	}

	private static ArrayList<String> copy(ArrayList<String> list) {
		// A null list stays null, so an order with no url list gives a copy with none.
		return list == null ? null : new ArrayList<String>(list);
	}

	@Override
	public String getId() {
		return oid;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	/** An order is always an ad. */
	@Override
	public boolean isUserItem() {
		return false;
	}

	@Override
	public String getOid() {
		return oid;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getResourceUrl0() {
		return resourceUrl0;
	}

	@Override
	public int getSeq() {
		return seq;
	}

	@Override
	public int getSchemeType() {
		// Under this interface the scheme type is openSchemeType, and getSchemeData returns the
		// vid that goes with it.
		return openSchemeType;
	}

	/** The vid that the order's click opens, for the scheme types 1 and 2. */
	@Override
	public String getSchemeData() {
		return videoVid;
	}

	@Override
	public void setBoxType(String boxType) {
		this.boxType = boxType;
	}

	public String getBoxType() {
		return boxType;
	}

	@Override
	public String toString() {
		return "TadOrder[oid=" + oid + ",loid=" + loid + ",channel=" + channel + ",seq=" + seq + ",title=" + title
				+ "]";
	}
}
