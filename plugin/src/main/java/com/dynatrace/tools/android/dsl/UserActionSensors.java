/*
 * Stores thirteen user action sensor flags in one boolean array indexed by private constants. Each
 * DSL setter writes one slot and the matching api getter reads the same slot. Every flag starts
 * true. equals, hashCode and toString work on the whole array, so two instances are equal exactly
 * when all thirteen flags match.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Arrays;

/**
 * DSL block userActions.sensors: one flag per user action sensor, all on by default.
 */
public class UserActionSensors implements Serializable, com.dynatrace.tools.android.api.UserActionSensors {

    /**
     * Each constant is a distinct index from 0 to 12. A new sensor needs the next index and a
     * longer array; otherwise its setter and getter would throw ArrayIndexOutOfBoundsException.
     */
    private static final int CLICK = 0, ITEM_CLICK = 1, ITEM_SELECT = 2, MENU_CLICK = 3,
            PAGE_CHANGE = 4, REFRESH = 5, OPTION_SELECT = 6, COMPOSE_CLICKABLE = 7,
            COMPOSE_SWIPEABLE = 8, COMPOSE_SEMANTICS = 9, COMPOSE_SLIDER = 10,
            COMPOSE_PULL_REFRESH = 11, COMPOSE_PAGER = 12;

    /**
     * The length of 13 is the highest index, 12, plus one.
     */
    private final boolean[] flags = new boolean[13];

    public UserActionSensors() {
        // Without this fill every sensor would start off, because Java initialises boolean arrays
        // to false.
        Arrays.fill(flags, true);
    }

    public void click(boolean enabled) { flags[CLICK] = enabled; }

    public void itemClick(boolean enabled) { flags[ITEM_CLICK] = enabled; }

    public void itemSelect(boolean enabled) { flags[ITEM_SELECT] = enabled; }

    public void menuClick(boolean enabled) { flags[MENU_CLICK] = enabled; }

    public void pageChange(boolean enabled) { flags[PAGE_CHANGE] = enabled; }

    public void refresh(boolean enabled) { flags[REFRESH] = enabled; }

    public void optionSelect(boolean enabled) { flags[OPTION_SELECT] = enabled; }

    public void composeClickable(boolean enabled) { flags[COMPOSE_CLICKABLE] = enabled; }

    public void composeSwipeable(boolean enabled) { flags[COMPOSE_SWIPEABLE] = enabled; }

    public void composeSemantics(boolean enabled) { flags[COMPOSE_SEMANTICS] = enabled; }

    public void composeSlider(boolean enabled) { flags[COMPOSE_SLIDER] = enabled; }

    public void composePullRefresh(boolean enabled) { flags[COMPOSE_PULL_REFRESH] = enabled; }

    public void composePager(boolean enabled) { flags[COMPOSE_PAGER] = enabled; }

    @Override public boolean isClick() { return flags[CLICK]; }

    @Override public boolean isItemClick() { return flags[ITEM_CLICK]; }

    @Override public boolean isItemSelect() { return flags[ITEM_SELECT]; }

    @Override public boolean isMenuClick() { return flags[MENU_CLICK]; }

    @Override public boolean isPageChange() { return flags[PAGE_CHANGE]; }

    @Override public boolean isRefresh() { return flags[REFRESH]; }

    @Override public boolean isOptionSelect() { return flags[OPTION_SELECT]; }

    @Override public boolean isComposeClickable() { return flags[COMPOSE_CLICKABLE]; }

    @Override public boolean isComposeSwipeable() { return flags[COMPOSE_SWIPEABLE]; }

    @Override public boolean isComposeSemantics() { return flags[COMPOSE_SEMANTICS]; }

    @Override public boolean isComposeSlider() { return flags[COMPOSE_SLIDER]; }

    @Override public boolean isComposePullRefresh() { return flags[COMPOSE_PULL_REFRESH]; }

    @Override public boolean isComposePager() { return flags[COMPOSE_PAGER]; }

    @Override
    public int hashCode() {
        // Arrays.hashCode is based on content, which keeps it consistent with the Arrays.equals
        // used by equals.
        return Arrays.hashCode(flags);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so no separate null check is needed.
        return obj instanceof UserActionSensors && Arrays.equals(flags, ((UserActionSensors) obj).flags);
    }

    @Override
    public String toString() {
        // Prints the flags in index order; for example, after click(false) the list starts with
        // "[false, true".
        return "UserActionSensors" + Arrays.toString(flags);
    }
}
