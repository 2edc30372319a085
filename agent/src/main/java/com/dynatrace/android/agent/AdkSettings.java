package com.dynatrace.android.agent;

import android.content.Context;
import android.location.Location;

import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.PrivacyRules;
import com.dynatrace.android.agent.conf.ServerConfiguration;

/**
 * The agent's settings while it runs: the app context, the configuration it was started with, the
 * latest server configuration and the server id the server assigned.
 */
public final class AdkSettings {

	private static final AdkSettings theInstance = new AdkSettings();

	public static String appIdEncoded;

	public volatile int serverId = 1;
	/** last location set with Dynatrace.setGpsLocation, sent with each beacon */
	volatile Location location;
	/** the user's privacy choices, handed to every new session */
	public volatile PrivacyRules privacyRules;
	private volatile Context context;
	private volatile Configuration configuration;
	private volatile ServerConfiguration serverConfiguration = ServerConfiguration.DEFAULT;

	private AdkSettings() {
	}

	public static AdkSettings getInstance() {
		return theInstance;
	}

	public Context getContext() {
		return context;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	void start(Context context, Configuration configuration) {
		this.context = context;
		this.configuration = configuration;
		appIdEncoded = configuration.appIdEncoded;
		Global.DEBUG = configuration.debugLogLevel;
	}

	void setServerConfiguration(ServerConfiguration serverConfiguration) {
		this.serverConfiguration = serverConfiguration;
		this.serverId = serverConfiguration.getServerId();
	}
}
