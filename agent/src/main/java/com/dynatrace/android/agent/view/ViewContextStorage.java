/*
 * Declares storage for a view context that is supplied as a JSON string and read back as a
 * ViewContext.
 */
package com.dynatrace.android.agent.view;

public interface ViewContextStorage {

    void storeContext(String ContextJSON);

    void clearContext();

    ViewContext provideContext();

}
