/*
 * Finds how many leading classes of a dex archive can stay in the primary dex before the number of
 * distinct method ids they need goes over a limit. countMainDexClasses first adds the method ids
 * of the must-keep classes to keptIndices, then walks the archive's classList in order, adding
 * each class's ids until the set grows past the limit. collectKeepIndices feeds the shared
 * keptIndices set with three kinds of id: a class's own methods, every method its code invokes,
 * and the method named by its EnclosingMethod annotation. keptIndices is rebuilt on each call to
 * countMainDexClasses, so collectKeepIndices only works after that call has created it.
 */
package com.dynatrace.android.instrumentation.multidex;

import com.android.dex.Annotation;
import com.android.dex.EncodedValueReader;
import com.android.dx.io.Opcodes;
import com.android.dx.io.instructions.DecodedInstruction;
import com.dynatrace.android.instrumentation.DexMergeSkipException;
import com.dynatrace.android.instrumentation.InstrumentationException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MainDexClassifier {
	private DexIndex archive;
	
	/**
	 * Type id of dalvik.annotation.EnclosingMethod in this dex, looked up once so
	 * collectKeepIndices can compare annotation types by plain int.
	 */
	private int enclosingMethodTypeIndex;
	
	/**
	 * Distinct method ids counted so far; a Set, so a method invoked from many classes is counted
	 * once.
	 */
	private Set<Integer> keptIndices;

	public MainDexClassifier(DexIndex archive) {
		this.archive = archive;

		this.enclosingMethodTypeIndex = this.archive.dex.findTypeIndex(
						"Ldalvik/annotation/EnclosingMethod;");
	}
	
	/**
	 * Returns a position in classList: the classes before it fit under maxPrimaryDexMethodIds
	 * together with the must-keep classes. A negative limit only fills keptIndices from mustKeep
	 * and returns 0. A limit at or above the dex's total method-id count returns every class,
	 * since nothing can overflow.
	 */
	public int countMainDexClasses(Set<DexClassInfo> mustKeep, int maxPrimaryDexMethodIds) throws InstrumentationException {
		boolean onlyCollectMustKeep = false;
		
		// First the simpler cases
		if(maxPrimaryDexMethodIds < 0) {
			onlyCollectMustKeep = true;
		} else {
			if(maxPrimaryDexMethodIds >= this.archive.dex.getTableOfContents().methodIds.size)
				return this.archive.classList.size();
		}
		
		this.keptIndices = new HashSet<Integer>();
		if(mustKeep != null) {
			Iterator<DexClassInfo> it = mustKeep.iterator();
			while(it.hasNext()) {
				this.collectKeepIndices(it.next());
				
				// The must-keep classes alone go over the limit, so no split can honour them.
				if(!onlyCollectMustKeep && this.keptIndices.size() > maxPrimaryDexMethodIds)
					throw new DexMergeSkipException("can't shrink primary dex file");
			}
		}
		
		if(onlyCollectMustKeep) {
			// We only needed to compute the "must keeps"
			return 0;
		} else {
			// Now the real deal
			int mainDexCount = 0;
			int i = 0;
			boolean limitReached = false;
			do {
				DexClassInfo clazz = this.archive.classList.get(i);
				i++;
				// Must-keep classes are already counted, so they are skipped here, but they still
				// take a position in i.
				if(mustKeep == null || !mustKeep.contains(clazz)) {
					this.collectKeepIndices(clazz);
					if(this.keptIndices.size() > maxPrimaryDexMethodIds) {
						limitReached = true;
					}
				}
			} while(i < this.archive.classList.size() && !limitReached);
			
			if(limitReached) {
				// The class that pushed the set past the limit is left out. Example: limit 100,
				// with set sizes 40, 90 and 120 after classes 0, 1 and 2, gives i = 3 and a count
				// of 2.
				mainDexCount = i-1;
			} else {
				mainDexCount = i;
			}
			
			return mainDexCount;
		}
	}
	
	/**
	 * Adds to keptIndices every method id that this class would need in the same dex. The ids come
	 * from its own methods, the methods its instructions invoke, and its enclosing method.
	 */
	private void collectKeepIndices(DexClassInfo clazz) throws InstrumentationException {
		if (clazz.getAnnotations() != null) {
			for (Annotation annotation : clazz.getAnnotations()) {
				if (annotation.getTypeIndex() == this.enclosingMethodTypeIndex) {
					EncodedValueReader reader = annotation.getReader();
					/*
					 * The dalvik.annotation.EnclosingMethod should
					 * have only a single pair name = value, where
					 * value is a method type.
					 */
					if(reader.readAnnotation() != 1)
						throw new InstrumentationException("invalid number of annotation entries");
					reader.readAnnotationName();		// drop method name
					// The enclosing method's id counts toward the limit like any other method the
					// class refers to.
					this.keptIndices.add(reader.readMethod());
					break;
				}
			}
		}

		// Add the method indices of the class's methods and of the methods they invoke
		for(MethodInfo method : clazz.getMethods()) {
			// Decodes the method's code into instructions; getInstructions depends on this call
			// having run.
			method.decodeCode(this.archive.dex);
			this.keptIndices.add(method.getIndex());
			
			DecodedInstruction[] ins = method.getInstructions();
			if(ins == null) continue;
			for(int i = 0; i < ins.length; i++) {
				// Null slots in the decoded array hold no instruction and are skipped.
				if(ins[i] == null) continue;
				switch(ins[i].getOpcode()) {
					case Opcodes.INVOKE_VIRTUAL:
					case Opcodes.INVOKE_SUPER:
					case Opcodes.INVOKE_DIRECT:
					case Opcodes.INVOKE_STATIC:
					case Opcodes.INVOKE_INTERFACE:
					case Opcodes.INVOKE_VIRTUAL_RANGE:
					case Opcodes.INVOKE_SUPER_RANGE:
					case Opcodes.INVOKE_DIRECT_RANGE:
					case Opcodes.INVOKE_STATIC_RANGE:
					case Opcodes.INVOKE_INTERFACE_RANGE:
						// invoke instructions: keep the referenced method index
						this.keptIndices.add(ins[i].getIndex());
						break;
				}
			}
		}
	}
}
