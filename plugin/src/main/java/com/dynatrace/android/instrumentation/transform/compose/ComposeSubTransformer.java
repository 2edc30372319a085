/*
 * Runs every transformation that accepts the class name, in list order, so each one sees the
 * changes of the one before it. For each, transformClass runs once, then transformMethod runs on
 * each method with code that is not excluded. Detached references are removed only from methods
 * that report a change.
 */
package com.dynatrace.android.instrumentation.transform.compose;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Applies each transformation whose class is the class being instrumented.
 */
public class ComposeSubTransformer implements SubTransformer {

    private final List<ComposeTransformation> transformations;

    /**
     * The name argument is ignored.
     */
    public ComposeSubTransformer(String name, List<ComposeTransformation> transformations) {
        this.transformations = transformations;
    }

    @Override
    public boolean transform(ClassNode classNode, ClassInfo classInfo, ExclusionManager exclusionManager) {
        boolean changed = false;
        for (ComposeTransformation transformation : transformations) {
            if (!transformation.exactClassForInstrumentation(classInfo.getName())) {
                continue;
            }
            // This runs before the method snapshot is taken, so methods it adds are visited below.
            changed |= transformation.transformClass(classNode);
            // The copy lets transformMethod add methods without disturbing the iteration; methods
            // added this way are not visited in this pass.
            for (MethodNode methodNode : new ArrayList<>(classNode.methods)) {
                if (methodNode.instructions.size() == 0
                        || exclusionManager.isMethodExcluded(classInfo.getName(), methodNode.name, methodNode.desc)) {
                    continue;
                }
                if (transformation.transformMethod(methodNode)) {
                    TransformerUtils.removeDetachedReferences(methodNode);
                    changed = true;
                }
            }
        }
        return changed;
    }
}
