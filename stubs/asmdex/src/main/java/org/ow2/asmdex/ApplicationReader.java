/*
 * Stand-in for the asmdex library (org.ow2.asmdex), which no registry serves: only the members the
 * DEX tools call, reading and writing real DEX files with dexlib2.
 */
package org.ow2.asmdex;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;

/**
 * Reads a DEX file and passes its classes, in class_defs order, with their methods and their
 * string instructions to an {@link ApplicationVisitor}.
 */
public class ApplicationReader {

    /** The file being read, the class and the method being visited, for {@link ApplicationWriter}. */
    static final int CONST_STRING = 0x1a;
    static final int CONST_STRING_JUMBO = 0x1b;

    static DexBackedDexFile currentDex;
    static ClassDef currentClass;
    static Method currentMethod;

    private final DexBackedDexFile dex;

    public ApplicationReader(int api, File file) throws IOException {
        dex = DexFileFactory.loadDexFile(file, null);
    }

    public void accept(ApplicationVisitor av, int flags) {
        currentDex = dex;
        try {
            av.visit();
            for (ClassDef cd : dex.getClasses()) {
                currentClass = cd;
                List<String> itfs = cd.getInterfaces();
                ClassVisitor cv = av.visitClass(cd.getAccessFlags(), cd.getType(), null, cd.getSuperclass(),
                    itfs.toArray(new String[0]));
                if (cv == null) {
                    continue;
                }
                for (Method m : cd.getMethods()) {
                    currentMethod = m;
                    StringBuilder desc = new StringBuilder(m.getReturnType());
                    for (CharSequence p : m.getParameterTypes()) {
                        desc.append(p);
                    }
                    MethodVisitor mv = cv.visitMethod(m.getAccessFlags(), m.getName(), desc.toString(), null, null);
                    if (mv == null) {
                        continue;
                    }
                    if (m.getImplementation() != null) {
                        for (Instruction insn : m.getImplementation().getInstructions()) {
                            Opcode op = insn.getOpcode();
                            if (op == Opcode.CONST_STRING || op == Opcode.CONST_STRING_JUMBO) {
                                mv.visitStringInsn(op == Opcode.CONST_STRING ? CONST_STRING : CONST_STRING_JUMBO,
                                    ((OneRegisterInstruction) insn).getRegisterA(),
                                    ((ReferenceInstruction) insn).getReference().toString());
                            }
                        }
                    }
                    mv.visitEnd();
                }
                cv.visitEnd();
            }
            av.visitEnd();
        } finally {
            currentDex = null;
            currentClass = null;
            currentMethod = null;
        }
    }
}
