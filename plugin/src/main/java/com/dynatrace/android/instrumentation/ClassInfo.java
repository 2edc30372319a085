package com.dynatrace.android.instrumentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.Type;

/**
 * What the instrumentation knows about one class: its dotted name, its direct super class and
 * interfaces, and every super type it has, directly or indirectly. A class that could not be
 * resolved is represented by an incomplete instance that only carries the name, never by null.
 */
public class ClassInfo {

    private final String name;
    private final String superName;
    private final List<String> interfaces;
    private final Set<String> superTypes;
    private final int access;
    private final boolean complete;

    /**
     * @param name       dotted class name, e.g. java.net.HttpURLConnection
     * @param superName  dotted name of the direct super class, null for java.lang.Object and
     *                   interfaces without one
     * @param interfaces dotted names of the directly implemented interfaces
     * @param superTypes dotted names of all super classes and interfaces, direct or not
     * @param access     the access flags of the class
     */
    public ClassInfo(String name, String superName, List<String> interfaces, Set<String> superTypes, int access) {
        this(name, superName, interfaces, superTypes, access, true);
    }

    private ClassInfo(String name, String superName, List<String> interfaces, Set<String> superTypes, int access,
                      boolean complete) {
        this.name = name;
        this.superName = superName;
        this.interfaces = Collections.unmodifiableList(new ArrayList<>(interfaces));
        this.superTypes = Collections.unmodifiableSet(new LinkedHashSet<>(superTypes));
        this.access = access;
        this.complete = complete;
    }

    /**
     * A class the resolver could not find. It matches only by name.
     */
    public static ClassInfo incomplete(String name) {
        return new ClassInfo(name, null, Collections.emptyList(), Collections.emptySet(), 0, false);
    }

    /**
     * Builds the class info from a class header in bytecode form (slash-separated internal names,
     * as ClassReader and ClassNode give them). The super types are collected by resolving the
     * super class and the interfaces through the given resolver; unresolvable ones are kept by
     * name.
     */
    public static ClassInfo fromHeader(String internalName, String internalSuperName, String[] internalInterfaces,
                                       int access, ClassResolver classResolver) {
        String superName = internalSuperName == null ? null : toDotted(internalSuperName);
        List<String> interfaces = new ArrayList<>();
        if (internalInterfaces != null) {
            for (String internalInterface : internalInterfaces) {
                interfaces.add(toDotted(internalInterface));
            }
        }
        Set<String> superTypes = new LinkedHashSet<>();
        List<String> directSuperTypes = new ArrayList<>(interfaces);
        if (superName != null) {
            directSuperTypes.add(0, superName);
        }
        for (String directSuperType : directSuperTypes) {
            superTypes.add(directSuperType);
            superTypes.addAll(classResolver.resolveClass(directSuperType).getSuperTypes());
        }
        return new ClassInfo(toDotted(internalName), superName, interfaces, superTypes, access);
    }

    private static String toDotted(String internalName) {
        return Type.getObjectType(internalName).getClassName();
    }

    /**
     * Dotted class name.
     */
    public String getName() {
        return name;
    }

    /**
     * Dotted names of the interfaces the class itself declares.
     */
    public List<String> getInterfaces() {
        return interfaces;
    }

    /**
     * Dotted names of all super classes and interfaces, direct or inherited; the class itself is
     * not included.
     */
    public Set<String> getSuperTypes() {
        return superTypes;
    }

    /**
     * False when the class could not be found, so only the name is known.
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * True when this class is the other class or one of its subtypes.
     */
    public boolean isSubtypeOf(ClassInfo other) {
        return name.equals(other.getName()) || superTypes.contains(other.getName());
    }

    @Override
    public String toString() {
        return "ClassInfo{" + name + (complete ? "" : ", incomplete") + "}";
    }
}
