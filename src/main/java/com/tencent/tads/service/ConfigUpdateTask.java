package com.tencent.tads.service;

import com.tencent.ads.service.ErrorReporter;
import com.tencent.ads.utility.AdNetUtils;
import com.tencent.ads.utility.XmlUtils;

import java.io.InputStream;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Fetches the config XML when the config is stale and applies it: the server answers version -1
 * when the version sent is still current. Then the served patch is checked, and the MMA config
 * refreshed for an app that uses MMA.
 */
public class ConfigUpdateTask implements Runnable {
	private final AdConfig config;
	private final boolean updateMma;
	private final String networkInfo;
	private final boolean isStale;
	private final boolean useMma;

	public ConfigUpdateTask(AdConfig config, boolean updateMma, String networkInfo, boolean isStale,
			boolean useMma) {
		this.config = config;
		this.updateMma = updateMma;
		this.networkInfo = networkInfo;
		this.isStale = isStale;
		this.useMma = useMma;
	}

	@Override
	public void run() {
		// A current config skips the fetch, but MMA may still be refreshed below.
		if (isStale) {
			InputStream in = null;
			try {
				// The current version is sent, so the server can answer -1 when nothing changed.
				String url = config.configUrlValue + "&version=" + URLEncoder.encode(config.getVersion(), "UTF-8")
						+ "&network=" + networkInfo;
				config.setErrorInfo(url);
				in = AdNetUtils.openStream(url);
				if (in != null) {
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
					String version = XmlUtils.getText(doc, "/root/version");
					config.setVersion(version);
					// Only a new config carries the patch and the settings; -1 leaves them as they
					// are.
					if (!"-1".equals(version)) {
						config.setPatchId(XmlUtils.getText(doc, "/root/patch/id"));
						config.setPatchMd5(XmlUtils.getText(doc, "/root/patch/md5"));
						config.updateFromXml(doc);
						// Checked after the patch fields are set and the XML is applied.
						config.checkPatch();
					}
				}
			} catch (Exception e) {
				// Any network or parse failure is reported, and the MMA step still runs.
				ErrorReporter.reportException(e, "update AdConfig");
			} finally {
				// Closed whether or not the parse succeeded.
				AdNetUtils.close(in);
			}
		}
		if (useMma) {
			// A stale config forces the MMA refresh as well.
			config.updateMma(updateMma || isStale);
		}
	}
}
