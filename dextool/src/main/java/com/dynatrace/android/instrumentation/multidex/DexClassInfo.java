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
    private List<FieldInfo> methods;
    private List<MethodInfo> fields;
    private MethodInfo staticField;
    private MethodInfo instanceField;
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

    public List<FieldInfo> getMethods() {
        return methods;
    }

    public void setMethods(List<FieldInfo> methods) {
        this.methods = methods;
    }

    public List<MethodInfo> getFields() {
        return fields;
    }

    public void setFields(List<MethodInfo> fields) {
        this.fields = fields;
    }

    public MethodInfo getStaticField() {
        return staticField;
    }

    public void setStaticField(MethodInfo staticField) {
        this.staticField = staticField;
    }

    public MethodInfo getInstanceField() {
        return instanceField;
    }

    public void setInstanceField(MethodInfo instanceField) {
        this.instanceField = instanceField;
    }
    
    /**
     * Looks only in this class's own fields list and matches both name and proto descriptor.
     * setFields must have been called first.
     */
    public MethodInfo findField(String name, String signature) {
        for (int jx = 0; jx < fields.size(); jx ++) {
            MethodInfo next = fields.get(jx);
            if (next.getName().equals(name) && next.getProto().getDescriptor().equals(signature)) {
                return next;
            }
        }
        return null;
    }
    
    /**
     * Walks the superclass chain only, not interfaces. Returns null when nothing matches.
     */
    public MethodInfo findFieldInHierarchy(String name, String signature) {
        MethodInfo result = findField(name, signature);
        if (result != null)
            return result;
        
        if (superClass == null)
            return null;
        
        return superClass.findFieldInHierarchy(name, signature);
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
            for (MethodInfo other: next.getFields()) {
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
