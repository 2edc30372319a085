package com.dynatrace.android.instrumentation;

/**
 * Looks up classes of the code being instrumented and of its class path.
 */
public interface ClassResolver {

    /**
     * @param className dotted class name, e.g. java.net.HttpURLConnection
     * @return the class info, or an incomplete one (see {@link ClassInfo#isComplete()}) when the
     * class cannot be found; never null
     */
    ClassInfo resolveClass(String className);
}
