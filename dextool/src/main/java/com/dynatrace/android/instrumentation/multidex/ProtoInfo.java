/*
 * Holder pairing a dex prototype id with its text form and its parameter type indexes. DexIndex
 * fills one per proto id, and every MethodInfo with that prototype shares it. The text form is
 * compared when DexIndex picks a class's default constructor.
 */
package com.dynatrace.android.instrumentation.multidex;

import com.android.dex.ProtoId;

public class ProtoInfo {
	private String descriptor;
	private ProtoId protoId;
	/**
	 * Type id indexes stored as shorts; the resolver widens each one to int when keeping parameter
	 * types.
	 */
	private short[] parameterTypes;

	public String getDescriptor() {
		return descriptor;
	}

	public void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

	public ProtoId getProtoId() {
		return protoId;
	}

	public void setProtoId(ProtoId protoId) {
		this.protoId = protoId;
	}

	public short[] getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(short[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}
	
	
}
