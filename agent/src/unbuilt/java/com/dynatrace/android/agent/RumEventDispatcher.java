/*
 * Declares calls that report RUM events: web requests with session metrics, API errors given by
 * throwable or numeric code, and internal crashes with an exit timestamp.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.metrics.SessionInformationMetrics;

import org.json.JSONObject;

/**
 * Defines RUM specific event dispatch methods
 */
public interface RumEventDispatcher {

    void dispatchWebRequest(JSONObject engineCreatedAction, long lastVisited, long exitTime, SessionInformationMetrics metrics, boolean terminated);

    void dispatchApiError(String errorName, Throwable throwable);

    /**
     * Overload for errors identified by a numeric code instead of a throwable.
     */
    void dispatchApiError(String name, int errorCode);

    void dispatchInternalCrash(Throwable throwable, long exitTimestamp);
}
