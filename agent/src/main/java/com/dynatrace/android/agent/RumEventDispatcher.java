/*
 * Declares how monitoring events are handed off for dispatch: internal crashes, API errors, web
 * requests, app startup and visibility changes. It also lets callers add and remove event
 * modifiers.
 */
package com.dynatrace.android.agent;

import com.dynatrace.android.agent.metrics.SessionInformationMetrics;

import org.json.JSONObject;

public interface RumEventDispatcher {

    void dispatchInternalCrash(Throwable th, long timeStamp);

    void dispatchApiError(String action, Throwable throwable, SessionInformationMetrics sessionInformationMetrics);

    /**
     * Overload of the API error dispatch that takes an HTTP status code instead of a Throwable.
     */
    void dispatchApiError(String action, int httpCode, SessionInformationMetrics sessionInformationMetrics);

    void dispatchWebRequest(JSONObject webRequest,
                            long startTime,
                            long endTime,
                            SessionInformationMetrics sessionInformationMetrics,
                            boolean addHeaders);
    /**
     * Both modifier methods return a boolean. Its meaning is left to each implementation.
     */
    boolean addModifier(EventModifier eventModifier);

    boolean removeModifier(EventModifier eventModifier);


    void dispatchAppStartupEvent(JSONObject appStartupEvent, long timestamp_start_ms, long thread_cpu_time_ms);
    void dispatchVisibilityEvent(JSONObject visibilityEvent, long timeStamp);
}
