/*
 * Declares a single accessor that returns a long tag identifier.
 */
package com.dynatrace.android.lifecycle;

public interface Action {
    long getTagId();
}
