/*
 * Holds the web-request settings of the Gradle DSL: an enabled flag, a nested sensors object and a
 * growing list of URL filter strings. Build scripts change it through enabled, sensors and
 * urlFilters, and the instrumentation reads it through the getters of the api interface. The copy
 * constructor gives the copy its own sensors object and its own filter list. equals and hashCode
 * compare all three fields.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web request options from gradle, exposed as {@link com.dynatrace.tools.android.api.WebRequestOptions}.
 */
public class WebRequestOptions implements Serializable, com.dynatrace.tools.android.api.WebRequestOptions {

    private final static Logger LOGGER = LoggerFactory.getLogger("WebRequestOptions");

    private boolean enabled;
    private WebRequestSensors sensors;
    private final List<String> urlFilters;

    /**
     * Defaults to enabled, with a sensors object made by Gradle's Instantiator and an empty list
     * that urlFilters can append to.
     */
    public WebRequestOptions(Instantiator instantiator) {
        this(true, instantiator.newInstance(WebRequestSensors.class), new ArrayList<>());
    }

    /**
     * Copies the sensors and the list, so later DSL calls on either object leave the other
     * unchanged.
     */
    WebRequestOptions(WebRequestOptions webRequestOptions) {
        this(webRequestOptions.enabled, new WebRequestSensors(webRequestOptions.sensors), new ArrayList<>(webRequestOptions.urlFilters));
    }

    /**
     * Stores the list as given, so it must be mutable for urlFilters to add to it.
     */
    WebRequestOptions(final boolean enabled, final WebRequestSensors sensors, final List<String> urlFilters) {
        this.enabled = enabled;
        this.sensors = sensors;
        this.urlFilters = urlFilters;
    }

    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The action changes the same sensors instance that getSensors returns, in place.
     */
    public void sensors(Action<? super WebRequestSensors> action) {
        action.execute(sensors);
    }

    /**
     * Appends and never replaces, so repeated calls accumulate and duplicates are kept. A null
     * array throws, and null elements are skipped with a warning: urlFilters("a", null, "b") adds
     * "a" and "b".
     */
    public void urlFilters(String... urlFilters) {
        if (urlFilters == null) { throw new IllegalArgumentException("urlFilters must not be null"); }
        for (String filter : urlFilters) {
            if (filter == null) {
                LOGGER.warn("Ignoring null value in urlFilters");
            } else {
                this.urlFilters.add(filter);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
    @Override
    public WebRequestSensors getSensors() {
        return sensors;
    }
    /**
     * Returns the live list, so changes made through it affect this object and its equality.
     */
    @Override
    public List<String> getUrlFilters() {
        return urlFilters;
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, sensors, urlFilters);
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof WebRequestOptions)) return false;
        WebRequestOptions other = (WebRequestOptions) obj;
        return enabled == other.enabled &&
                Objects.equals(sensors, other.sensors) &&
                Objects.equals(urlFilters, other.urlFilters);
    }

    @Override
    public String toString() {
        return "WebRequestOptions{" +
                "enabled=" + enabled +
                ", sensors=" + sensors +
                ", urlFilters=" + urlFilters +
                '}';
    }
}
