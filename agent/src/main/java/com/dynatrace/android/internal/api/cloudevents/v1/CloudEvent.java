package com.dynatrace.android.internal.api.cloudevents.v1;

import java.util.List;

/**
 * Represents a CloudEvent as defined by the CloudEvents specification 1.0.
 *
 */
// checkstyle: off
public interface CloudEvent {
// checkstyle: on

    /**
     * Return the identifier of this CloudEvent.
     *
     * @return the identifier of this CloudEvent.
     */
    String getId();

    /**
     * Return the source of this CloudEvent.
     *
     * @return the source of this CloudEvent.
     */
    String getSource();

    /**
     * Return the specversion of this CloudEvent.
     *
     * @return the specversion of this CloudEvent.
     */
    String getSpecVersion();

    /**
     * Return the type of this CloudEvent.
     *
     * @return the type of this CloudEvent.
     */
    String getType();

    /**
     * Query whether the {@code datacontenttype} attribute of this CloudEvent is set or not.
     *
     * @return {@code true} if the {@code datacontenttype} attribute of this CloudEvent is set,
     * {@code false} otherwise.
     */
    boolean hasDataContentType();

    /**
     * Return the datacontenttype of this CloudEvent.
     * <p>
     * Note: If {@code data} is a string containing valid JSON data, the default value is {@code application/json}.
     *
     * @return the datacontenttype of this CloudEvent,
     *          {@code null} if the {@code datacontenttype} attribute has not been set and {@code data} is not a
     * string containing valid JSON data.
     */
    String getDataContentType();

    /**
     * Query whether the {@code dataschema} attribute of this CloudEvent is set or not.
     *
     * @return {@code true} if the {@code dataschema} attribute of this CloudEvent is set,
     * {@code false} otherwise.
     */
    boolean hasDataSchema();

    /**
     * Return the dataschema of this CloudEvent.
     *
     * @return the dataschema of this CloudEvent,
     *          {@code null} if the {@code dataschema} attribute has not been set.
     */
    String getDataSchema();

    /**
     * Query whether the {@code subject} attribute of this CloudEvent is set or not.
     *
     * @return {@code true} if the {@code subject} attribute of this CloudEvent is set,
     * {@code false} otherwise.
     */
    boolean hasSubject();

    /**
     * Return the subject of this CloudEvent.
     *
     * @return the subject of this CloudEvent,
     *          {@code null} if the {@code subject} attribute has not been set.
     */
    String getSubject();

    /**
     * Query whether the {@code time} attribute of this CloudEvent is set or not.
     *
     * @return {@code true} if the {@code time} attribute of this CloudEvent is set,
     * {@code false} otherwise.
     */
    boolean hasTime();

    /**
     * Return the time of this CloudEvent in RFC 3339 format.
     *
     * @return the time of this CloudEvent in RFC 3339 format,
     *          {@code null} if the {@code time} attribute has not been set.
     */
    String getTime();

    /**
     * Return a list of extension context attributes of this CloudEvent.
     *
     * @return a list of extension context attributes of this CloudEvent.
     */
    List<ExtensionContextAttribute> getExtensionContextAttributes();

    /**
     * Query whether the {@code data} attribute of this CloudEvent is set or not.
     *
     * @return {@code true} if the {@code data} attribute of this CloudEvent is set,
     * {@code false} otherwise.
     */
    boolean hasEventData();

    /**
     * Return the data attribute of this CloudEvent.
     *
     * @return the data attribute of this CloudEvent,
     *          {@code null} if the {@code data} attribute has not been set.
     */
    String getEventData();

    /**
     * Interface representing an extension context attribute of this CloudEvent.
     */
    interface ExtensionContextAttribute {

        /**
         * Return the name of this extension context attribute.
         *
         * @return the name of this extension context attribute.
         */
        String getName();

        /**
         * Return the value of this extension context attribute.
         *
         * @return the value of this extension context attribute.
         */
        Object getValue();
    }
}
