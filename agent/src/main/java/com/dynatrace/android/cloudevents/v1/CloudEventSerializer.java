/*
 * Turns a CloudEvent into a compact JSON object string by hand. serialize writes the mandatory
 * attributes, then the optional ones that are set, then the extension attributes, then the data
 * into one buffer, and adds the braces only at the end. The append helpers rely on this: a
 * non-empty buffer means a pair is already there and a comma is needed. Keys and string values go
 * through one escaping table, while null, booleans, numbers and JSON data are written unquoted.
 */
package com.dynatrace.android.cloudevents.v1;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.internal.api.cloudevents.v1.CloudEvent;

import java.util.HashMap;
import java.util.Map;

public class CloudEventSerializer {

    private static final String LOGTAG = Global.LOG_PREFIX + "CloudEventBuilder";
    private static final String CLOUD_EVENT_PREFIX = "{";
    private static final String CLOUD_EVENT_SUFFIX = "}";
    private static final String KEY_VALUE_SEPARATOR = ":";
    private static final String KEY_VALUE_PAIR_SEPARATOR = ",";
    private static final char JSON_STRING_PREFIX_AND_SUFFIX = '"';
    /**
     * Maps each character that must be escaped inside a JSON string to its escape text; characters
     * not in the map are copied as they are.
     */
    private static final Map<Character, String> JSON_ESCAPED_CHARACTERS = new HashMap<Character, String>();
    static {
        JSON_ESCAPED_CHARACTERS.put(JSON_STRING_PREFIX_AND_SUFFIX, "\\\"");
        JSON_ESCAPED_CHARACTERS.put('\\', "\\\\");
        JSON_ESCAPED_CHARACTERS.put('\b', "\\b");
        JSON_ESCAPED_CHARACTERS.put('\f', "\\f");
        JSON_ESCAPED_CHARACTERS.put('\n', "\\n");
        JSON_ESCAPED_CHARACTERS.put('\r', "\\r");
        JSON_ESCAPED_CHARACTERS.put('\t', "\\t");

        // all remaining control characters are escaped as \\uXXXX
        for (char c = 0x0000; c <= 0x001F; c++) {
            if (!JSON_ESCAPED_CHARACTERS.containsKey(c)) {
                JSON_ESCAPED_CHARACTERS.put(c, "\\u" + String.format("%04X", (int)c));
            }
        }
    }
    private static final String NULL_LITERAL = "null";
    private static final String BOOLEAN_TRUE_LITERAL = "true";
    private static final String BOOLEAN_FALSE_LITERAL = "false";

    private final CloudEvent cloudEvent;

    public CloudEventSerializer(CloudEvent cloudEvent) {
        this.cloudEvent = cloudEvent;
    }

    public String serialize() {
        StringBuilder cloudEventBuilder = new StringBuilder();
        serializeMandatoryAttributes(cloudEventBuilder);
        serializeOptionalAttributes(cloudEventBuilder);
        serializeContextAttributes(cloudEventBuilder);
        serializeEventData(cloudEventBuilder);
        // The braces are added here and not in the buffer, so the buffer stays empty until the
        // first pair is written.
        return CLOUD_EVENT_PREFIX + cloudEventBuilder.toString() + CLOUD_EVENT_SUFFIX;
    }

