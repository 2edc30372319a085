/*
 * Read-only view of the web request settings: an on/off flag, a list of URL patterns whose
 * requests are left uninstrumented, and the sensor settings held in a WebRequestSensors object.
 */
package com.dynatrace.tools.android.api;

import java.util.List;

@SuppressWarnings("unused")
public interface WebRequestOptions {

    /**
     * Get the enable web request flag.
     *
     * @return true to enable web request.
     */
    boolean isEnabled();

    /**
     * Get list of filter on the URL for which web request are not instrumented. All the elements
     * in this list are treated as Regular expression for matching while instrumenting
     * the url.
     *
     * @return list of url filters
     */
    List<String> getUrlFilters();

    /**
     * Get the web request options
     *
     * @return the web request sensor settings
     */
    WebRequestSensors getSensors();
}
