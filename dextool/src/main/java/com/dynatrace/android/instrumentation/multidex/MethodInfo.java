/*
 * Per-method record created by DexIndex for each method id. Identity, name, shared prototype,
 * owner, class-data entry and annotations are set during loading, while bytecode is read lazily.
 * decodeCode must be called before getCode or getInstructions return anything.
 */
package com.dynatrace.android.instrumentation.multidex;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.Code;
import com.android.dex.Dex;
import com.android.dex.MethodId;
import com.android.dx.io.instructions.DecodedInstruction;

public class MethodInfo {
	private DexClassInfo owner;
	private int index;
	private String name;
	private MethodId methodId;
	private ProtoInfo proto;
	/**
	 * Guards decodeCode so that a method's code is read and decoded at most once per record.
	 */
	private boolean decoded = false;

	/**
	 * Null for methods that are only referenced and not defined in any class data of the dex.
	 */
	private ClassData.Method methodData;
	private Code code;
	
	private DecodedInstruction[] instructions;

	private Annotation[] annotations;
	private Annotation[][] parameterAnnotations;

	public DexClassInfo getOwner() {
		return owner;
	}

	public void setOwner(DexClassInfo owner) {
		this.owner = owner;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MethodId getMethodId() {
		return methodId;
	}

	public void setMethodId(MethodId methodId) {
		this.methodId = methodId;
	}

	public ProtoInfo getProto() {
		return proto;
	}

	public void setProto(ProtoInfo proto) {
		this.proto = proto;
	}

	public ClassData.Method getMethodData() {
		return methodData;
	}

	public void setMethodData(ClassData.Method methodData) {
		this.methodData = methodData;
	}

	/**
	 * The flag is set before the code check, so methods without code also count as decoded and
	 * later calls return at once.
	 */
	public void decodeCode(Dex dex) {
		if (decoded) {
			return;
		}
		decoded = true;
		
		// No class-data entry, or a zero code offset as with abstract or native methods, leaves
		// code and instructions null; the resolver treats that as a method without code.
		if (methodData != null && methodData.getCodeOffset() > 0) {
			this.code = dex.readCode(methodData);
			// decodeAll returns an array indexed by code-unit position. Slots that do not start an
			// instruction are null, which is why the resolver skips null entries.
			this.instructions = DecodedInstruction.decodeAll(code.getInstructions());
		}
	}

	public Code getCode() {
		return code;
	}
	
	public DecodedInstruction[] getInstructions() {
		return instructions;
	}

	public Annotation[] getAnnotations() {
		return annotations;
	}

	public void setAnnotations(Annotation[] annotations) {
		this.annotations = annotations;
	}

	public Annotation[][] getParameterAnnotations() {
		return parameterAnnotations;
	}

	public void setParameterAnnotations(Annotation[][] parameterAnnotations) {
		this.parameterAnnotations = parameterAnnotations;
	}

}
