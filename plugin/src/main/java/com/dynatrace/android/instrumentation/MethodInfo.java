package com.dynatrace.android.instrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a method by the parts of its declaration. Method sensors match a method by name and
 * descriptor; the access flags, generic signature and exceptions are used when a missing method
 * has to be created (see MandatoryMethodSensor).
 */
public class MethodInfo {

    private final String name;
    private final String desc;
    private final int access;
    private final String signature;
    private final List<String> exceptions;

    /**
     * @param exceptions internal names of the declared exceptions
     */
    public MethodInfo(String name, String desc, int access, String signature, List<String> exceptions) {
        this.name = name;
        this.desc = desc;
        this.access = access;
        this.signature = signature;
        this.exceptions = exceptions == null ? new ArrayList<>() : exceptions;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getAccess() {
        return access;
    }

    public String getSignature() {
        return signature;
    }

    public List<String> getExceptions() {
        return exceptions;
    }

    public boolean matches(String methodName, String methodDesc) {
        return name.equals(methodName) && desc.equals(methodDesc);
    }

    @Override
    public String toString() {
        return name + desc;
    }
}
