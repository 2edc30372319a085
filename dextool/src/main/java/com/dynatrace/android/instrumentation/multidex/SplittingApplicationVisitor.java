/*
 * Splits one ASMDEX application pass between two writers. Each class is sent to the main writer
 * when its position in the visiting order is below mainDexCount or its name is in
 * mainDexClassNames; every other class goes to the secondary writer. visit and visitEnd are
 * forwarded to both writers, so each one frames a whole application. classIndex counts visitClass
 * calls and is never reset, so one instance serves one pass.
 */
package com.dynatrace.android.instrumentation.multidex;

import java.util.Set;

import org.ow2.asmdex.ApplicationVisitor;
import org.ow2.asmdex.ApplicationWriter;
import org.ow2.asmdex.ClassVisitor;

public class SplittingApplicationVisitor extends ApplicationVisitor {
	private ApplicationVisitor mainVisitor;
	private ApplicationVisitor secondaryVisitor;
	
	private Set<String> mainDexClassNames;
	private int mainDexCount;
	
	/**
	 * Zero-based position of the class being visited; it starts at -1 so the first visitClass sees
	 * 0.
	 */
	private int classIndex;
	
	public SplittingApplicationVisitor(int api, ApplicationWriter mainWriter,
			ApplicationWriter secondaryWriter, Set<String> mainClassNames, int mainDexCount) {
		super(api);

		this.classIndex = -1;
		
		this.mainVisitor = mainWriter;
		this.secondaryVisitor = secondaryWriter;
		
		this.mainDexClassNames = mainClassNames;
		this.mainDexCount = mainDexCount;
	}

	@Override
	public void visit() {
		this.mainVisitor.visit();
		this.secondaryVisitor.visit();
	}
	
	@Override
	public ClassVisitor visitClass(int access, String name, String[] signature, String superName,
            String[] interfaces) {
		this.classIndex++;
		// Example with mainDexCount 3: classes 0 to 2 go to the main writer, and class 5 goes
		// there only if its name is in the set. A null set routes by position alone.
		if(classIndex < this.mainDexCount || (this.mainDexClassNames != null && this.mainDexClassNames.contains(name))) {
			return this.mainVisitor.visitClass(access, name, signature, superName, interfaces);
		} else {
			return this.secondaryVisitor.visitClass(access, name, signature, superName, interfaces);
		}
	}
	
	@Override
	public void visitEnd() {
		this.mainVisitor.visitEnd();
		this.secondaryVisitor.visitEnd();
	}
}
