package com.tencent.ads.data;

import java.io.Serializable;

/** What an ad's landing page shares: its logo, title, description and url. */
public class AdShareInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String logo;
	private final String title;
	private final String desc;
	private final String url;

	public AdShareInfo(String logo, String title, String desc, String url) {
		this.logo = logo;
		this.title = title;
		this.desc = desc;
		this.url = url;
	}
}
