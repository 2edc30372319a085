/*
 * Bundles the option groups, each returned as its own view, with five top-level reporting flags.
 * VerificationUtil reads the autoStart and userActions groups from it to fail the build on an
 * invalid configuration before use.
 */
package com.dynatrace.tools.android.api;

/**
 * Read-only view of one variant configuration, implemented by
 * com.dynatrace.tools.android.dsl.VariantConfiguration.
 */
public interface Configuration {

    boolean isEnabled();

    StartOptions getAutoStart();

    UserActionOptions getUserActions();

    WebRequestOptions getWebRequests();

    LifecycleOptions getLifecycle();

    HybridOptions getHybridWebView();

    ExcludeOptions getExclude();

    DebugOptions getDebug();

    AgentBehaviorOptions getAgentBehavior();

    BehavioralEventsOptions getBehavioralEvents();

    SessionReplayOptions getSessionReplay();

    boolean isCrashReporting();

    boolean isNativeCrashReporting();

    boolean isAnrReporting();

    boolean isUserOptIn();

    boolean isLocationMonitoring();
}
