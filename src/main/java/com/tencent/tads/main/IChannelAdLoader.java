package com.tencent.tads.main;

/**
 * The ads of one channel feed, as AdManager.getChannelAdLoader hands them on.
 */
public interface IChannelAdLoader {
	String getChannel();

	void doChannelPv();

	ITadOrder getStreamAd(int seq, String boxType);

	ITadOrder getFocusAd(int seq, int pos, String boxType);

	/**
	 * id is what ITadOrder.getId gives, which is the oid for orders and empty items.
	 */
	ITadOrder getChannelAdById(String id);

	void checkEmpty(android.view.View v, int index);
}
