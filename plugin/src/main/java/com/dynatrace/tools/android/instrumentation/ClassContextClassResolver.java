package com.dynatrace.tools.android.instrumentation;

import com.android.build.api.instrumentation.ClassContext;
import com.android.build.api.instrumentation.ClassData;
import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves classes through the class context the Android Gradle plugin gives for each class.
 */
public class ClassContextClassResolver implements ClassResolver {

    private final ClassContext classContext;

    public ClassContextClassResolver(ClassContext classContext) {
        this.classContext = classContext;
    }

    @Override
    public ClassInfo resolveClass(String className) {
        ClassData classData = classContext.loadClassData(className);
        if (classData == null) {
            return ClassInfo.incomplete(className);
        }
        // The class data lists every super class (direct one first) and every interface.
        List<String> superClasses = classData.getSuperClasses();
        Set<String> superTypes = new LinkedHashSet<>(superClasses);
        superTypes.addAll(classData.getInterfaces());
        return new ClassInfo(classData.getClassName(),
                superClasses.isEmpty() ? null : superClasses.get(0),
                classData.getInterfaces(), superTypes, 0);
    }
}
