/*
 * Attribute names, the size limit and the default content type shared by the CloudEvent builder,
 * serializer and reporting API; the class cannot be instantiated.
 */
package com.dynatrace.android.cloudevents.v1;

public final class CloudEventConstants {

    public static final String ATTRIBUTE_NAME_ID = "id";
    public static final String ATTRIBUTE_NAME_SOURCE = "source";
    public static final String ATTRIBUTE_NAME_SPEC_VERSION = "specversion";
    public static final String ATTRIBUTE_NAME_TYPE = "type";
    public static final String ATTRIBUTE_NAME_DATA_CONTENT_TYPE = "datacontenttype";
    public static final String ATTRIBUTE_NAME_DATA_SCHEMA = "dataschema";
    public static final String ATTRIBUTE_NAME_SUBJECT = "subject";
    public static final String ATTRIBUTE_NAME_TIME = "time";
    public static final String ATTRIBUTE_NAME_DATA = "data";
    /**
     * Listed among the builder's reserved names, so callers cannot set it as an extension
     * attribute.
     */
    public static final String EXTENSION_CONTEXT_ATTRIBUTE_NAME_DT_CONTEXT = "dtcontext";

    /**
     * Reporting drops any serialized event whose length reaches this value, so at most 65535
     * characters pass, measured before URL encoding.
     */
    public static final int MAX_SERIALIZED_CLOUD_EVENT_SIZE = 65536;
    /**
     * Data with this content type is checked as JSON by the builder and embedded unquoted by the
     * serializer.
     */
    public static final String DEFAULT_DATA_CONTENT_TYPE = "application/json";

    private CloudEventConstants() { /* prevent instantiation */ }
}
