/*
 * App code compiled for the instrumentation tests. It makes HttpURLConnection requests through
 * openConnection, connect, getResponseCode and getInputStream, creates an Apache
 * DefaultHttpClient, and defines its own HttpURLConnection subclass. That subclass, Connection,
 * overrides getResponseCode with a super call and leaves connect and disconnect empty.
 */
package com.example.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * App code that makes web requests, to be instrumented by the tests.
 */
public class WebRequests {

    public int request(URL url) throws IOException {
        // The cast assumes the URL uses an HTTP scheme. For other schemes openConnection returns a
        // different class and the cast fails.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();
        int code = connection.getResponseCode();
        try (InputStream in = connection.getInputStream()) {
            // read() returns the first byte of the body, or -1 at the end. So a response of 200
            // whose body starts with byte 72 gives 272, and an empty body gives 199.
            return code + in.read();
        }
    }

    public int excluded(URL url) throws IOException {
        // Makes the same kind of calls as request, but as one expression on the cast result of
        // openConnection.
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    public HttpClient client() {
        return new DefaultHttpClient();
    }

    public HttpURLConnection create(URL url) {
        // The app's own subclass is created with new, rather than through openConnection.
        return new Connection(url);
    }

    /**
     * An app's own connection class: its super constructor and super calls stay as they are.
     */
    public static class Connection extends HttpURLConnection {

        public Connection(URL url) {
            super(url);
        }

        @Override
        public int getResponseCode() throws IOException {
            return super.getResponseCode();
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            // Every call made through this class reports that no proxy is used.
            return false;
        }
    }
}
