package com.dynatrace.tools.android.api;

/**
 * One exclusion filter; each part is a regular expression.
 */
public interface ExcludeFilterOptions {

    String getClassName();

    String getMethodName();

    String getMethodDescription();
}
