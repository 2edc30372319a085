/*
 * Read-only view of thirteen sensor flags for user action monitoring. The dsl UserActionSensors
 * class backs them with a single boolean array, and all thirteen are true by default.
 */
package com.dynatrace.tools.android.api;

public interface UserActionSensors {

    boolean isClick();

    boolean isItemClick();

    boolean isItemSelect();

    boolean isMenuClick();

    boolean isPageChange();

    boolean isRefresh();

    boolean isOptionSelect();

    boolean isComposeClickable();

    boolean isComposeSwipeable();

    boolean isComposeSemantics();

    boolean isComposeSlider();

    boolean isComposePullRefresh();

    boolean isComposePager();
}
