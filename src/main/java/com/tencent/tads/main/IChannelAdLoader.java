package com.tencent.tads.main;

/**
 * The ads of one channel feed, as AdManager.getChannelAdLoader hands them on.
 */
public interface IChannelAdLoader {
	String getChannel();

	void doChannelPv();
}
