package com.dynatrace.android.instrumentation.multidex;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.ClassDef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains description of a single DEX Class object.
 * 
 */
public class DexClassInfo {

    private ClassDef classDef;
    private ClassData classData;
    private String name;
    /**
     * inheritsFrom and implementsInterface treat two objects with equal splitIndex as the same
     * class.
     */
    private int splitIndex;
    private DexClassInfo superClass;
    private List<DexClassInfo> interfaces;
    private List<FieldInfo> fields;
    private List<MethodInfo> methods;
    private MethodInfo staticInitializer;
    private MethodInfo defaultConstructor;
    private Annotation[] annotations;
    
    public DexClassInfo(ClassDef classDef, ClassData classData) {
        this.classDef = classDef;
        this.classData = classData;
    }

    public ClassDef getClassDef() {
        return classDef;
    }

    public ClassData getClassData() {
        return classData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSplitIndex() {
        return splitIndex;
    }

    public void setSplitIndex(int splitIndex) {
        this.splitIndex = splitIndex;
    }

    public DexClassInfo getSuperClass() {
        return superClass;
    }

    public void setSuperClass(DexClassInfo superClass) {
        this.superClass = superClass;
    }

    public List<DexClassInfo> getInterfaces() {
        return interfaces;
    }

    public void setInterfaces(List<DexClassInfo> interfaces) {
        this.interfaces = interfaces;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }

    public List<MethodInfo> getMethods() {
        return methods;
    }

    public void setMethods(List<MethodInfo> methods) {
        this.methods = methods;
    }

    public MethodInfo getStaticInitializer() {
        return staticInitializer;
    }

    public void setStaticInitializer(MethodInfo staticInitializer) {
        this.staticInitializer = staticInitializer;
    }

    public MethodInfo getDefaultConstructor() {
        return defaultConstructor;
    }

    public void setDefaultConstructor(MethodInfo defaultConstructor) {
        this.defaultConstructor = defaultConstructor;
    }
    
    /**
     * Looks only in this class's own methods list and matches both name and proto descriptor.
     * setMethods must have been called first.
     */
    public MethodInfo findMethod(String name, String signature) {
        for (int jx = 0; jx < methods.size(); jx ++) {
            MethodInfo next = methods.get(jx);
            if (next.getName().equals(name) && next.getProto().getDescriptor().equals(signature)) {
                return next;
            }
        }
        return null;
    }
    
    /**
     * Walks the superclass chain only, not interfaces. Returns null when nothing matches.
     */
    public MethodInfo findMethodInHierarchy(String name, String signature) {
        MethodInfo result = findMethod(name, signature);
        if (result != null)
            return result;
        
        if (superClass == null)
            return null;
        
        return superClass.findMethodInHierarchy(name, signature);
    }
    
    
    /**
     * Checks if class inherits from another class
     * @param superClass the class to look for
     * @return true if superClass is found in superclass hierarchy of this
     */
    public boolean inheritsFrom(DexClassInfo superClass) {
        // Starts at the superclass, so a class never counts as inheriting from itself.
        DexClassInfo next = this.superClass;
        
        while (next != null) {
            if (next.getSplitIndex() == superClass.getSplitIndex()) {
                return true;
            }
            next = next.getSuperClass();
        }
        return false;
    }
    
    /**
     * Checks if class implements an interface
     * @param iinterface the interface to look for
     * @return true if interface is implemented by this or in superclass hierarchy
     */
    public boolean implementsInterface(DexClassInfo iinterface) {
        DexClassInfo next = this;
        Set<DexClassInfo> interfaces = new HashSet<DexClassInfo>();
        
        // The first pass checks the direct interfaces of this class and of each superclass.
        // getInterfaces must be non-null for every class in the chain.
        do {
            for (DexClassInfo ci: next.getInterfaces()) {
                if (ci.getSplitIndex() == iinterface.getSplitIndex()) {
                    return true;
                }
                interfaces.add(ci);
            }
            
            next = next.getSuperClass();
        } while (next != null);
        
        // The second pass follows the superclass chain and the superinterfaces of each collected interface.
        for (DexClassInfo interf : interfaces) {
            if (interf.inheritsFrom(iinterface) || interf.implementsInterface(iinterface)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Finds a method with the same name and prototype in this class or its superclasses.
     * @param method the method to match
     * @return the matching method, or null if none is found
     */
    public MethodInfo findMatchingMethod(MethodInfo method) {
        // Includes this class itself. The name and proto indices are only comparable between
        // classes from the same DEX file.
        DexClassInfo next = this;
        
        do {
            for (MethodInfo other: next.getMethods()) {
                if (other.getMethodId().getProtoIndex() == method.getMethodId().getProtoIndex() &&
                    other.getMethodId().getNameIndex() == method.getMethodId().getNameIndex()) {
                    return other;
                }
            }

            next = next.getSuperClass();
        } while (next != null);
        
        return null;
    }

    public Annotation[] getAnnotations() {
        return annotations;
    }

    public void setAnnotations(Annotation[] annotations) {
        this.annotations = annotations;
    }

}
