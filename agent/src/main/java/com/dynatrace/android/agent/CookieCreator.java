package com.dynatrace.android.agent;

import android.content.Context;
import android.webkit.CookieManager;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.util.Utility;

/**
 * Writes the agent's cookies into the WebView cookie store for the monitored domains: the request
 * tag for a web server agent (dtAdkTag) and the visit data for a JavaScript agent (dtAdk).
 */
public final class CookieCreator {

	private static final String LOGTAG = Global.LOG_PREFIX + CookieCreator.class.getSimpleName();

	private CookieCreator() {
	}

	/**
	 * @param domains domains to set the cookie for; null for the configured monitored domains
	 * @param tag     the request tag; null removes the cookie
	 */
	public static void setADKTagCookieForWsAgent(String[] domains, String tag) {
		setCookie(domains, tag == null ? "dtAdkTag=; Max-Age=0" : "dtAdkTag=" + tag);
	}

	/**
	 * @return the JavaScript agent cookie "dtAdk=visitorId|sessionId|appId", also set for the
	 * monitored domains
	 */
	public static String setADKCookieForJsAgent(Context context, long visitorId, long sessionId, String appIdEncoded) {
		final String cookie = "dtAdk=" + visitorId + "|" + sessionId + "|" + appIdEncoded;
		setCookie(null, cookie);
		return cookie;
	}

	private static void setCookie(String[] domains, String cookie) {
		if (domains == null) {
			final Configuration configuration = AdkSettings.getInstance().getConfiguration();
			domains = configuration == null ? new String[0] : configuration.monitoredDomains;
		}
		try {
			final CookieManager cookieManager = CookieManager.getInstance();
			for (String domain : domains) {
				final String host = domain.startsWith(".") ? domain.substring(1) : domain;
				cookieManager.setCookie("https://" + host, cookie + "; Domain=" + domain);
			}
		} catch (Exception e) {
			if (Global.DEBUG) {
				Utility.zlogD(LOGTAG, "cookie not set", e);
			}
		}
	}
}
