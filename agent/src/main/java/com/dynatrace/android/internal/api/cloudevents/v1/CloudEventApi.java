package com.dynatrace.android.internal.api.cloudevents.v1;

import com.dynatrace.android.agent.AdkSettings;
import com.dynatrace.android.agent.CloudEventSegment;
import com.dynatrace.android.agent.Core;
import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.data.Session;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.cloudevents.v1.CloudEventConstants;
import com.dynatrace.android.cloudevents.v1.CloudEventSerializer;

/**
 * A static class containing all supported methods for working with CloudEvents.
 */
public final class CloudEventApi {

    private static final String LOGTAG = Global.LOG_PREFIX + "CloudEventApi";

    /**
     * Report a CloudEvent to Dynatrace.
     * <p>
     * At this time, if the serialized CloudEvent has 65536 characters or more, it will be silently dropped.
     *
     * @param cloudEvent - the CloudEvent instance to be reported.
     *
     */
    public static void reportCloudEvent(CloudEvent cloudEvent) {
        // Null events, and all events while capture is off, are discarded without any error.
        if ((cloudEvent == null) || (!Dynatrace.getCaptureStatus())) {
            return;
        }

        Session session = Session.determineActiveSessionForInternalEvent();
        int serverId = AdkSettings.getInstance().serverId;
        String payload = new CloudEventSerializer(cloudEvent).serialize();
        // The limit applies to the JSON before URL encoding. Events at or over 65536 chars are
        // never saved; only debug builds log them.
        if (payload.length() < CloudEventConstants.MAX_SERIALIZED_CLOUD_EVENT_SIZE) {
            String encodedPayload = Utility.urlEncode(payload);
            Core.saveSegment(new CloudEventSegment(session, serverId, encodedPayload));

        } else {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "serialized CloudEvent must be less than " + CloudEventConstants.MAX_SERIALIZED_CLOUD_EVENT_SIZE + " characters, got " + payload.length() + " instead.");
            }
        }
    }

}
