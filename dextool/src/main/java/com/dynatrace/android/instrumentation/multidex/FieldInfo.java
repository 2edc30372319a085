/*
 * Mutable record for one dex field id. DexIndex creates one per id and sets its name, owner,
 * class-data entry and annotations while loading; the resolver reads the owner and the id's type
 * index. The owner falls back to the declaring class, and both stay null for fields that are only
 * referenced.
 */
package com.dynatrace.android.instrumentation.multidex;

import com.android.dex.Annotation;
import com.android.dex.ClassData;
import com.android.dex.FieldId;

public class FieldInfo {
	private DexClassInfo owner;
	private String name;
	private FieldId fieldId;
	/**
	 * Stays null unless some class in the dex defines this field in its class data.
	 */
	private ClassData.Field field;
	private Annotation[] annotations;

	public DexClassInfo getOwner() {
		return owner;
	}

	public void setOwner(DexClassInfo owner) {
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FieldId getFieldId() {
		return fieldId;
	}

	public void setFieldId(FieldId fieldId) {
		this.fieldId = fieldId;
	}

	public ClassData.Field getField() {
		return field;
	}

	public void setField(ClassData.Field field) {
		this.field = field;
	}

	public Annotation[] getAnnotations() {
		return annotations;
	}

	public void setAnnotations(Annotation[] annotations) {
		this.annotations = annotations;
	}
	
}
