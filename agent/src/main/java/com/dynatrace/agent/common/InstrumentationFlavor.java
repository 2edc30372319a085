package com.dynatrace.agent.common;

/**
 * The kind of app the agent was instrumented into; ConfigurationPreset returns it.
 */
public enum InstrumentationFlavor {
	PLAIN,
	FLUTTER,
	REACT_NATIVE,
	XAMARIN
}
