/*
 * Builds an in-memory index over one dex file so that any id-table index can be looked up
 * directly. parse creates the object and loadDex fills flat arrays of proto, field, method and
 * class records whose positions match the dex id tables. Loading runs in a fixed order of passes:
 * protos, then fields and methods that point at protos, then class definitions that claim their
 * fields and methods, then supertypes, interfaces and annotations, and finally owner fallback.
 * Each pass reads entries filled by an earlier one. The package-private fields are read directly
 * by the keep resolver after parse returns.
 */
package com.dynatrace.android.instrumentation.multidex;

import static com.android.dx.rop.code.AccessFlags.ACC_CONSTRUCTOR;
import static com.android.dx.rop.code.AccessFlags.ACC_STATIC;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.ClassDef;
import com.android.dex.Dex;
import com.android.dex.DexException;
import com.android.dex.FieldId;
import com.android.dex.MethodId;
import com.android.dex.ProtoId;
import com.dynatrace.android.instrumentation.InstrumentationException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DexIndex {
	private static final String CLINIT_NAME = "<clinit>";
	private static final String INIT_NAME   = "<init>";
	
	/**
	 * The four arrays below line up one-to-one with the dex id tables. An id index taken from
	 * bytecode or from another table can be used as an array index without any search.
	 */
	Dex dex;
	ProtoInfo[] protoInfos;
	FieldInfo[] fieldInfos;
	MethodInfo[] methodInfos;
	/**
	 * Sized by the type id table, not the class defs, and indexed by type index. Types with no
	 * class definition in this dex, such as framework classes, keep a null slot, and every reader
	 * has to allow for that.
	 */
	DexClassInfo[] classInfos;
	/**
	 * Holds the same records as classInfos, but only the defined classes, in class-def order; used
	 * wherever all classes are scanned.
	 */
	List<DexClassInfo> classList;
	
	/**
	 * Private, so the only way to get an instance is through parse, which returns it fully loaded.
	 */
	private DexIndex() {		
	}
	
	public static DexIndex parse(File dexFile) throws IOException, DexException, InstrumentationException {
		DexIndex dexIndex = new DexIndex();
		dexIndex.loadDex(dexFile);
		return dexIndex;
	}
	
	private void loadDex(File dexFile) throws IOException, DexException, InstrumentationException {
		dex = new Dex(dexFile);
		
		// read protoIds
		protoInfos = new ProtoInfo[dex.getTableOfContents().protoIds.size];
        // Protos come first because the method pass below stores a reference into protoInfos by
        // proto index.
        for (int i = 0; i < dex.protoIds().size(); i++) {
	       	ProtoId protoId = dex.protoIds().get(i);
	       	ProtoInfo protoInfo = new ProtoInfo();
	       	protoInfos[i] = protoInfo;
	       	
	       	protoInfo.setDescriptor(protoId.toString());
	       	protoInfo.setProtoId(protoId);
	       	// Parameter types are kept as raw type indexes; the resolver later passes each one to
	       	// keepTypeIndex.
	       	protoInfo.setParameterTypes(dex.readTypeList(protoInfo.getProtoId().getParametersOffset()).getTypes());
        }
        
        // read fieldIds
		fieldInfos = new FieldInfo[dex.getTableOfContents().fieldIds.size];
        for (int i = 0; i < dex.fieldIds().size(); i++) {
        	FieldId fieldId = dex.fieldIds().get(i);
        	FieldInfo fieldInfo = new FieldInfo();
        	fieldInfos[i] = fieldInfo;
        	
        	fieldInfo.setFieldId(fieldId);
        	// The field name is resolved through the string table once here, so later lookups need
        	// no dex access.
        	fieldInfo.setName(dex.strings().get(fieldId.getNameIndex()));
        }
        
        // read methodIds
		methodInfos = new MethodInfo[dex.getTableOfContents().methodIds.size];
        for (int i = 0; i < dex.methodIds().size(); i++) {
        	MethodId methodId = dex.methodIds().get(i);
        	MethodInfo methodInfo = new MethodInfo();
        	methodInfos[i] = methodInfo;
        	
        	// The stored index equals this record's position in methodInfos and in the method id
        	// table.
        	methodInfo.setIndex(i);
        	methodInfo.setMethodId(methodId);
        	methodInfo.setName(dex.strings().get(methodId.getNameIndex()));
        	// This needs protoInfos to be complete already, which is why protos are read first.
        	methodInfo.setProto(protoInfos[methodId.getProtoIndex()]);
        }
        
        // read classDefs
		classInfos = new DexClassInfo[dex.getTableOfContents().typeIds.size];
		classList = new ArrayList<DexClassInfo>();
        for (ClassDef classDef : dex.classDefs()) {
        	ClassData classData = null;
        	// A zero class-data offset means the class defines no fields or methods. The lists set
        	// below then stay empty rather than null.
        	if (classDef.getClassDataOffset() != 0) {
        		classData = dex.readClassData(classDef);
        	}
        	
        	DexClassInfo classInfo = new DexClassInfo(classDef, classData);
        	classInfo.setSplitIndex(classDef.getTypeIndex());
        	classInfo.setName(dex.typeNames().get(classDef.getTypeIndex()));
        	// This slot is keyed by the type index, which lets supertype and interface indexes in
        	// the next pass resolve to this record.
        	classInfos[classDef.getTypeIndex()] = classInfo;
        	classList.add(classInfo);
        	
            // The lists are created even without class data, so callers can iterate members with
            // no null check.
            List<FieldInfo> fieldList = new ArrayList<FieldInfo>();
        	classInfo.setFields(fieldList);
        	List<MethodInfo> methodList = new ArrayList<MethodInfo>();
        	classInfo.setMethods(methodList);
        	
			if (classData != null) {
	        	// read field definitions
	        	ClassData.Field[] fields = classData.allFields();
	        	for (int i = 0; i < fields.length; i++) {
	        		// Field records are shared with fieldInfos. Setting the owner here marks the
	        		// field as defined by this class, so the fallback pass at the end leaves it
	        		// alone.
	        		FieldInfo fieldInfo = fieldInfos[fields[i].getFieldIndex()];
	        		fieldList.add(fieldInfo);
	        		fieldInfo.setOwner(classInfo);
	        		fieldInfo.setField(fields[i]);
	        	}

	        	// read direct method definitions
	        	ClassData.Method[] directMethods = classData.getDirectMethods();
	        	for (int i = 0; i < directMethods.length; i++) {
	        		MethodInfo methodInfo = methodInfos[directMethods[i].getMethodIndex()];
	        		methodList.add(methodInfo);
	        		methodInfo.setOwner(classInfo);
	        		methodInfo.setMethodData(directMethods[i]);
	        		
	        		// Direct methods without the constructor flag are only registered; the naming
	        		// checks below apply to constructors alone.
	        		if ((directMethods[i].getAccessFlags() & ACC_CONSTRUCTOR) != ACC_CONSTRUCTOR) {
	        			continue;
	        		}
	        		
	        		// A static constructor not named <clinit>, or an instance constructor not
	        		// named <init>, makes the whole load fail with an InstrumentationException.
	        		if ((directMethods[i].getAccessFlags() & ACC_STATIC) == ACC_STATIC) {
	        			// static initializer
	        			if (!methodInfo.getName().equals(CLINIT_NAME)) {
	        				throw new InstrumentationException("detected wrong static constructor for class " + classInfo.getName());
	        			}
	        			classInfo.setStaticInitializer(methodInfo);
	        		} else {
	        			// instance constructor
	        			if (!methodInfo.getName().equals(INIT_NAME)) {
	        				throw new InstrumentationException("detected wrong constructor for class " + classInfo.getName());
	        			}
	        			// Only the instance constructor whose prototype text equals this exact
	        			// descriptor becomes the default constructor. Any other <init> overload is
	        			// registered as a member but not recorded there.
	        			if (!methodInfo.getProto().getDescriptor().equals("V: V ()")) {
	        				// ignore this constructor
	        			} else {
	        				classInfo.setDefaultConstructor(methodInfo);
	        			}
	        		}
	        	}
	        	
	        	// read virtual method definitions
	        	ClassData.Method[] virtualMethods = classData.getVirtualMethods();
	        	// Virtual methods are registered like direct ones but get no constructor checks.
	        	for (int i = 0; i < virtualMethods.length; i++) {
	        		MethodInfo methodInfo = methodInfos[virtualMethods[i].getMethodIndex()];
	        		methodList.add(methodInfo);
	        		methodInfo.setOwner(classInfo);
	        		methodInfo.setMethodData(virtualMethods[i]);
	        	}
			}
        }
        
        // read superclass and interface info
        for (DexClassInfo classInfo : classList) {
        	// This runs as a separate pass after all class defs, so a supertype defined later in
        	// the file is already in classInfos.
        	ClassDef classDef = classInfo.getClassDef();
        	
        	// A negative supertype index means the class has no superclass.
        	if (classDef.getSupertypeIndex() >= 0) {
        		DexClassInfo superType = classInfos[classDef.getSupertypeIndex()];
        		// A superclass defined outside this dex has a null slot and is not linked, so
        		// hierarchy walks stop at the dex boundary.
        		if (superType != null) {
        			classInfo.setSuperClass(superType);
        		}
        	}
        	
            List<DexClassInfo> interfaces = new ArrayList<DexClassInfo>();
        	classInfo.setInterfaces(interfaces);
        	
        	// A zero interfaces offset means no interface list. Interfaces without a class
        	// definition here are dropped from the list.
        	if (classDef.getInterfacesOffset() > 0) {
        		for (int i = 0; i < classDef.getInterfaces().length; i++) {
        			DexClassInfo interfaceType = classInfos[classDef.getInterfaces()[i]];
	        		if (interfaceType != null) {
	        			interfaces.add(interfaceType);
	        		}
	        	}
        	}
        	
        	// Annotations are attached here, per class, to the class record and to the field and
        	// method records named in its directory.
        	readClassAnnotations(classInfo);
        }
        
        // add methods/fields without known class owner by declaring class
        for (MethodInfo methodInfo : methodInfos) {
        	// Methods that are only referenced, and not defined by any class here, get their
        	// declaring class as owner. That owner is null when the declaring class is not in this
        	// dex.
        	if (methodInfo.getOwner() == null) {
        		methodInfo.setOwner(classInfos[methodInfo.getMethodId().getDeclaringClassIndex()]);
        	}
        }
        for (FieldInfo fieldInfo : fieldInfos) {
        	// Same fallback for fields: the declaring class is used as owner only when it has a
        	// record in this dex.
        	if (fieldInfo.getOwner() == null && classInfos[fieldInfo.getFieldId().getDeclaringClassIndex()] != null) {
        		fieldInfo.setOwner(classInfos[fieldInfo.getFieldId().getDeclaringClassIndex()]);
        	}
        }
	}

	/**
	 * Parses the annotations directory at the class's offset. The directory is a header of four
	 * ints followed by (index, offset) pairs for fields, methods and parameter lists, read in that
	 * order from one cursor.
	 */
	private void readClassAnnotations(DexClassInfo classInfo) {
		int annotationsOffset = classInfo.getClassDef().getAnnotationsOffset();

		if (annotationsOffset == 0) {
			return;
		}
		
		Dex.Section section = dex.open(annotationsOffset);
		// The section is a sequential cursor, so the header ints must be read in exactly this
		// order.
		int classAnnotationOffset   = section.readInt();
		int fieldsSize              = section.readInt();
		int methodsSize             = section.readInt();
		int parameterAnnotationSize = section.readInt();

		// The three pair lists follow each other directly after the header. Reading them before
		// the annotation sets keeps all directory data on this cursor, because each set is read
		// through its own newly opened section.
		AnnotationOffsetEntry[] fieldEntries = readAnnotationEntries(section, fieldsSize);
		AnnotationOffsetEntry[] methodEntries = readAnnotationEntries(section, methodsSize);
		AnnotationOffsetEntry[] parameterEntries = readAnnotationEntries(section, parameterAnnotationSize);
		
		if (classAnnotationOffset != 0) {
			classInfo.setAnnotations(readAnnotationSet(classAnnotationOffset));
		}
		for (int i = 0; i < fieldEntries.length; i++) {
			// The entry index is a field id index, so it goes straight into fieldInfos; method and
			// parameter entries use methodInfos the same way.
			fieldInfos[fieldEntries[i].index].setAnnotations(readAnnotationSet(fieldEntries[i].annotationOffset));
		}
		for (int i = 0; i < methodEntries.length; i++) {
			methodInfos[methodEntries[i].index].setAnnotations(readAnnotationSet(methodEntries[i].annotationOffset));
		}
		for (int i = 0; i < parameterEntries.length; i++) {
			methodInfos[parameterEntries[i].index].setParameterAnnotations(readParameterAnnotations(parameterEntries[i].annotationOffset));
		}
	}

	/**
	 * Reads size consecutive pairs of ints; a size of zero yields an empty array, so the loops in
	 * readClassAnnotations do nothing.
	 */
	private AnnotationOffsetEntry[] readAnnotationEntries(Dex.Section section, int size) {
		AnnotationOffsetEntry[] entries = new AnnotationOffsetEntry[size];
		for (int i = 0; i < size; i++) {
			entries[i] = new AnnotationOffsetEntry();
			entries[i].index = section.readInt();
			entries[i].annotationOffset = section.readInt();
		}
		return entries;
	}

	/**
	 * Returns one slot per entry in the list; an entry with a zero offset leaves its slot null
	 * instead of holding an empty set.
	 */
	private Annotation[][] readParameterAnnotations(int annotationSetListOffset) {
		int[] annotationSetOffsets = readIntArray(annotationSetListOffset);
		Annotation[][] annotationSets = new Annotation[annotationSetOffsets.length][];
		for (int i = 0; i < annotationSetOffsets.length; i++) {
			annotationSets[i] = annotationSetOffsets[i] == 0 ? null : readAnnotationSet(annotationSetOffsets[i]);
		}
		return annotationSets;
	}
	
	/**
	 * Each int in the set is the offset of one annotation item, decoded by readAnnotation.
	 */
	private Annotation[] readAnnotationSet(int annotationSetOffset) {
		int[] annotationOffsets = readIntArray(annotationSetOffset);
		Annotation[] annotations = new Annotation[annotationOffsets.length];
		for (int i = 0; i < annotationOffsets.length; i++) {
			annotations[i] = readAnnotation(annotationOffsets[i]);
		}
		return annotations;
	}

	/**
	 * Reads a size-prefixed list of ints at the given offset; a zero offset returns null instead
	 * of an array.
	 */
	private int[] readIntArray(int annotationSetOffset) {
		if (annotationSetOffset == 0) {
			return null;
		}
		
		Dex.Section section = dex.open(annotationSetOffset);
		int size = section.readInt();
		int[] entries = new int[size];
		
		for (int i = 0; i < size; i++) {
			entries[i] = section.readInt();
		}
		
		return entries;
	}
	
	/**
	 * A zero offset yields null; otherwise a fresh section is opened so reading does not disturb
	 * any other cursor.
	 */
	private Annotation readAnnotation(int annotationOffset) {
		if (annotationOffset == 0) {
			return null;
		}
		
		Dex.Section section = dex.open(annotationOffset);
		return section.readAnnotation();
	}
	
    /**
     * One directory pair: an id index (field or method) and the offset of the data that belongs to
     * it.
     */
    private class AnnotationOffsetEntry {
    	public int index;
    	public int annotationOffset;
    }
}