    /**
     * Always written first, so id is the pair that gets no leading comma.
     */
    private void serializeMandatoryAttributes(StringBuilder cloudEventBuilder) {
        appendKeyAndValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_ID, cloudEvent.getId());
        appendKeyAndValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_SOURCE, cloudEvent.getSource());
        appendKeyAndValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_SPEC_VERSION, cloudEvent.getSpecVersion());
        appendKeyAndValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_TYPE, cloudEvent.getType());
    }

    /**
     * Each optional attribute is written only when its has method reports it set, always in this
     * fixed order.
     */
    private void serializeOptionalAttributes(StringBuilder cloudEventBuilder) {
        if (cloudEvent.hasDataContentType()) {
            appendKeyAndValue(
                    cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_DATA_CONTENT_TYPE, cloudEvent.getDataContentType()
            );
        }
        if (cloudEvent.hasDataSchema()) {
            appendKeyAndValue(
                    cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_DATA_SCHEMA, cloudEvent.getDataSchema()
            );
        }
        if (cloudEvent.hasSubject()) {
            appendKeyAndValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_SUBJECT, cloudEvent.getSubject());
        }
        if (cloudEvent.hasTime()) {
            appendKeyAndValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_TIME, cloudEvent.getTime());
        }
    }

    /**
     * Extension attributes follow in list order: a null value becomes JSON null, strings are
     * quoted and escaped, booleans become true or false, and numbers use toString, so an Integer 7
     * is written as 7.
     */
    private void serializeContextAttributes(StringBuilder cloudEventBuilder) {
        for (CloudEvent.ExtensionContextAttribute extensionContextAttribute : cloudEvent.getExtensionContextAttributes()) {
            if (extensionContextAttribute.getValue() == null) {
                appendKeyAndRawValue(
                        cloudEventBuilder, extensionContextAttribute.getName(), NULL_LITERAL
                );

            } else if (extensionContextAttribute.getValue() instanceof String) {
                final String stringValue = (String) extensionContextAttribute.getValue();
                appendKeyAndValue(
                        cloudEventBuilder, extensionContextAttribute.getName(), stringValue
                );

            } else if (extensionContextAttribute.getValue() instanceof Boolean) {
                final boolean booleanValue = (Boolean) extensionContextAttribute.getValue();
                appendKeyAndRawValue(
                        cloudEventBuilder, extensionContextAttribute.getName(), booleanValue ? BOOLEAN_TRUE_LITERAL : BOOLEAN_FALSE_LITERAL
                );

            } else if (extensionContextAttribute.getValue() instanceof Number) {
                final Number numberValue = (Number) extensionContextAttribute.getValue();
                appendKeyAndRawValue(
                        cloudEventBuilder, extensionContextAttribute.getName(), numberValue.toString()
                );

            } else {
                // A value of any other type is skipped with no key written, and is logged only in
                // debug builds.
                if (Global.DEBUG) {
                    Utility.zlogD(LOGTAG, "Unsupported extension context attribute type " + extensionContextAttribute.getValue().getClass());
                }
            }
        }
    }

    private void serializeEventData(StringBuilder cloudEventBuilder) {
        if (cloudEvent.hasEventData()) {
            // JSON data is embedded as raw text, relying on the builder having parsed it as an
            // object or array; any other content type, or none, writes the data as a quoted,
            // escaped string.
            if (CloudEventConstants.DEFAULT_DATA_CONTENT_TYPE.equals(cloudEvent.getDataContentType())) {
                appendKeyAndRawValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_DATA, cloudEvent.getEventData());
            } else {
                appendKeyAndValue(cloudEventBuilder, CloudEventConstants.ATTRIBUTE_NAME_DATA, cloudEvent.getEventData());
            }
        }
    }

    private void appendKeyAndValue(StringBuilder cloudEventBuilder, String attributeName, String attributeValue) {
        // An empty buffer means this is the first pair, so no comma goes before it.
        if (cloudEventBuilder.length() > 0) {
            cloudEventBuilder.append(KEY_VALUE_PAIR_SEPARATOR);
        }

        appendJsonEscapedString(cloudEventBuilder, attributeName);
        cloudEventBuilder.append(KEY_VALUE_SEPARATOR);
        appendJsonEscapedString(cloudEventBuilder, attributeValue);
    }

    /**
     * Same as appendKeyAndValue, except the value is inserted verbatim, so the caller must pass
     * valid JSON text.
     */
    private void appendKeyAndRawValue(StringBuilder cloudEventBuilder, String attributeName, String attributeValue) {
        if (cloudEventBuilder.length() > 0) {
            cloudEventBuilder.append(KEY_VALUE_PAIR_SEPARATOR);
        }

        appendJsonEscapedString(cloudEventBuilder, attributeName);
        cloudEventBuilder.append(KEY_VALUE_SEPARATOR).append(attributeValue);
    }

    /**
     * Wraps the text in double quotes and escapes it character by character; for example a"b
     * becomes "a\"b" and a tab becomes \t.
     */
    private void appendJsonEscapedString(StringBuilder jsonStringBuilder, String unescapedString) {
        jsonStringBuilder.append(JSON_STRING_PREFIX_AND_SUFFIX);
        for (int i = 0; i < unescapedString.length(); i++) {
            final char c = unescapedString.charAt(i);
            if (JSON_ESCAPED_CHARACTERS.containsKey(c)) {
                jsonStringBuilder.append(JSON_ESCAPED_CHARACTERS.get(c));
            } else {
                jsonStringBuilder.append(c);
            }
        }
        jsonStringBuilder.append(JSON_STRING_PREFIX_AND_SUFFIX);
    }
}
