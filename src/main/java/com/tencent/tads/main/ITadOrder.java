package com.tencent.tads.main;

/**
 * An ad slot's order as the host sees it: a served order, or an empty item for a slot whose order
 * isn't held.
 */
public interface ITadOrder {
	String getId();

	/**
	 * This is true for a TadEmptyItem and false for a TadOrder.
	 */
	boolean isEmpty();

	/** Whether the user's own item stands in the slot rather than an ad. */
	boolean isUserItem();

	String getOid();

	String getTitle();

	String getResourceUrl0();

	int getSeq();

	int getSchemeType();

	String getSchemeData();

	void setBoxType(String boxType);
}
