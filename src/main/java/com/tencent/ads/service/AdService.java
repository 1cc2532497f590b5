package com.tencent.ads.service;

import com.tencent.tads.report.ReportSender;

/** The SDK's services as a host's video page leaves: what they hold is sent now. */
public class AdService {
	private static AdService instance;

	public static synchronized AdService getInstance() {
		if (instance == null) {
			instance = new AdService();
		}
		return instance;
	}

	/**
	 * Whatever ReportSender still holds is sent at once.
	 */
	public void cleanUp() {
		ReportSender.sendFlush();
	}
}
