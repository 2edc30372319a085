package com.dynatrace.android.instrumentation.control;

import java.util.Properties;

/**
 * The configuration properties of the tools, e.g. those of the mobile agent property file.
 */
public class ControllerEnv {

    private Properties properties = new Properties();

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
