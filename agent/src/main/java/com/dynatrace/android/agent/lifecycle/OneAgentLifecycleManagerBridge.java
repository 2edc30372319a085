package com.dynatrace.android.agent.lifecycle;

/**
 * Lifecycle modules implement this to hook into app start and agent shutdown.
 */
public interface OneAgentLifecycleManagerBridge {

    /**
     * The method is called for lifecycle modules to perform some operation at startup of the application.
     */
    void onAppStart();

    /**
     * The method is called for lifecycle modules to perform some operation on agent shutdown.
     */
    void onAgentShutdown();

}
