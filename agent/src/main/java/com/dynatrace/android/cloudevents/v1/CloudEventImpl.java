/*
 * Immutable snapshot of a CloudEvent taken from a builder: the constructor reads every builder
 * getter once and turns the extension attribute map into an unmodifiable list of name/value pairs.
 * Optional attributes are null when unset, and each has method just tests its field for null,
 * which the serializer uses to decide what to write.
 */
package com.dynatrace.android.cloudevents.v1;

import com.dynatrace.android.internal.api.cloudevents.v1.CloudEvent;
import com.dynatrace.android.internal.api.cloudevents.v1.CloudEventBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

//checkstyle: off
public class CloudEventImpl implements CloudEvent {
    //checkstyle: on

    private final String id;
    private final String source;
    private final String specVersion;
    private final String type;
    private final String dataContentType;
    private final String dataSchema;
    private final String subject;
    private final String time;
    private final List<ExtensionContextAttribute> extensionContextAttributes;
    private final String data;

    /**
     * Values are read here once, so later changes to the builder do not reach this event; no
     * validation happens here, as buildOrNull runs its checks before calling this constructor.
     */
    public CloudEventImpl(CloudEventBuilder cloudEventBuilder) {
        this.id = cloudEventBuilder.getId();
        this.source = cloudEventBuilder.getSource();
        this.specVersion = cloudEventBuilder.getSpecVersion();
        this.type = cloudEventBuilder.getType();
        this.dataContentType = cloudEventBuilder.getDataContentType();
        this.dataSchema = cloudEventBuilder.getDataSchema();
        this.subject = cloudEventBuilder.getSubject();
        this.time = cloudEventBuilder.getTime();
        this.extensionContextAttributes = from(cloudEventBuilder.getExtensionContextAttributes());
        this.data = cloudEventBuilder.getData();
    }

    /**
     * Copies the map into a fresh list in the map's iteration order, so the builder's
     * LinkedHashMap keeps the order in which names were first added; an empty map gives an empty
     * list.
     */
    private List<ExtensionContextAttribute> from(Map<String, Object> extensionContextAttributes) {
        final List<ExtensionContextAttribute> result = new ArrayList<>(extensionContextAttributes.size());
        for (final Map.Entry<String, Object> attribute : extensionContextAttributes.entrySet()) {
            result.add(new ExtensionContextAttributeImpl(attribute.getKey(), attribute.getValue()));
        }
        return Collections.unmodifiableList(result);
    }


    //checkstyle: off
    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getSpecVersion() {
        return specVersion;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean hasDataContentType() {
        // The builder's getter falls back to application/json for non-empty data, so this is true
        // whenever data is non-empty, even if no content type was set.
        return dataContentType != null;
    }

    @Override
    public String getDataContentType() { return dataContentType; }

    @Override
    public boolean hasDataSchema() {
        return dataSchema != null;
    }

    @Override
    public String getDataSchema() {
        return dataSchema;
    }

    @Override
    public boolean hasSubject() {
        return subject != null;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public boolean hasTime() {
        return time != null;
    }

    @Override
    public String getTime() { return time; }

    @Override
    public List<ExtensionContextAttribute> getExtensionContextAttributes() {
        return extensionContextAttributes;
    }

    @Override
    public boolean hasEventData() {
        // True even for empty data, since the builder stores data without turning an empty string
        // into null.
        return data != null;
    }

    @Override
    public String getEventData() {
        return data;
    }
    //checkstyle: on

    private static final class ExtensionContextAttributeImpl implements ExtensionContextAttribute {

        /**
         * The builder's setters allow only null, a String, a Number or a Boolean here; the
         * serializer writes no other type.
         */
        private final String name;
        private final Object value;

        private ExtensionContextAttributeImpl(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Object getValue() {
            return this.value;
        }
    }

}
