package com.tencent.ads.mma.api;

import android.content.Context;
import android.net.Uri;

import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Keeps the MMA monitoring config that the config server serves, and fills a monitoring url of
 * one of its companies: __OS__ becomes 0 (Android) and __TS__ the time in ms.
 */
public class MmaManager {
	private static MmaManager instance;
	private final ArrayList<String> domains = new ArrayList<String>();

	/**
	 * A lazy singleton, created on the first call.
	 */
	public static synchronized MmaManager getInstance() {
		if (instance == null) {
			instance = new MmaManager();
		}
		return instance;
	}

	/**
	 * This only saves the text. The companies change only when setup runs again.
	 */
	public void updateConfig(Context context, String configUrl) throws IOException {
		String config = AdNetUtils.readStream(AdNetUtils.openStream(configUrl));
		context.getSharedPreferences("com.tencent.ads.mma", Context.MODE_PRIVATE).edit()
				.putString("config", config).apply();
	}

	/** Reads the companies of the saved config; with none saved, no url is filled. */
	public synchronized void setup(Context context, String configUrl) {
		// Clearing first means a missing or unreadable config leaves no companies, and then no url
		// is filled.
		domains.clear();
		String config = context.getSharedPreferences("com.tencent.ads.mma", Context.MODE_PRIVATE).getString("config", null);
		if (config == null) {
			return;
		}
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(config.getBytes("UTF-8")));
			for (Node company : XmlUtils.getNodeList(doc, "/config/company[*]")) {
				String domain = XmlUtils.getNodeText(company, "company/domain");
				if (domain != null) {
					domains.add(domain);
				}
			}
		} catch (Exception e) {
			// A parse that fails partway drops the companies it had read so far.
			domains.clear();
		}
	}

	public synchronized String resolveUrl(String url) {
		String host = Uri.parse(url).getHost();
		for (String domain : domains) {
			// This is a suffix match on the host, so a host under a company's domain matches too.
			// A url with no host never matches.
			if (host != null && host.endsWith(domain)) {
				// Every occurrence of each placeholder is replaced.
				return url.replace("__OS__", "0").replace("__TS__", String.valueOf(System.currentTimeMillis()));
			}
		}
		return url;
	}
}
