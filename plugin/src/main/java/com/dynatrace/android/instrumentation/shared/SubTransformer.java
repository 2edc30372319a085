package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import org.objectweb.asm.tree.ClassNode;

/**
 * The transformation one TransformerFactory contributes, applied to each class by the Instrumentor.
 */
public interface SubTransformer {

    /**
     * Changes the class in place.
     *
     * @param classNode        the class
     * @param classInfo        the class with its super types
     * @param exclusionManager the user's exclusions; excluded methods are left as they are
     * @return true if the class was changed
     */
    boolean transform(ClassNode classNode, ClassInfo classInfo, ExclusionManager exclusionManager);
}
