package com.dynatrace.android.agent.view;

/**
 * A view context kept by a ViewContextStorage.
 */
public interface ViewContext {
}
