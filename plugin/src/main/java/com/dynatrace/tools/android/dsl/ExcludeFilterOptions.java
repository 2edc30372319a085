/*
 * Mutable triple of strings, a class name, a method name and a method description, forming one
 * exclusion filter that is set through DSL-style setters and read through the api getters.
 * ExcludeOptions creates one per filter block and copies them with the interface-taking
 * constructor. Equality and hashing cover all three strings, with null allowed.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class ExcludeFilterOptions implements Serializable, com.dynatrace.tools.android.api.ExcludeFilterOptions {

    private String className;
    private String methodName;
    private String methodDescription;

    /**
     * Every field starts as ".*", so a filter that sets only className keeps ".*" for the method
     * name and description.
     */
    public ExcludeFilterOptions() {
        this(".*", ".*", ".*");
    }

    /**
     * Takes the api interface rather than this class, so any implementation can be copied; Strings
     * are immutable, so sharing them with the source is enough.
     */
    ExcludeFilterOptions(com.dynatrace.tools.android.api.ExcludeFilterOptions excludeFilterOptions) {
        this(excludeFilterOptions.getClassName(), excludeFilterOptions.getMethodName(), excludeFilterOptions.getMethodDescription());
    }

    /**
     * Stores the values as given, with no null or format check.
     */
    ExcludeFilterOptions(String className, String methodName, String methodDescription) {
        this.className = className;
        this.methodName = methodName;
        this.methodDescription = methodDescription;
    }

    @Override
    public String getClassName() {
        return this.className;
    }

    public void className(String className) {
        this.className = className;
    }

    @Override
    public String getMethodName() {
        return this.methodName;
    }

    public void methodName(String methodName) {
        this.methodName = methodName;
    }

    @Override
    public String getMethodDescription() {
        return this.methodDescription;
    }

    public void methodDescription(String methodDescription) {
        this.methodDescription = methodDescription;
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, methodDescription);
    }

    /**
     * Objects.equals treats two null fields as equal, so filters holding null strings still
     * compare without throwing.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ExcludeFilterOptions)) return false;

        ExcludeFilterOptions other = (ExcludeFilterOptions) obj;
        return Objects.equals(className, other.className)
                && Objects.equals(methodName, other.methodName)
                && Objects.equals(methodDescription, other.methodDescription);
    }

    @Override
    public String toString() {
        return "ExcludeFilterOptions{" +
                "className='" + className + '\'' +
                ", methodName='" + methodName + '\'' +
                ", methodDescription='" + methodDescription + '\'' +
                '}';
    }
}
