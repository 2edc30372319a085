package com.dynatrace.android.instrumentation.filter;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Selects classes by a regular expression over the whole dotted class name. Used for exclusions:
 * a matching class is not instrumented.
 */
public class ClassLevelFilter implements Serializable {

    private final String classNameRegex;
    private transient Pattern pattern;

    public ClassLevelFilter(String classNameRegex) {
        this.classNameRegex = classNameRegex;
    }

    /**
     * Every class of the package and of its sub-packages.
     */
    public static ClassLevelFilter forPackage(String packageName) {
        return new ClassLevelFilter(Pattern.quote(packageName + ".") + ".*");
    }

    /**
     * The class and its nested classes.
     */
    public static ClassLevelFilter forClass(String className) {
        return new ClassLevelFilter(Pattern.quote(className) + "(\\$.*)?");
    }

    public boolean matches(String className) {
        if (pattern == null) {
            pattern = Pattern.compile(classNameRegex);
        }
        return pattern.matcher(className).matches();
    }

    @Override
    public String toString() {
        return "ClassLevelFilter{" + classNameRegex + "}";
    }
}
