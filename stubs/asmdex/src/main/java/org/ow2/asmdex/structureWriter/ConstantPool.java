/*
 * Stand-in for the asmdex library (org.ow2.asmdex), which no registry serves: only the members the
 * DEX tools call, reading and writing real DEX files with dexlib2.
 */
package org.ow2.asmdex.structureWriter;

/**
 * The constant pool of a written DEX file.
 */
public class ConstantPool {

    private int stringCount;

    public ConstantPool(int stringCount) {
        this.stringCount = stringCount;
    }

    public int getStringCount() {
        return stringCount;
    }
}
