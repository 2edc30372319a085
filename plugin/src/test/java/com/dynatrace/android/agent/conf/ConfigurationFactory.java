package com.dynatrace.android.agent.conf;

/** Test fixture with the name and shape of the agent class whose getter the plugin rewrites. */
public class ConfigurationFactory {

    public static boolean isUserInteractionEnabled() {
        boolean enabled;
        try {
            enabled = Boolean.getBoolean("userInteraction");
        } catch (SecurityException e) {
            enabled = false;
        }
        return enabled;
    }
}
