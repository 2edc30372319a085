/*
 * Resolves dotted names to ClassInfo by parsing class-file headers found as loader resources,
 * caching each answer so a name is read once. readClass passes itself to ClassInfo.fromHeader,
 * which resolves every super type in turn, so a hierarchy is read recursively through the cache; a
 * missing or unreadable file yields an incomplete entry, cached as well.
 */
package com.dynatrace.android.instrumentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;

/**
 * Resolves classes by reading their class files from a class loader, without loading them. Results
 * are cached, so one resolver should serve one build only.
 */
public class ClassLoaderClassResolver implements ClassResolver {

    private final ClassLoader classLoader;
    private final Map<String, ClassInfo> cache = new HashMap<>();

    public ClassLoaderClassResolver(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    @Override
    public ClassInfo resolveClass(String className) {
        ClassInfo classInfo = cache.get(className);
        if (classInfo == null) {
            classInfo = readClass(className);
            // Stored only after fromHeader returns, so the super types are cached before their
            // subclass.
            cache.put(className, classInfo);
        }
        return classInfo;
    }

    private ClassInfo readClass(String className) {
        String resource = className.replace('.', '/') + ".class";
        // A null loader falls back to the system class loader.
        InputStream in = classLoader == null
                ? ClassLoader.getSystemResourceAsStream(resource)
                : classLoader.getResourceAsStream(resource);
        if (in == null) {
            return ClassInfo.incomplete(className);
        }
        ClassReader reader;
        try (InputStream classFile = in) {
            reader = new ClassReader(classFile);
        } catch (IOException | RuntimeException e) {
            return ClassInfo.incomplete(className);
        }
        return ClassInfo.fromHeader(reader.getClassName(), reader.getSuperName(), reader.getInterfaces(),
                reader.getAccess(), this);
    }
}
