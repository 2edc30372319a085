package com.dynatrace.android.app;

import com.dynatrace.android.callback.Callback;

/**
 * The application class the instrumentation puts into the manifest of an app that names no
 * application class of its own; it starts the agent.
 */
public class Application extends android.app.Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Callback.onCreate(this);
	}
}
