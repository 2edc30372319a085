/*
 * Holds three switches, one per HTTP library sensor, that the build script sets through the
 * methods named after each library and that the plugin reads through the api interface's
 * is-getters. The public constructor turns all three on, and the package-private copy constructor
 * takes over another instance's values. equals, hashCode and toString all cover exactly the same
 * three fields, so two blocks with the same switches compare equal and print alike.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

/**
 * DSL block webRequests.sensors: which HTTP libraries are instrumented, all on by default.
 */
public class WebRequestSensors implements Serializable, com.dynatrace.tools.android.api.WebRequestSensors {

    private boolean httpUrlConnection;
    private boolean okHttp;
    private boolean httpClient;

    public WebRequestSensors() {
        this(true, true, true);
    }

    /**
     * The fields are primitives, so the copy shares nothing and later changes to either instance
     * leave the other as it was.
     */
    WebRequestSensors(WebRequestSensors sensors) {
        this(sensors.httpUrlConnection, sensors.okHttp, sensors.httpClient);
    }

    WebRequestSensors(boolean httpUrlConnection, boolean okHttp, boolean httpClient) {
        this.httpUrlConnection = httpUrlConnection;
        this.okHttp = okHttp;
        this.httpClient = httpClient;
    }

    public void httpUrlConnection(boolean httpUrlConnection) {
        this.httpUrlConnection = httpUrlConnection;
    }

    public void okHttp(boolean okHttp) {
        this.okHttp = okHttp;
    }

    public void httpClient(boolean httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public boolean isHttpUrlConnection() {
        return httpUrlConnection;
    }

    @Override
    public boolean isOkHttp() {
        return okHttp;
    }

    @Override
    public boolean isHttpClient() {
        return httpClient;
    }

    /**
     * Hashes the same three flags that equals compares, so equal blocks always hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(httpUrlConnection, okHttp, httpClient);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The instanceof test also accepts subclasses, which then compare by the same three flags.
        if (!(obj instanceof WebRequestSensors)) return false;

        WebRequestSensors other = (WebRequestSensors) obj;
        return httpUrlConnection == other.httpUrlConnection && okHttp == other.okHttp
                && httpClient == other.httpClient;
    }

    @Override
    public String toString() {
        return "WebRequestSensors{" +
                "httpUrlConnection=" + httpUrlConnection +
                ", okHttp=" + okHttp +
                ", httpClient=" + httpClient +
                "}";
    }
}
