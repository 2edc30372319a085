package com.dynatrace.android.instrumentation.filter;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Selects methods by three regular expressions: over the dotted class name, the method name and the
 * method descriptor (e.g. "(Ljava/lang/String;)V"). Used for exclusions: a matching method is left
 * as it is.
 */
public class MethodLevelFilter implements Serializable {

    private final String classNameRegex;
    private final String methodNameRegex;
    private final String methodDescRegex;

    public MethodLevelFilter(String classNameRegex, String methodNameRegex, String methodDescRegex) {
        this.classNameRegex = classNameRegex;
        this.methodNameRegex = methodNameRegex;
        this.methodDescRegex = methodDescRegex;
    }

    /**
     * Every overload of a method given as "com.example.MyClass.myMethod".
     */
    public static MethodLevelFilter forMethod(String qualifiedMethodName) {
        int dot = qualifiedMethodName.lastIndexOf('.');
        return new MethodLevelFilter(Pattern.quote(qualifiedMethodName.substring(0, dot)),
                Pattern.quote(qualifiedMethodName.substring(dot + 1)), ".*");
    }

    public boolean matches(String className, String methodName, String methodDesc) {
        return className.matches(classNameRegex)
                && methodName.matches(methodNameRegex)
                && methodDesc.matches(methodDescRegex);
    }

    @Override
    public String toString() {
        return "MethodLevelFilter{" + classNameRegex + ", " + methodNameRegex + ", " + methodDescRegex + "}";
    }
}
