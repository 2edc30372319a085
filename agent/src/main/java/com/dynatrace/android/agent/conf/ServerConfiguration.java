/*
 * Turns the beacon server's JSON answer into fixed values: fromJson parses the text, and DEFAULT
 * is the parse of an empty object. Each key is read with an opt getter, so a value that can't be
 * read as the wanted type also falls back to its default. The constructor throws nothing; only
 * text that isn't a JSON object makes fromJson throw. The nested replay object is read the same
 * way by ReplayConfiguration.
 */
package com.dynatrace.android.agent.conf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration the beacon server answers with: whether to capture, the server id, the
 * maximum beacon size, the send interval, self monitoring and the Session Replay section.
 * The answer is a JSON object; missing keys keep the defaults.
 */
public final class ServerConfiguration {

	/**
	 * An empty object gives capture on, server id 1, 150 KB beacons, a 120 second send interval,
	 * self monitoring off and replay capture off.
	 */
	public static final ServerConfiguration DEFAULT = new ServerConfiguration(new JSONObject());

	private final boolean capture;
	private final int serverId;
	private final int maxBeaconSizeKb;
	private final int sendIntervalSec;
	private final boolean selfmonitoring;
	private final ReplayConfiguration replayConfiguration;

	private ServerConfiguration(JSONObject json) {
		capture = json.optBoolean("capture", true);
		serverId = json.optInt("serverId", 1);
		maxBeaconSizeKb = json.optInt("maxBeaconSizeKb", 150);
		sendIntervalSec = json.optInt("sendIntervalSec", 120);
		selfmonitoring = json.optBoolean("selfMonitoring", false);
		// A missing or non-object replay value becomes an empty object, so replayConfiguration is
		// never null and then holds only replay defaults.
		final JSONObject replay = json.optJSONObject("replay");
		replayConfiguration = new ReplayConfiguration(replay == null ? new JSONObject() : replay);
	}

	public static ServerConfiguration fromJson(String json) throws JSONException {
		return new ServerConfiguration(new JSONObject(json));
	}

	public boolean isCapture() {
		return capture;
	}

	public int getServerId() {
		return serverId;
	}

	public int getMaxBeaconSizeKb() {
		return maxBeaconSizeKb;
	}

	public int getSendIntervalSec() {
		return sendIntervalSec;
	}

	public boolean isSelfmonitoring() {
		return selfmonitoring;
	}

	public ReplayConfiguration getReplayConfiguration() {
		return replayConfiguration;
	}

	@Override
	public String toString() {
		return "ServerConfiguration{capture=" + capture + ", serverId=" + serverId + ", maxBeaconSizeKb="
				+ maxBeaconSizeKb + ", sendIntervalSec=" + sendIntervalSec + ", selfmonitoring=" + selfmonitoring
				+ ", replay=" + replayConfiguration + '}';
	}

	/**
	 * The Session Replay part of the server configuration.
	 */
	public static final class ReplayConfiguration {

		private final boolean captureOn;
		private final int retentionTimeInMinutes;
		private final int protocolVersion;
		private final int selfMonitoring;
		private final boolean pixelCopyEnabled;
		private final boolean colorMaskingEnabled;
		private final boolean composeEnabled;

		ReplayConfiguration(JSONObject json) {
			captureOn = json.optBoolean("capture", false);
			retentionTimeInMinutes = json.optInt("retentionTimeInMinutes", 10080);
			protocolVersion = json.optInt("protocolVersion", 1);
			// Unlike the outer boolean read from the same key name, this value is an integer that
			// defaults to 0.
			selfMonitoring = json.optInt("selfMonitoring", 0);
			pixelCopyEnabled = json.optBoolean("pixelCopy", false);
			colorMaskingEnabled = json.optBoolean("colorMasking", false);
			composeEnabled = json.optBoolean("compose", false);
		}

		public boolean isCaptureOn() {
			return captureOn;
		}

		public int getRetentionTimeInMinutes() {
			return retentionTimeInMinutes;
		}

		public int getProtocolVersion() {
			return protocolVersion;
		}

		public int getSelfMonitoring() {
			return selfMonitoring;
		}

		public boolean isPixelCopyEnabled() {
			return pixelCopyEnabled;
		}

		public boolean isColorMaskingEnabled() {
			return colorMaskingEnabled;
		}

		public boolean isComposeEnabled() {
			return composeEnabled;
		}

		@Override
		public String toString() {
			// The text leaves out the pixel copy, color masking and compose switches.
			return "{capture=" + captureOn + ", retention=" + retentionTimeInMinutes + ", protocol="
					+ protocolVersion + ", selfMonitoring=" + selfMonitoring + '}';
		}
	}
}
