/*
 * Checked exception for instrumentation failures; ApkManifestEditor throws it for a work folder
 * name clash, an Instant Run APK and a missing source APK name.
 */
package com.dynatrace.android.instrumentation;

public class InstrumentationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InstrumentationException() {
        super();
    }

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }

    public InstrumentationException(String message) {
        super(message);
    }

    public InstrumentationException(Throwable cause) {
        super(cause);
    }
}
