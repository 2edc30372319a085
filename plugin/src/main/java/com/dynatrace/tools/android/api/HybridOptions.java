/*
 * Read-only view of hybrid WebView settings: switch, domain lists, cookie flag.
 */
package com.dynatrace.tools.android.api;

import java.util.List;

public interface HybridOptions {

    boolean isEnabled();

    List<String> getDomains();

    List<String> getHttpsDomains();

    boolean isFileDomainCookies();
}
