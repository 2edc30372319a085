/*
 * Read-only boolean switches for the web request sensors, one per HTTP client kind.
 */
package com.dynatrace.tools.android.api;

public interface WebRequestSensors {

    boolean isHttpUrlConnection();

    boolean isOkHttp();

    boolean isHttpClient();
}
