/*
 * Stand-in for the asmdex library (org.ow2.asmdex), which no registry serves: only the members the
 * DEX tools call, reading and writing real DEX files with dexlib2.
 */
package org.ow2.asmdex;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.instruction.BuilderInstruction21c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction31c;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.OneRegisterInstruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.writer.io.MemoryDataStore;
import org.jf.dexlib2.writer.pool.DexPool;
import org.ow2.asmdex.structureWriter.ConstantPool;

/**
 * Writes the classes it is given into a new DEX file. A class is copied from the file being read;
 * only the methods visited are kept, and a method whose string instructions were visited with
 * another opcode, register or string is rebuilt with them (offsets, branches, try ranges and debug
 * info are laid out anew).
 */
public class ApplicationWriter extends ApplicationVisitor {

    private final List<ClassDef> classes = new ArrayList<ClassDef>();
    private Opcodes opcodes;
    private byte[] bytes;
    private ConstantPool constantPool;

    public ApplicationWriter() {
        super(262144);
    }

    @Override
    public void visit() {
        if (ApplicationReader.currentDex != null) {
            opcodes = ApplicationReader.currentDex.getOpcodes();
        }
    }

    @Override
    public ClassVisitor visitClass(int access, String name, String[] signature, String superName, String[] interfaces) {
        // The arguments are ignored, and the class is copied from the one ApplicationReader.accept
        // is currently visiting, so this writer works only while accept runs; the asmdex writer
        // instead builds the class from what is visited.
        return new ClassWriter(ApplicationReader.currentClass);
    }

    @Override
    public void visitEnd() {
        DexPool pool = new DexPool(opcodes != null ? opcodes : Opcodes.getDefault());
        for (ClassDef cd : classes) {
            pool.internClass(cd);
        }
        MemoryDataStore store = new MemoryDataStore();
        try {
            pool.writeTo(store);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bytes = store.getData();
        // string_ids_size in the header
        int count = (bytes[0x38] & 0xff) | (bytes[0x39] & 0xff) << 8 | (bytes[0x3a] & 0xff) << 16 | (bytes[0x3b] & 0xff) << 24;
        constantPool = new ConstantPool(count);
    }

    public byte[] toByteArray() {
        if (bytes == null) {
            visitEnd();
        }
        return bytes;
    }

    public ConstantPool getConstantPool() {
        if (constantPool == null) {
            visitEnd();
        }
        return constantPool;
    }

    private class ClassWriter extends ClassVisitor {
        private final ClassDef source;
        private final List<Method> methods = new ArrayList<Method>();

        ClassWriter(ClassDef source) {
            super(ApplicationWriter.this.api);
            this.source = source;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String desc, String[] signature, String[] exceptions) {
            // The arguments are ignored here too: the method comes from
            // ApplicationReader.currentMethod and keeps all of its instructions, with only its
            // const-string ones matched in order, whereas the asmdex writer emits just the
            // instructions visited on the returned MethodVisitor.
            return new MethodWriter(methods, ApplicationReader.currentMethod);
        }

        @Override
        public void visitEnd() {
            classes.add(new ImmutableClassDef(source.getType(), source.getAccessFlags(), source.getSuperclass(),
                source.getInterfaces(), source.getSourceFile(), source.getAnnotations(), source.getFields(), methods));
        }
    }

    private class MethodWriter extends MethodVisitor {
        private final List<Method> methods;
        private final Method source;
        private final List<Object[]> strings = new ArrayList<Object[]>();

        MethodWriter(List<Method> methods, Method source) {
            super(ApplicationWriter.this.api);
            this.methods = methods;
            this.source = source;
        }

        @Override
        public void visitStringInsn(int opcode, int destinationRegister, String string) {
            strings.add(new Object[] {opcode, destinationRegister, string});
        }

        @Override
        public void visitEnd() {
            MethodImplementation impl = source.getImplementation();
            MutableMethodImplementation changed = null;
            if (impl != null) {
                MutableMethodImplementation mutable = new MutableMethodImplementation(impl);
                List<BuilderInstruction> insns = mutable.getInstructions();
                int k = 0;
                for (int i = 0; i < insns.size() && k < strings.size(); i++) {
                    BuilderInstruction insn = insns.get(i);
                    Opcode op = insn.getOpcode();
                    if (op != Opcode.CONST_STRING && op != Opcode.CONST_STRING_JUMBO) {
                        continue;
                    }
                    Object[] s = strings.get(k++);
                    int newOpcode = (Integer) s[0];
                    int reg = (Integer) s[1];
                    String str = (String) s[2];
                    int oldOpcode = op == Opcode.CONST_STRING ? ApplicationReader.CONST_STRING : ApplicationReader.CONST_STRING_JUMBO;
                    if (newOpcode != oldOpcode || reg != ((OneRegisterInstruction) insn).getRegisterA()
                        || !str.equals(((ReferenceInstruction) insn).getReference().toString())) {
                        ImmutableStringReference ref = new ImmutableStringReference(str);
                        mutable.replaceInstruction(i, newOpcode == ApplicationReader.CONST_STRING_JUMBO
                            ? new BuilderInstruction31c(Opcode.CONST_STRING_JUMBO, reg, ref)
                            : new BuilderInstruction21c(Opcode.CONST_STRING, reg, ref));
                        changed = mutable;
                    }
                }
            }
            methods.add(changed == null ? source
                : new ImmutableMethod(source.getDefiningClass(), source.getName(), source.getParameters(),
                    source.getReturnType(), source.getAccessFlags(), source.getAnnotations(),
                    source.getHiddenApiRestrictions(), changed));
        }
    }
}
