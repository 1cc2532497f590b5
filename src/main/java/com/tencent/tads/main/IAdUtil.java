package com.tencent.tads.main;

/**
 * The SDK's services for the host app, as AdManager.getAdUtil hands them on.
 */
public interface IAdUtil {
	void addReportItem(int loid, int error);

	void startTadManager();
}
