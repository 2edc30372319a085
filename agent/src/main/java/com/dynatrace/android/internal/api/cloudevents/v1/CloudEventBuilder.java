/*
 * Collects CloudEvent attributes through chained with methods and produces an event only if every
 * check passes. The setters store values without checking them, mapping empty strings to null for
 * the simple attributes. buildOrNull then runs the required-attribute, optional-value, extension
 * and data checks in order and returns null at the first failure; otherwise it hands itself to
 * CloudEventImpl, which reads it through the getters. The content-type getter supplies
 * application/json for non-empty data, and that value drives both the JSON validation here and the
 * raw embedding in the serializer.
 */
package com.dynatrace.android.internal.api.cloudevents.v1;

import android.annotation.SuppressLint;
import android.os.Build;

import com.dynatrace.android.agent.Global;
import com.dynatrace.android.agent.util.Utility;
import com.dynatrace.android.cloudevents.v1.CloudEventConstants;
import com.dynatrace.android.cloudevents.v1.CloudEventImpl;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudEventBuilder {

    public static final String DEFAULT_SPEC_VERSION = "1.0";

    /**
     * Names an extension attribute may not use: the standard attribute names plus dtcontext.
     */
    public static final Set<String> RESERVED_ATTRIBUTE_NAMES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(
                    CloudEventConstants.ATTRIBUTE_NAME_ID,
                    CloudEventConstants.ATTRIBUTE_NAME_SOURCE,
                    CloudEventConstants.ATTRIBUTE_NAME_SPEC_VERSION,
                    CloudEventConstants.ATTRIBUTE_NAME_TYPE,
                    CloudEventConstants.ATTRIBUTE_NAME_DATA_CONTENT_TYPE,
                    CloudEventConstants.ATTRIBUTE_NAME_DATA_SCHEMA,
                    CloudEventConstants.ATTRIBUTE_NAME_SUBJECT,
                    CloudEventConstants.ATTRIBUTE_NAME_TIME,
                    CloudEventConstants.ATTRIBUTE_NAME_DATA,
                    CloudEventConstants.EXTENSION_CONTEXT_ATTRIBUTE_NAME_DT_CONTEXT
            ))
    );

    private static final String LOGTAG = Global.LOG_PREFIX + "CloudEventBuilder";

    /**
     * Fixed; no setter changes it.
     */
    private final String specVersion = DEFAULT_SPEC_VERSION;
    private final Map<String, Object> extensionContextAttributes = new LinkedHashMap<String, Object>();
    /**
     * \p{C} matches any character in the Unicode Other category, which covers control, format,
     * private-use, surrogate and unassigned code points, so a tab and a zero-width joiner both
     * fail validation.
     */
    private final Pattern controlCharacterPattern = Pattern.compile("\\p{C}");
    private String id;
    private String source;
    private String type;
    private String dataContentType;
    private String dataSchema;
    private String subject;
    private String time;
    private String data;

    private boolean isLowerCaseAsciiLetter(char c) {
        return ((c >= 'a') && (c <= 'z'));
    }

    private boolean isAsciiDigit(char c) {
        return ((c >= '0') && (c <= '9'));
    }

    /**
     * Turns null and empty strings into null, so an empty id counts as missing and an empty
     * subject as unset.
     */
    private String valueOrNull(String value) {
        if ((value != null) && (!value.isEmpty())) {
            return value;
        }
        return null;
    }

    /**
     * The XXX pattern letter, which writes the offset with a colon and writes Z for UTC, is only
     * supported from API 24, hence the lint suppression and the version switch in withTime.
     */
    @SuppressLint("NewApi")
    String formatTime(Calendar calendar) {
        SimpleDateFormat rfc3339Compliant = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        rfc3339Compliant.setTimeZone(calendar.getTimeZone());

        return rfc3339Compliant.format(calendar.getTime());
    }

    @Deprecated
    String formatTimePreAPI24(Calendar calendar) {

        // Formats without an offset and then builds the offset by hand to match the API 24 output.
        SimpleDateFormat rfc3339Compliant = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        rfc3339Compliant.setTimeZone(calendar.getTimeZone());

        StringBuilder timeBuilder = new StringBuilder(rfc3339Compliant.format(calendar.getTime()));

        // The offset in effect at the calendar's time: the standard zone offset plus any
        // daylight-saving shift.
        int offsetToUtcInMilliseconds = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

        if (offsetToUtcInMilliseconds == 0) {
            timeBuilder.append('Z');
        } else {
            // For example an offset of 19800000 ms is 330 minutes and is written +05:30, while
            // -10800000 ms gives -180, which is negated to 180 and written -03:00.
            int offsetToUtcInMinutes = offsetToUtcInMilliseconds / 60000;
            if (offsetToUtcInMinutes >= 0) {
                timeBuilder.append('+');
            } else {
                timeBuilder.append('-');
                offsetToUtcInMinutes = -offsetToUtcInMinutes;
            }
            timeBuilder.append(String.format("%02d:%02d", offsetToUtcInMinutes / 60, offsetToUtcInMinutes % 60));
        }

        return timeBuilder.toString();
    }

    public CloudEventBuilder withId(String id) {
        this.id = valueOrNull(id);
        return this;
    }

    public String getId() {
        return this.id;
    }

    public CloudEventBuilder withSource(String source) {
        this.source = valueOrNull(source);
        return this;
    }

    public String getSource() {
        return this.source;
    }

    public String getSpecVersion() {
        return this.specVersion;
    }

    public CloudEventBuilder withType(String type) {
        this.type = valueOrNull(type);
        return this;
    }

    public String getType() {
        return this.type;
    }

    public CloudEventBuilder withDataContentType(String dataContentType) {
        this.dataContentType = valueOrNull(dataContentType);
        return this;
    }

    /**
     * An explicit content type wins; otherwise non-empty data defaults to application/json, so
     * text data set only through withData is also treated, and validated, as JSON.
     */
    public String getDataContentType() {
        if (this.dataContentType != null) {
            return this.dataContentType;
        }
        if ((this.data != null) && (!this.data.isEmpty())) {
            return CloudEventConstants.DEFAULT_DATA_CONTENT_TYPE;
        }
        return null;
    }

    public CloudEventBuilder withDataSchema(String dataSchema) {
        this.dataSchema = valueOrNull(dataSchema);
        return this;
    }

    public String getDataSchema() {
        return this.dataSchema;
    }

    public CloudEventBuilder withSubject(String subject) {
        this.subject = valueOrNull(subject);
        return this;
    }

    public String getSubject() {
        return this.subject;
    }

    /**
     * A null calendar clears the time; otherwise the calendar's own time zone sets the offset that
     * is written.
     */
    public CloudEventBuilder withTime(Calendar calendar) {
        if (calendar == null) {
            this.time = null;
            return this;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) { // API LEVEL 24 is required
            this.time = formatTimePreAPI24(calendar);
        } else {
            this.time = formatTime(calendar);
        }
        return this;
    }

    public String getTime() {
        return this.time;
    }

    /**
     * Names are not checked here; a repeated name replaces the earlier value but keeps its
     * original position in the map's order.
     */
    public CloudEventBuilder withExtensionContextAttribute(String name, String value) {
        extensionContextAttributes.put(name, value);
        return this;
    }

    public CloudEventBuilder withExtensionContextAttribute(String name, Number value) {
        extensionContextAttributes.put(name, value);
        return this;
    }

    public CloudEventBuilder withExtensionContextAttribute(String name, Boolean value) {
        extensionContextAttributes.put(name, value);
        return this;
    }

    /**
     * A read-only view of the live map, not a copy.
     */
    public Map<String, Object> getExtensionContextAttributes() {
        return Collections.unmodifiableMap(this.extensionContextAttributes);
    }

    /**
     * Unlike the other setters, keeps an empty string as is instead of mapping it to null.
     */
    public CloudEventBuilder withData(String data) {
        this.data = data;
        return this;
    }

    /**
     * Sets the content type to application/json, so buildOrNull will check that the data parses as
     * a JSON object or array.
     */
    public CloudEventBuilder withJsonData(String jsonDataAsString) {
        return this.withDataContentType(CloudEventConstants.DEFAULT_DATA_CONTENT_TYPE).withData(jsonDataAsString);
    }

    public CloudEventBuilder withJsonData(JSONObject jsonObject) {
        return this.withJsonData(jsonObject.toString());
    }

    public CloudEventBuilder withJsonData(JSONArray jsonArray) {
        return this.withJsonData(jsonArray.toString());
    }

    public String getData() {
        return this.data;
    }

    /**
     * The order only decides which failure is logged first; any failed check returns null, and the
     * builder can still be changed and built again.
     */
    public CloudEvent buildOrNull() {
        if (!requiredAttributesAreValid()) {
            return null;
        }
        if (!attributeValuesAreValid()) {
            return null;
        }
        if (!extensionContextAttributesAreValid()) {
            return null;
        }
        if (!dataIsValid()) {
            return null;
        }

        return new CloudEventImpl(this);
    }

    private boolean requiredAttributesAreValid() {
        // Required attributes must be set and contain no \p{C} characters; time is not checked
        // here because withTime only stores formatter output.
        if ((id == null) || controlCharacterPattern.matcher(id).find()) {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "attribute `id` is null or contains illegal characters");
            }
            return false;
        }
        if ((source == null) || controlCharacterPattern.matcher(source).find()) {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "attribute `source` is null or contains illegal characters");
            }
            return false;
        }
        if ((type == null) || controlCharacterPattern.matcher(type).find()) {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "attribute `type` is null or contains illegal characters");
            }
            return false;
        }
        return true;
    }

    /**
     * Optional attributes are checked only when set; a null value passes.
     */
    private boolean attributeValuesAreValid() {
        if ((dataContentType != null) && controlCharacterPattern.matcher(dataContentType).find()) {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "attribute `dataContentType` contains illegal characters");
            }
            return false;
        }
        if ((dataSchema != null) && controlCharacterPattern.matcher(dataSchema).find()) {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "attribute `dataSchema` contains illegal characters");
            }
            return false;
        }
        if ((subject != null) && controlCharacterPattern.matcher(subject).find()) {
            if (Global.DEBUG) {
                Utility.zlogD(LOGTAG, "attribute `subject` contains illegal characters");
            }
            return false;
        }
        return true;
    }

    /**
     * Each name must be outside the reserved set, at most 20 characters long and made only of a to
     * z and 0 to 9, so myattr1 passes while myAttr, my-attr and a 21-character name fail; an empty
     * name passes every check.
     */
    private boolean extensionContextAttributesAreValid() {
        for (final String extensionContextAttributeName : extensionContextAttributes.keySet()) {
            if (CloudEventBuilder.RESERVED_ATTRIBUTE_NAMES.contains(extensionContextAttributeName)) {
                if (Global.DEBUG) {
                    Utility.zlogD(LOGTAG, "extension context attribute \"" + extensionContextAttributeName + "\" is reserved");
                }
                return false;
            }
            if (extensionContextAttributeName.length() > 20) {
                if (Global.DEBUG) {
                    Utility.zlogD(LOGTAG, "extension context attribute \"" + extensionContextAttributeName + "\" exceeds the max length of 20 characters");
                }
                return false;
            }
            for (int i = 0; i < extensionContextAttributeName.length(); i++) {
                final char c = extensionContextAttributeName.charAt(i);
                if (!isLowerCaseAsciiLetter(c) && !isAsciiDigit(c)) {
                    if (Global.DEBUG) {
                        Utility.zlogD(
                                LOGTAG, "extension context attribute \"" + extensionContextAttributeName + "\" contains invalid characters"
                        );
                    }
                    return false;
                }
            }

            // Only String values are scanned for \p{C} characters, and this failure is not logged;
            // numbers, booleans and null values always pass.
            final Object value = extensionContextAttributes.get(extensionContextAttributeName);
            if ((value instanceof String) && controlCharacterPattern.matcher((String)value).find()) {
                return false;
            }
        }
        return true;
    }

    private boolean dataIsValid() {
        // Data is validated only when it is present, non-empty and of effective content type
        // application/json, which includes the default applied to data without an explicit type.
        if ((data == null) || data.isEmpty() || !CloudEventConstants.DEFAULT_DATA_CONTENT_TYPE.equals(getDataContentType())) {
            return true;
        }
        // Parses as an object first, then as an array; for example [1,2] fails the first parse and
        // passes the second, while text that is neither is rejected.
        try {
            new JSONObject(data);
            return true;
        } catch (JSONException ex) {
            // NOP
        }
        try {
            new JSONArray(data);
            return true;
        } catch (JSONException ex) {
            // NOP
        }

        if (Global.DEBUG) {
            Utility.zlogD(LOGTAG, "event data is not valid JSON data");
        }

        return false;
    }
}
