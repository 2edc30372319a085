package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.InstrumentableClassManager;
import com.dynatrace.android.instrumentation.filter.InstrumentableFilterProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * Instruments classes with the sub-transformers of the selected transformer factories. A class is
 * left as it is when a default filter, a factory filter or the user's class exclusions match it,
 * unless a factory names it as mandatory; methods the user excluded are left as they are.
 */
public class Instrumentor {

    private final ClassResolver classResolver;
    private final List<SubTransformer> subTransformers;
    private final ExclusionManager exclusionManager;
    private final InstrumentableClassManager instrumentableClassManager;

    private Instrumentor(ClassResolver classResolver, List<SubTransformer> subTransformers,
                         ExclusionManager exclusionManager, InstrumentableClassManager instrumentableClassManager) {
        this.classResolver = classResolver;
        this.subTransformers = subTransformers;
        this.exclusionManager = exclusionManager;
        this.instrumentableClassManager = instrumentableClassManager;
    }

    /**
     * @param className dotted class name
     */
    public boolean isInstrumentable(String className) {
        return instrumentableClassManager.isInstrumentable(className);
    }

    /**
     * Instruments the class in place. The changed methods carry no valid frames or maximum stack
     * sizes: write the class with a ClassWriter that computes frames (as the Android Gradle plugin
     * does for instrumented classes).
     *
     * @return true if the class was changed
     */
    public boolean transform(ClassNode classNode) {
        if (!isInstrumentable(Type.getObjectType(classNode.name).getClassName())) {
            return false;
        }
        ClassInfo classInfo = ClassInfo.fromHeader(classNode.name, classNode.superName,
                classNode.interfaces.toArray(new String[0]), classNode.access, classResolver);
        boolean changed = false;
        for (SubTransformer subTransformer : subTransformers) {
            changed |= subTransformer.transform(classNode, classInfo, exclusionManager);
        }
        return changed;
    }

    public static class Builder {

        private ClassResolver classResolver;
        private List<TransformerFactory> transformerFactories = new ArrayList<>();
        private ExclusionManager exclusionManager = new ExclusionManager(new ArrayList<>(), new ArrayList<>());

        public Builder setClassResolver(ClassResolver classResolver) {
            this.classResolver = classResolver;
            return this;
        }

        public Builder setTransformerFactories(List<TransformerFactory> transformerFactories) {
            this.transformerFactories = transformerFactories;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager = exclusionManager;
            return this;
        }

        /**
         * Generates the sub-transformer of every factory, in the order of the factories.
         *
         * @throws Exception when a factory fails to generate its sub-transformer
         */
        public Instrumentor build() throws Exception {
            if (classResolver == null) {
                throw new IllegalStateException("No class resolver set");
            }
            List<SubTransformer> subTransformers = new ArrayList<>();
            for (TransformerFactory factory : transformerFactories) {
                subTransformers.add(factory.generateTransformer(classResolver));
            }
            List<ClassLevelFilter> filters = new ArrayList<>(InstrumentableFilterProvider.defaultFilters());
            filters.addAll(exclusionManager.getClassLevelFilters());
            filters.addAll(InstrumentableFilterProvider.transformerFilters(transformerFactories));
            InstrumentableClassManager instrumentableClassManager = new InstrumentableClassManager(filters,
                    InstrumentableFilterProvider.mandatoryClasses(transformerFactories));
            return new Instrumentor(classResolver, subTransformers, exclusionManager, instrumentableClassManager);
        }
    }
}
