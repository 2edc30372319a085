/*
 * Computes which classes of a dex must be kept, by a worklist reachability walk over methods.
 * computeKeepSet resets state, then seeds from the application class and its attachBaseContext,
 * adds annotation types and classes matched by name or package, expands by the member references
 * of everything kept, and adds classes with runtime-visible annotations. Each phase marks methods
 * through enqueueMethod, and drainWorklist scans them for class, field and method references.
 * keepMembers switches between full tracing and an owner-only mode. All phases share the instance
 * sets.
 */
package com.dynatrace.android.instrumentation.multidex;

import static com.android.dx.rop.code.AccessFlags.ACC_ANNOTATION;

import com.android.dex.Annotation;
import com.android.dex.Code;
import com.android.dex.EncodedValueReader;
import com.android.dx.io.Opcodes;
import com.android.dx.io.instructions.DecodedInstruction;
import com.dynatrace.android.instrumentation.InstrumentationException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultidexKeepResolver {
	
	private final static byte FLAG_RUNTIME_ANNOTATION  = 0x01;
	private final static byte FLAG_ANNOTATION_CLASS    = 0x02;
	
	/**
	 * Methods waiting to be scanned. enqueueMethod pushes and drainWorklist pops from the same
	 * end, so the walk is depth-first.
	 */
	private Deque<MethodInfo> worklist;
	private Set<DexClassInfo> keepClasses;
	/**
	 * Every method ever enqueued in this run, which limits each method to one scan.
	 */
	private Set<MethodInfo> keepMethods;
	private DexIndex dexIndex;

	// internal types for annotations
	private int enclosingClassType;
	/**
	 * Type indexes resolved once in the constructor. When a descriptor is absent from the dex,
	 * findTypeIndex yields a negative value and no annotation type index matches that check.
	 */
	private int enclosingMethodType;
	private int memberClassesType;
	private int throwsType;

	/**
	 * Classes seen being instantiated, plus the application class. They are matched both ways
	 * against the calls in virtualMethods and interfaceMethods: a new class is checked against
	 * earlier calls, and a new call against earlier classes.
	 */
	private Set<DexClassInfo> visitedClasses;
	private Set<MethodInfo> virtualMethods;
	private HashSet<MethodInfo> interfaceMethods;
	/**
	 * True means referenced methods are enqueued themselves and their classes' initializers are
	 * traced. False means only the classes owning referenced members are kept.
	 */
	private boolean keepMembers;



	public MultidexKeepResolver(DexIndex dexIndex) {
		this.dexIndex = dexIndex;
		this.enclosingClassType = dexIndex.dex.findTypeIndex("Ldalvik/annotation/EnclosingClass;");
		this.enclosingMethodType = dexIndex.dex.findTypeIndex("Ldalvik/annotation/EnclosingMethod;");
		this.memberClassesType = dexIndex.dex.findTypeIndex("Ldalvik/annotation/MemberClasses;");
		this.throwsType = dexIndex.dex.findTypeIndex("Ldalvik/annotation/Throws;");
		
		// The annotation type indexes are set before initSets, and they stay fixed across later
		// computeKeepSet runs on the same resolver.
		initSets();
	}
	
	/**
	 * Replaces every set with a new empty one. The set given to setKeepClasses is therefore
	 * dropped by computeKeepSet, which calls this first.
	 */
	private void initSets() {
		keepMethods = new HashSet<MethodInfo>();
		worklist = new ArrayDeque<MethodInfo>();
		keepClasses = new HashSet<DexClassInfo>();
		visitedClasses = new HashSet<DexClassInfo>();
		virtualMethods = new HashSet<MethodInfo>();
		interfaceMethods = new HashSet<MethodInfo>();
		keepMembers = true;
	}
	
	/**
	 * Names in classList come from dex type names. The application class therefore has to be given
	 * in descriptor form, and a name that no class matches aborts with an exception.
	 */
	private void markApplicationClass(String applicationClass) throws InstrumentationException {
		DexClassInfo appClassInfo = null;
		for (int i = 0; i < dexIndex.classList.size(); i++) {
			if (dexIndex.classList.get(i).getName().equals(applicationClass)) {
				appClassInfo = dexIndex.classList.get(i);
				break;
			}
		}
		if (appClassInfo == null) {
			throw new InstrumentationException("missing application class '" + applicationClass + "' in primary dex file");
		}
		
		// Marking it visited lets later virtual and interface calls be matched against this
		// class's overrides.
		visitedClasses.add(appClassInfo);
		keepClassWithSupertypes(appClassInfo);
		
		// A false result, whether the method is missing, has no owner or was already enqueued,
		// aborts the run.
		MethodInfo methodInfo = appClassInfo.findMethodInHierarchy("attachBaseContext", "VL: V (Landroid/content/Context;)");
		if (!enqueueMethod(methodInfo)) {
			throw new InstrumentationException("missing multidex implementation of method attachBaseContext from application class '" + applicationClass + "'");
		}
	}
	
	/**
	 * The phase order matters: expandKeepSet works in owner-only mode on everything kept by the
	 * first three phases. keepAnnotatedClasses adds classes without tracing them. The returned set
	 * is the live internal set, not a copy.
	 */
	public Set<DexClassInfo> computeKeepSet(String applicationClass, Set<String> keepClasses, Set<String> keepPackages) throws InstrumentationException {
		initSets();
		
		keepApplicationClass(applicationClass);
		keepAnnotationTypes();
		keepMatchingClasses(keepClasses, keepPackages);
		expandKeepSet();
		keepAnnotatedClasses();
		
		return this.keepClasses;
	}
	
	public Set<DexClassInfo> getKeepClasses() {
		return keepClasses;
	}
	
	public void setKeepClasses(Set<DexClassInfo> keepClasses) {
		this.keepClasses = keepClasses;
	}
	
	public void keepApplicationClass(String applicationClass) throws InstrumentationException {
		this.keepMembers = true;
		markApplicationClass(applicationClass);
		drainWorklist();
	}
	
	public void keepAnnotationTypes() throws InstrumentationException {
		this.keepMembers = true;
		for (DexClassInfo classInfo : dexIndex.classList) {
			if ((classInfo.getClassDef().getAccessFlags() & ACC_ANNOTATION) == ACC_ANNOTATION) {
				keepClass(classInfo);
			}
		}
		drainWorklist();
	}
	
	public void keepMatchingClasses(Set<String> keepClasses, Set<String> keepPackages) throws InstrumentationException {
		this.keepMembers = true;
		
		// keep explicitly listed classes and their methods
		for (DexClassInfo classInfo : dexIndex.classList) {
			// Classes already kept are skipped, so keepClass does not enqueue their members again.
			if (this.keepClasses.contains(classInfo)) {
				continue;
			}
			
			String className = classInfo.getName();
			if (keepClasses.contains(className)) {
				keepClass(classInfo);
				continue;
			}
			
			for (String keepPackage : keepPackages) {
				// This is a plain string prefix on the descriptor. For example, the prefix
				// Lcom/foo also matches Lcom/foobar/X;.
				if (className.startsWith(keepPackage)) {
					keepClass(classInfo);
					break;
				}
			}
		}
		drainWorklist();
	}
	
	/**
	 * Marks all classes used by the members of the classes in the current keep set.
	 */
	public void expandKeepSet() throws InstrumentationException {
		// The mode is switched before the snapshot, so all drained methods only keep owners.
		// Copying the set is required because keepClassMembers adds to keepClasses while the loop
		// runs, which would break iteration over the live set. Only classes kept before this call
		// get their members enqueued.
		keepMembers = false;
		List<DexClassInfo> currentKeepClasses = new ArrayList<DexClassInfo>(this.keepClasses);
		for (DexClassInfo classInfo : currentKeepClasses) {
			keepClassMembers(classInfo);
		}
		drainWorklist();
	}
	
	/**
	 * Marks all classes with "runtime" annotations on the class, its fields, methods or
	 * method parameters as keep-list.
	 */
	public void keepAnnotatedClasses() {
		// Classes found here are added directly to keepClasses: supertypes are not walked and
		// nothing is enqueued, so their references are not followed.
		Annotation[][] annotations;
		
		classLoop:
		for (DexClassInfo classInfo : dexIndex.classList) {
			if (keepClasses.contains(classInfo)) {
				continue;
			}
			
			if (hasRuntimeAnnotation(classInfo.getAnnotations())) {
				keepClasses.add(classInfo);
				continue;
			}
			
			for (FieldInfo fieldInfo : classInfo.getFields()) {
				if (hasRuntimeAnnotation(fieldInfo.getAnnotations())) {
					keepClasses.add(classInfo);
					continue classLoop;
				}
			}
			
			for (MethodInfo methodInfo : classInfo.getMethods()) {
				if (hasRuntimeAnnotation(methodInfo.getAnnotations())) {
					keepClasses.add(classInfo);
					break;
				}
				
				if (methodInfo.getParameterAnnotations() != null) {
					annotations = methodInfo.getParameterAnnotations();
					for (Annotation[] annotationSet : annotations) {
						if (hasRuntimeAnnotation(annotationSet)) {
							keepClasses.add(classInfo);
							continue classLoop;
						}							
					}
				}
			}
		}
	}
	
	/**
	 * A null set, as on classes, fields or parameters with no annotations, counts as having no
	 * runtime annotation.
	 */
	private boolean hasRuntimeAnnotation(Annotation[] annotationSet) {
		if (annotationSet == null) {
			return false;
		}

		for (Annotation annotation : annotationSet) {
			// runtime visibility
			if (annotation.getVisibility() == 1) {
				return true;
			}
		}
		return false;
	}
	
	private void drainWorklist() throws InstrumentationException {
		while (!worklist.isEmpty()) {
			MethodInfo info = worklist.pop();
			DexClassInfo mainOwner = info.getOwner();
			
			// Each drained method keeps its owner with supertypes, its return and parameter types,
			// and in full mode the owner's initializers.
			keepClassWithSupertypes(mainOwner);
			keepTypeIndex(info.getProto().getProtoId().getReturnTypeIndex());
			for (short parameterType : info.getProto().getParameterTypes()) {
				keepTypeIndex(parameterType);
			}
			if (info.getAnnotations() != null) {
				for (Annotation annotation : info.getAnnotations()) {
					// system visibility
					if (annotation.getVisibility() == 2) {
						// For a Throws annotation, keepAnnotationArrayTypes keeps the classes
						// listed in the annotation's array of type values.
						if (annotation.getTypeIndex() == throwsType) {
							keepAnnotationArrayTypes(annotation); 
						}
					}
				}
			}
			
			// Bytecode is decoded only at this point, so methods never reached are never decoded.
			info.decodeCode(dexIndex.dex);
			
			Code code = info.getCode();
			
			if (code != null) {
				// Catch types without a class definition in this dex have null slots, which
				// keepClassWithSupertypes ignores.
				for (Code.CatchHandler catchHandler : code.getCatchHandlers()) {
					for (int typeIndex : catchHandler.getTypeIndexes()) {
						keepClassWithSupertypes(dexIndex.classInfos[typeIndex]);
					}
				}
			}
			
			DecodedInstruction[] instructions = info.getInstructions();
			// a method without code: enqueue the matching method of the super class
			if (instructions == null) {
				// In full mode a method without code hands over to the superclass's matching
				// method. Owner-only mode just moves on to the next method.
				if (keepMembers && mainOwner.getSuperClass() != null) {
					DexClassInfo superClass = mainOwner.getSuperClass();
					MethodInfo superClassMethod = superClass.findMatchingMethod(info);
					enqueueMethod(superClassMethod);
				}
				continue;
			}
			
			for (int j = 0; j < instructions.length; j++) {
				if (instructions[j] == null) {
					continue;
				}
				switch (instructions[j].getOpcode()) {
				// classes
				case Opcodes.CONST_CLASS:
				case Opcodes.CHECK_CAST:
				case Opcodes.INSTANCE_OF:
					keepTypeIndex(instructions[j].getIndex());
					break;

				case Opcodes.NEW_INSTANCE:
					if (keepMembers) {
						// In full mode the instantiated class is recorded as visited, and its
						// overrides of virtual and interface methods already called are enqueued.
						enqueueInheritedMethods(dexIndex.classInfos[instructions[j].getIndex()]);
					} else {
						keepClassWithSupertypes(dexIndex.classInfos[instructions[j].getIndex()]);
					}
					break;

				case Opcodes.NEW_ARRAY:
					// The index names the array type itself. For example, [Lcom/a/B; keeps
					// Lcom/a/B;, while primitive arrays keep nothing.
					keepArrayElementType(dexIndex.dex.typeNames().get(instructions[j].getIndex()));
					break;
					
				case Opcodes.FILLED_NEW_ARRAY:
				case Opcodes.FILLED_NEW_ARRAY_RANGE:
					keepArrayElementType(dexIndex.dex.typeNames().get(instructions[j].getIndex()));
					break;

				// fields
				case Opcodes.IGET:
				case Opcodes.IGET_WIDE:
				case Opcodes.IGET_BOOLEAN:
				case Opcodes.IGET_BYTE:
				case Opcodes.IGET_CHAR:
				case Opcodes.IGET_SHORT:
				case Opcodes.IPUT:
				case Opcodes.IPUT_WIDE:
				case Opcodes.IPUT_BOOLEAN:
				case Opcodes.IPUT_BYTE:
				case Opcodes.IPUT_CHAR:
				case Opcodes.IPUT_SHORT:
				case Opcodes.SGET:
				case Opcodes.SGET_WIDE:
				case Opcodes.SGET_BOOLEAN:
				case Opcodes.SGET_BYTE:
				case Opcodes.SGET_CHAR:
				case Opcodes.SGET_SHORT:
				case Opcodes.SPUT:
				case Opcodes.SPUT_WIDE:
				case Opcodes.SPUT_BOOLEAN:
				case Opcodes.SPUT_BYTE:
				case Opcodes.SPUT_CHAR:
				case Opcodes.SPUT_SHORT:
					// Primitive field accesses keep only the field's owner, because the field type
					// has no class to keep.
					keepFieldOwner(dexIndex.fieldInfos[instructions[j].getIndex()]);
					break;

				case Opcodes.IGET_OBJECT:
				case Opcodes.IPUT_OBJECT:
				case Opcodes.SGET_OBJECT:
				case Opcodes.SPUT_OBJECT:
					if (keepMembers) {
						// Object field accesses in full mode also keep the field's declared type.
						keepField(dexIndex.fieldInfos[instructions[j].getIndex()]);
					} else {
						keepFieldOwner(dexIndex.fieldInfos[instructions[j].getIndex()]);
					}
					break;

				// methods
				case Opcodes.INVOKE_VIRTUAL:
				case Opcodes.INVOKE_VIRTUAL_RANGE:
					if (keepMembers) {
						keepVirtualMethod(dexIndex.methodInfos[instructions[j].getIndex()]);
					} else {
						keepMethodOwner(dexIndex.methodInfos[instructions[j].getIndex()]);
					}
					break;
					
				case Opcodes.INVOKE_INTERFACE:
				case Opcodes.INVOKE_INTERFACE_RANGE:
					if (keepMembers) {
						keepInterfaceMethod(dexIndex.methodInfos[instructions[j].getIndex()]);
					} else {
						keepMethodOwner(dexIndex.methodInfos[instructions[j].getIndex()]);
					}
					break;
					
				case Opcodes.INVOKE_SUPER:
				case Opcodes.INVOKE_STATIC:
				case Opcodes.INVOKE_DIRECT:
				case Opcodes.INVOKE_SUPER_RANGE:
				case Opcodes.INVOKE_STATIC_RANGE:
				case Opcodes.INVOKE_DIRECT_RANGE:
					if (keepMembers) {
						// Direct, static and super calls have a fixed target, so the target itself
						// is enqueued without any subclass matching.
						enqueueMethod(dexIndex.methodInfos[instructions[j].getIndex()]);
					} else {
						keepMethodOwner(dexIndex.methodInfos[instructions[j].getIndex()]);
					}
					break;
				}
				
			}
		}
	}



	/**
	 * Keeps the field's declared type and its owner; a null field returns false and keeps nothing.
	 */
	private boolean keepField(FieldInfo fieldInfo) throws InstrumentationException {
		if (fieldInfo == null) {
			return false;
		}
		keepTypeIndex(fieldInfo.getFieldId().getTypeIndex());
		keepFieldOwner(fieldInfo);
		return true;
	}
	
	/**
	 * A null field, or a field whose owner is null, keeps nothing.
	 */
	private boolean keepFieldOwner(FieldInfo fieldInfo) throws InstrumentationException {
		if (fieldInfo == null) {
			return false;
		}
		keepClassWithSupertypes(fieldInfo.getOwner());
		return true;
	}
	
	private boolean keepMethodOwner(MethodInfo methodInfo) throws InstrumentationException {
		if (methodInfo == null) {
			return false;
		}
		keepClassWithSupertypes(methodInfo.getOwner());
		return true;
	}

	/**
	 * Returns true only when the method is newly queued. Methods whose owner is null, meaning they
	 * are declared outside this dex, are never queued. Adding to keepMethods at push time stops
	 * duplicates even before the scan.
	 */
	private boolean enqueueMethod(MethodInfo methodInfo) {
		if (methodInfo == null) {
			return false;
		}
		if (methodInfo.getOwner() == null) {
			return false;
		}
		if (keepMethods.contains(methodInfo)) {
			return false;
		}
		worklist.push(methodInfo);
		keepMethods.add(methodInfo);
		
		return true;
	}
	
	/**
	 * The visited check makes each class match the call sets only once; classes instantiated later
	 * are handled by keepVirtualMethod and keepInterfaceMethod instead.
	 */
	private void enqueueInheritedMethods(DexClassInfo classInfo) {
		if (classInfo == null) {
			return;
		}
		if (visitedClasses.contains(classInfo)) {
			return;
		}
		visitedClasses.add(classInfo);
		
		for (MethodInfo methodInfo : virtualMethods) {
			// check if super class/interface method is implemented in visited class
			if (classInfo.inheritsFrom(methodInfo.getOwner())) {
				MethodInfo method = classInfo.findMatchingMethod(methodInfo);
				enqueueMethod(method);
			}
		}
		
		for (MethodInfo methodInfo : interfaceMethods) {
			// check if super class/interface method is implemented in visited class
			if (classInfo.implementsInterface(methodInfo.getOwner())) {
				MethodInfo method = classInfo.findMatchingMethod(methodInfo);
				enqueueMethod(method);
			}
		}

	}
	
	private boolean keepVirtualMethod(MethodInfo methodInfo) {
		// Only the first virtual call for a method does the matching; repeats are rejected by
		// virtualMethods.
		enqueueMethod(methodInfo);
		if (methodInfo == null || methodInfo.getOwner() == null || !virtualMethods.add(methodInfo)) {
			return false;
		}
		
		// Each class already instantiated that inherits from the method's owner gets its matching
		// method enqueued.
		for (DexClassInfo visitedClass : visitedClasses) {
			if (visitedClass.inheritsFrom(methodInfo.getOwner())) {
				enqueueMethod(visitedClass.findMatchingMethod(methodInfo));
			}
		}
		return true;
	}

	private boolean keepInterfaceMethod(MethodInfo methodInfo) {
		// The call target is enqueued whatever happens next; the add to interfaceMethods then
		// limits the matching against visited classes to the first call.
		enqueueMethod(methodInfo);
		if (methodInfo == null || methodInfo.getOwner() == null || !interfaceMethods.add(methodInfo)) {
			return false;
		}
		
		for (DexClassInfo visitedClass : visitedClasses) {
			if (visitedClass.implementsInterface(methodInfo.getOwner())) {
				enqueueMethod(visitedClass.findMatchingMethod(methodInfo));
			}
		}
		return true;
	}

	/**
	 * Every method of the class is enqueued. Field types are kept only where the type index has a
	 * class record or is an object array type.
	 */
	private void keepClassMembers(DexClassInfo classInfo) throws InstrumentationException {
		for (MethodInfo method : classInfo.getMethods()) {
			enqueueMethod(method);
		}

		for (FieldInfo field : classInfo.getFields()) {
			keepTypeIndex(field.getFieldId().getTypeIndex());
		}
	}
	
	/**
	 * Classes that are already kept return early. A class kept earlier only as an owner therefore
	 * does not get its members enqueued along this path.
	 */
	private void keepClass(DexClassInfo classInfo) throws InstrumentationException {
		if (classInfo == null) {
			return;
		}
		if (keepClasses.contains(classInfo)) {
			return;
		}
		
		keepClassWithSupertypes(classInfo);
		keepClassMembers(classInfo);
	}
	
	/**
	 * Walks the superclass and interface links with an explicit stack. The walk stops at any type
	 * that is already kept, so a shared supertype is processed once.
	 */
	private void keepClassWithSupertypes(DexClassInfo classInfo) throws InstrumentationException {
		if (classInfo == null) {
			return;
		}
		
		Deque<DexClassInfo> queue;
		queue = new ArrayDeque<DexClassInfo>();

		queue.push(classInfo);
        while (!queue.isEmpty()) {
        	DexClassInfo type = queue.pop();
        	if (!keepClasses.add(type)) {
        		continue;
        	}

			if (keepMembers) {
				// In full mode, keeping a class also traces its static initializer and its default
				// constructor; null values are ignored by enqueueMethod.
				enqueueMethod(type.getStaticInitializer());
				enqueueMethod(type.getDefaultConstructor());
			}
			
			DexClassInfo superType = type.getSuperClass();
        	if (superType != null) {
        		queue.push(superType);
        	}

        	for (DexClassInfo interfaceType : type.getInterfaces()) {
        		queue.push(interfaceType);
        	}
        	
        	// check for annotation references to be kept
        	if (type.getAnnotations() != null) {
	        	for (Annotation annotation : type.getAnnotations()) {
	        		// system visibility
	    			if (annotation.getVisibility() == 2) {
	    				// EnclosingClass keeps the class named in the annotation, and
	    				// EnclosingMethod keeps the owner of the method named in it.
	    				if (annotation.getTypeIndex() == enclosingClassType) {
	    					keepAnnotationType(annotation);
	    				} else if (annotation.getTypeIndex() == enclosingMethodType) {
	    					keepAnnotationMethod(annotation);
	    				} else if (annotation.getTypeIndex() == memberClassesType) {
	    					// don't explicitly keep inner classes if we are keeping all class members anyway
	    					if (keepMembers) {
	    						// DO NOTHING
	    					} else {
	    						keepAnnotationArrayTypes(annotation);
	    					}
	    				}
	    			}
	    		}
        	}
        }
	}
	
	/**
	 * Types defined in the dex are kept directly. For any other type, only array descriptors lead
	 * anywhere, through their element class.
	 */
	private void keepTypeIndex(int typeIndex) throws InstrumentationException {
		DexClassInfo classInfo = dexIndex.classInfos[typeIndex];
		if (classInfo != null) {
			keepClassWithSupertypes(classInfo);
		} else {
			String descriptor = dexIndex.dex.typeNames().get(typeIndex);
			if (descriptor.startsWith("[")) {
				keepArrayElementType(descriptor);
			}
		}
	}

	private void keepArrayElementType(String descriptor) throws InstrumentationException {
		if (!descriptor.endsWith(";")) {
			// either primitive or invalid type
			return;
		}
		
		int depth = 0;
		while (descriptor.charAt(depth) == '[' && depth < descriptor.length()) {
			depth++;
		}
		if (depth <= 0 || depth >= descriptor.length()) {
			throw new InstrumentationException("expecting array type instead of type '" + descriptor + "'");
		}
		
		int classIndex = dexIndex.dex.findTypeIndex(descriptor.substring(depth));
		// A negative result from findTypeIndex means the element type is absent from the dex, and
		// nothing is kept.
		if (classIndex >= 0) {
			keepClassWithSupertypes(dexIndex.classInfos[classIndex]);
		}
	}
	
	/**
	 * The annotation must have exactly one element; its name is skipped and each type in its array
	 * value is kept.
	 */
	private void keepAnnotationArrayTypes(Annotation annotation) throws InstrumentationException {
		EncodedValueReader reader = annotation.getReader();
		if (reader.readAnnotation() != 1) {
			throw new InstrumentationException("invalid number of annotation entries");
		}
		reader.readAnnotationName();
		int valueLength = reader.readArray();

		for (int j = 0; j < valueLength; j++) {
			keepClassWithSupertypes(dexIndex.classInfos[reader.readType()]);
		}
	}
	
	private void keepAnnotationType(Annotation annotation) throws InstrumentationException {
		EncodedValueReader reader = annotation.getReader();
		if (reader.readAnnotation() != 1) {
			throw new InstrumentationException("invalid number of annotation entries");
		}
		reader.readAnnotationName();
		keepClassWithSupertypes(dexIndex.classInfos[reader.readType()]);
	}
	
	private void keepAnnotationMethod(Annotation annotation) throws InstrumentationException {
		EncodedValueReader reader = annotation.getReader();
		if (reader.readAnnotation() != 1) {
			throw new InstrumentationException("invalid number of annotation entries");
		}
		reader.readAnnotationName();
		// The single element is a method index; that method's owner is kept, while the method
		// itself is not enqueued.
		keepClassWithSupertypes(dexIndex.methodInfos[reader.readMethod()].getOwner());
	}
	
}
