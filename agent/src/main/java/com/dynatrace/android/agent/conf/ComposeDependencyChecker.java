package com.dynatrace.android.agent.conf;

/**
 * Tells whether the app uses Jetpack Compose; the instrumentation makes it return true when it
 * found Compose in the app.
 */
public final class ComposeDependencyChecker {

	private ComposeDependencyChecker() {
	}

	public static boolean hasComposeDependency() {
		return false;
	}
}
