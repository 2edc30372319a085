/*
 * Builds the bytecode transformer for Jetpack Compose UI classes. The transformer is made from a
 * list of sensor groups, and which groups go into that list depends on two things: the enabled
 * features and the Compose library versions found on the class path. generateTransformer can first
 * validate that the Compose groups match, then read the ui, foundation and material versions from
 * the ClassResolver. It then appends sensor groups, each pairing a class-name predicate with one
 * method signature and its transformation, and wraps them in a DefaultSubTransformer. Sensors is
 * an immutable flag set built through its Builder, and mandatoryClasses names the one class the
 * dependency sensor targets.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_10;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_6;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_7;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeAccessibilityNodeTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCheckboxTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCheckboxTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeClickTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCombinedClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCombinedClickTransformation_1_8;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeCombinedClickTransformation_1_9;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeDependencyCheckerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeNodeTransformation_1_10;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeNodeTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposePullRefreshTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeRangeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeSwipeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeToggleTransformation_1_7;
import com.dynatrace.android.instrumentation.sensor.compose.transformation.ComposeTriToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundation;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundationVersion;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterial;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeMaterialVersion;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeVersionValidator;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

/**
 * Holds no state beyond the two final fields set in the constructor, so every generateTransformer
 * call builds new sensor groups and new transformation instances from scratch.
 */
public class ComposeTransformFactory implements TransformerFactory {

    /**
     * Owner classes are compared by their dotted name with otherClassInfo.getName(), so these
     * strings must use dots, not slashes. The click and combined-click sensors share this same
     * owner class.
     */
    private static final String CLICK_SOURCE = "androidx.compose.foundation.ClickableKt";
    /**
     * The base name and descriptor are registered for every foundation version. The _1_9 pair is
     * added only for foundation V1_9, V1_10 and V1_11. Both name and descriptor go into one
     * MethodInfo, so changing either one alone retargets the sensor.
     */
    private static final String CLICK_FUNCTION_NAME = "clickable-O2vRcR0";
    private static final String CLICK_FUNCTION_NAME_1_9 = "clickable-oSLSa3U$default";
    private static final String CLICK_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String CLICK_DESCRIPTION_1_9 = "(Landroidx/compose/ui/Modifier;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Landroidx/compose/foundation/interaction/MutableInteractionSource;Lkotlin/jvm/functions/Function0;ILjava/lang/Object;)Landroidx/compose/ui/Modifier;";

    /**
     * Three combined-click signatures exist: the base one is always registered, the _1_8 one only
     * for foundation V1_8, and the _1_9 one for V1_9 through V1_11.
     */
    private static final String COMBINED_CLICK_SOURCE = "androidx.compose.foundation.ClickableKt";
    private static final String COMBINED_CLICK_FUNCTION_NAME = "combinedClickable-XVZzFYc";
    private static final String COMBINED_CLICK_FUNCTION_NAME_1_8 = "combinedClickable-auXiCPI";
    private static final String COMBINED_CLICK_FUNCTION_NAME_1_9 = "combinedClickable-hoGz1lA$default";
    private static final String COMBINED_CLICK_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String COMBINED_CLICK_DESCRIPTION_1_8 = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;ZLkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String COMBINED_CLICK_DESCRIPTION_1_9 = "(Landroidx/compose/ui/Modifier;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Lkotlin/jvm/functions/Function0;ILjava/lang/Object;)Landroidx/compose/ui/Modifier;";

    /**
     * There is one checkbox signature for all material versions. Only the transformation chosen in
     * generateCheckboxSensor changes with the version.
     */
    private static final String CHECKBOX_SOURCE = "androidx.compose.material.CheckboxKt";
    private static final String CHECKBOX_FUNCTION_NAME = "Checkbox";
    private static final String CHECKBOX_DESCRIPTION = "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/CheckboxColors;Landroidx/compose/runtime/Composer;II)V";

    /**
     * Both the tri-state and the plain toggle sensors match this owner class, each with its own
     * method name and descriptor.
     */
    private static final String TOGGLE_SOURCE = "androidx.compose.foundation.selection.ToggleableKt";
    private static final String TRI_TOGGLE_FUNCTION_NAME = "triStateToggleable-O2vRcR0";
    private static final String TRI_TOGGLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/ui/state/ToggleableState;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String TOGGLE_FUNCTION_NAME = "toggleable-O2vRcR0";
    private static final String TOGGLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function1;)Landroidx/compose/ui/Modifier;";

    /**
     * Unlike most targets, this owner is a class rather than a top-level Kt file class, and its
     * sensor passes 17 in the slot where the file-level functions pass 25.
     */
    private static final String SWIPE_SOURCE = "androidx.compose.material.SwipeableState";
    private static final String SWIPE_FUNCTION_NAME = "performFling";
    private static final String SWIPE_DESCRIPTION = "(FLkotlin/coroutines/Continuation;)Ljava/lang/Object;";

    /**
     * This name and descriptor are reused by three owners. NODE_SOURCE is used only for ui V1_4,
     * while CLICKABLE_NODE_SOURCE and DRAGGABLE_NODE_SOURCE are used for V1_5 and later.
     */
    private static final String NODE_SOURCE = "androidx.compose.ui.node.BackwardsCompatNode";
    private static final String NODE_FUNCTION_NAME = "onPointerEvent-H0pRuoY";
    private static final String NODE_DESCRIPTION =
            "(Landroidx/compose/ui/input/pointer/PointerEvent;Landroidx/compose/ui/input/pointer/PointerEventPass;J)V";


    /**
     * The accessibility method name and descriptor are identical for every supported ui version.
     * Only the transformation class attached to them varies.
     */
    private static final String ACCESSIBILITY_NODE_SOURCE = "androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat";
    private static final String ACCESSIBILITY_NODE_FUNCTION_NAME = "performActionHelper";
    private static final String ACCESSIBILITY_NODE_DESCRIPTION = "(IILandroid/os/Bundle;)Z";

    /**
     * This owner class is also the sole entry of mandatoryClasses, and its sensor is added no
     * matter which feature flags are set.
     */
    private static final String DEPENDENCY_SOURCE = "com.dynatrace.android.agent.conf.ComposeDependencyChecker";
    private static final String DEPENDENCY_FUNCTION_NAME = "hasComposeDependency";
    private static final String DEPENDENCY_FUNCTION_DESCRIPTION = "()Z";

    /**
     * Slider and RangeSlider live in the same owner class and are always registered together.
     */
    private static final String SLIDER_SOURCE = "androidx.compose.material.SliderKt";
    private static final String SLIDER_FUNCTION_NAME = "Slider";
    private static final String SLIDER_DESCRIPTION = "(FLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLkotlin/ranges/ClosedFloatingPointRange;ILkotlin/jvm/functions/Function0;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/SliderColors;Landroidx/compose/runtime/Composer;II)V";
    private static final String RANGE_SLIDER_FUNCTION_NAME = "RangeSlider";
    private static final String RANGE_SLIDER_DESCRIPTION = "(Lkotlin/ranges/ClosedFloatingPointRange;Lkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLkotlin/ranges/ClosedFloatingPointRange;ILkotlin/jvm/functions/Function0;Landroidx/compose/material/SliderColors;Landroidx/compose/runtime/Composer;II)V";

    private static final String PULL_REFRESH_SOURCE = "androidx.compose.material.pullrefresh.PullRefreshStateKt";
    private static final String PULL_REFRESH_FUNCTION_NAME = "rememberPullRefreshState-UuyPYSY";
    private static final String PULL_REFRESH_DESCRIPTION = "(ZLkotlin/jvm/functions/Function0;FFLandroidx/compose/runtime/Composer;II)Landroidx/compose/material/pullrefresh/PullRefreshState;";

    /**
     * These two node owners are targeted only by the semantics sensors, and only for ui V1_5 and
     * later.
     */
    private static final String CLICKABLE_NODE_SOURCE = "androidx.compose.foundation.AbstractClickableNode";
    private static final String DRAGGABLE_NODE_SOURCE = "androidx.compose.foundation.gestures.DraggableNode";

    /**
     * Read in generateTransformer to choose feature groups, and read directly by the slider
     * generators for the composeSemantics flag.
     */
    private final Sensors definedSensors;
    /**
     * When true, ComposeVersionValidator.validate is skipped, so generation goes ahead even if the
     * Compose groups disagree.
     */
    private final boolean ignoreComposeGroupVersionMismatch;

    public ComposeTransformFactory(Sensors definedSensors, boolean ignoreComposeGroupVersionMismatch) {
        this.definedSensors = definedSensors;
        this.ignoreComposeGroupVersionMismatch = ignoreComposeGroupVersionMismatch;
    }

    /**
     * Any exception from the validator or from the version lookups propagates out unchanged, and
     * no transformer is built. Sensor groups are appended in a fixed order, and that order is the
     * order the list is passed on in.
     */
    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Validation runs before any version is read, so a mismatch stops generation before any
        // sensor is chosen.
        if (!ignoreComposeGroupVersionMismatch) {
            ComposeVersionValidator.validate(classResolver);
        }

        // The three versions are independent. Click and toggle choices use foundationVersion, the
        // checkbox uses materialVersion, and the semantics branch uses uiVersion.
        ComposeUiVersion uiVersion = ComposeUi.getVersion(classResolver);
        ComposeFoundationVersion foundationVersion = ComposeFoundation.getVersion(classResolver);
        ComposeMaterialVersion materialVersion = ComposeMaterial.getVersion(classResolver);
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();

        // A single flag enables five kinds of sensors: click, combined click, checkbox, tri-state
        // toggle and toggle.
        if (definedSensors.composeClickable) {
            sensors.add(generateClickableSensor());
            // Example: with foundation V1_10 this block adds base clickable, clickable_1_9,
            // combined_1_9, base combined, checkbox, tri-toggle and toggle, which is 7 groups.
            // With V1_8 it adds base clickable, combined_1_8, base combined, checkbox, tri-toggle
            // and toggle, which is 6 groups.
            if (foundationVersion == ComposeFoundationVersion.V1_9
                    || foundationVersion == ComposeFoundationVersion.V1_10
                    || foundationVersion == ComposeFoundationVersion.V1_11) {
                sensors.add(generateClickableSensor_1_9());
                sensors.add(generateCombinedClickableSensor_1_9());
            }
            if (foundationVersion == ComposeFoundationVersion.V1_8) {
                sensors.add(generateCombinedClickableSensor_1_8());
            }
            // The base combined-click sensor is added for every foundation version, alongside any
            // version-specific one added above.
            sensors.add(generateCombinedClickableSensor());
            sensors.add(generateCheckboxSensor(materialVersion));
            sensors.add(generateTriToggleableSensor(foundationVersion));
            sensors.add(generateToggleableSensor(foundationVersion));
        }
        if (definedSensors.composeSwipeable) {
            // The swipe transformation receives the semantics flag, so turning semantics off
            // changes swipe instrumentation even when swipe stays enabled.
            sensors.add(generateSwipeableSensor(definedSensors.composeSemantics));
        }
        // Each branch tests for equality with distinct versions, so the branch order does not
        // matter. V1_4 is the only branch that uses the BackwardsCompatNode sensor and adds no
        // draggable sensor. V1_10 and V1_11 use the _1_10 clickable-node transformation, while
        // V1_5 to V1_9 share the _1_5 one.
        if (definedSensors.composeSemantics) {
            if (uiVersion == ComposeUiVersion.V1_10 || uiVersion == ComposeUiVersion.V1_11) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_10());
                sensors.add(generateClickableSemanticsNodeSensor_1_10());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (uiVersion == ComposeUiVersion.V1_9) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_9());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (uiVersion == ComposeUiVersion.V1_7 || uiVersion == ComposeUiVersion.V1_8) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_7());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (uiVersion == ComposeUiVersion.V1_6) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_6());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else if (uiVersion == ComposeUiVersion.V1_4) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_4());
                sensors.add(generateSemanticsNodeSensor());
            } else if (uiVersion == ComposeUiVersion.V1_5) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_5());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else {
                // Reached only when semantics is enabled and uiVersion matches none of the listed
                // values. A newly added ComposeUiVersion constant therefore needs its own branch
                // here, or generation fails.
                throw new UnsupportedOperationException("Please add logic into ComposeVersion");
            }
        }
        // Both slider transformations also read definedSensors.composeSemantics, inside their
        // generators rather than through a parameter.
        if (definedSensors.composeSlider) {
            sensors.add(generateSliderSensor());
            sensors.add(generateRangeSliderSensor());
        }
        if (definedSensors.composePullRefresh) {
            sensors.add(generatePullRefreshSensor());
        }
        // Added unconditionally and last, so even with every flag off the list holds exactly one
        // group.
        sensors.add(generateDependencySensor());

        return new DefaultSubTransformer("ComposeTransformer", new ArrayList<>(), sensors, classResolver);
    }

    /**
     * Returns an immutable single-element list, so callers cannot add to it.
     */
    @Override
    public List<String> mandatoryClasses() {
        return List.of(DEPENDENCY_SOURCE);
    }

    /**
     * Immutable set of five feature flags. The constructor is private, so instances come only from
     * Builder.build or allSensorsActivated. The outer class reads the private fields directly,
     * which nesting permits.
     */
    public static class Sensors implements Serializable {

        private final boolean composeClickable;
        private final boolean composeSwipeable;
        private final boolean composeSemantics;
        private final boolean composeSlider;
        private final boolean composePullRefresh;

        private Sensors(boolean composeClickable,
                        boolean composeSwipeable,
                        boolean composeSemantics,
                        boolean composeSlider,
                        boolean composePullRefresh) {
            this.composeClickable = composeClickable;
            this.composeSwipeable = composeSwipeable;
            this.composeSemantics = composeSemantics;
            this.composeSlider = composeSlider;
            this.composePullRefresh = composePullRefresh;
        }

        /**
         * Sets all five flags to true, which turns on every feature-gated sensor in
         * generateTransformer.
         */
        public static Sensors allSensorsActivated() {
            return new Builder()
                    .withComposeClickable(true)
                    .withComposeSwipeable(true)
                    .withComposeSemantics(true)
                    .withComposeSlider(true)
                    .withComposePullRefresh(true)
                    .build();
        }

        /**
         * Every flag starts false, so any flag left unset is disabled. Each setter returns this
         * for chaining. build copies the current values into a new Sensors, so one Builder can
         * produce several independent instances.
         */
        public static class Builder {

            private boolean composeClickable;
            private boolean composeSwipeable;
            private boolean composeSemantics;
            private boolean composeSlider;
            private boolean composePullRefresh;

            public Builder withComposeClickable(boolean composeClickable) {
                this.composeClickable = composeClickable;
                return this;
            }

            public Builder withComposeSwipeable(boolean composeSwipeable) {
                this.composeSwipeable = composeSwipeable;
                return this;
            }

            public Builder withComposeSemantics(boolean composeSemantics) {
                this.composeSemantics = composeSemantics;
                return this;
            }

            public Builder withComposeSlider(boolean composeSlider) {
                this.composeSlider = composeSlider;
                return this;
            }

            public Builder withComposePullRefresh(boolean composePullRefresh) {
                this.composePullRefresh = composePullRefresh;
                return this;
            }

            public Sensors build() {
                return new Sensors(composeClickable, composeSwipeable, composeSemantics, composeSlider, composePullRefresh);
            }

        }

    }

    /**
     * Every generator below follows the same pattern. It builds a MethodInfo from a name, a
     * descriptor, a number in the slot where other generators pass Opcodes.ACC_PUBLIC, null and an
     * empty list. It then returns a SensorGroupImpl whose predicate matches one owner class by
     * exact name and whose array holds one MethodSensorImpl.
     */
    private SensorGroup<MethodSensor> generateClickableSensor() {
        MethodInfo clickableMethod = new MethodInfo(CLICK_FUNCTION_NAME, CLICK_DESCRIPTION, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CLICK_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(clickableMethod, new ComposeClickTransformation())});
    }

    /**
     * Added only for foundation V1_9 to V1_11, and always together with the base clickable sensor
     * on the same owner.
     */
    private SensorGroup<MethodSensor> generateClickableSensor_1_9() {
        MethodInfo clickableMethod = new MethodInfo(CLICK_FUNCTION_NAME_1_9, CLICK_DESCRIPTION_1_9, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CLICK_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(clickableMethod, new ComposeClickTransformation_1_9())});
    }

    /**
     * Registered for every foundation version.
     */
    private SensorGroup<MethodSensor> generateCombinedClickableSensor() {
        MethodInfo combinedClickableMethod = new MethodInfo(COMBINED_CLICK_FUNCTION_NAME, COMBINED_CLICK_DESCRIPTION, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> COMBINED_CLICK_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(combinedClickableMethod, new ComposeCombinedClickTransformation())});
    }

    /**
     * Registered only for foundation V1_8, alongside the base combined-click sensor.
     */
    private SensorGroup<MethodSensor> generateCombinedClickableSensor_1_8() {
        MethodInfo combinedClickableMethod = new MethodInfo(COMBINED_CLICK_FUNCTION_NAME_1_8, COMBINED_CLICK_DESCRIPTION_1_8, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> COMBINED_CLICK_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(combinedClickableMethod, new ComposeCombinedClickTransformation_1_8())});
    }

    /**
     * Registered for foundation V1_9 to V1_11, alongside the base combined-click sensor.
     */
    private SensorGroup<MethodSensor> generateCombinedClickableSensor_1_9() {
        MethodInfo combinedClickableMethod = new MethodInfo(COMBINED_CLICK_FUNCTION_NAME_1_9, COMBINED_CLICK_DESCRIPTION_1_9, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> COMBINED_CLICK_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(combinedClickableMethod, new ComposeCombinedClickTransformation_1_9())});
    }

    /**
     * Example: material V1_10 gets the no-argument _1_9 transformation, while V1_8 gets
     * ComposeCheckboxTransformation(V1_8), which carries the version so it can handle older
     * releases itself.
     */
    private SensorGroup<MethodSensor> generateCheckboxSensor(ComposeMaterialVersion version) {
        MethodInfo checkBoxMethod = new MethodInfo(CHECKBOX_FUNCTION_NAME, CHECKBOX_DESCRIPTION, 25, null, new ArrayList<>());
        MethodTransformation methodTransformation;
        if (version == ComposeMaterialVersion.V1_9 || version == ComposeMaterialVersion.V1_10 || version == ComposeMaterialVersion.V1_11) {
            methodTransformation = new ComposeCheckboxTransformation_1_9();
        } else {
            methodTransformation = new ComposeCheckboxTransformation(version);
        }
        return new SensorGroupImpl<>(
                otherClassInfo -> CHECKBOX_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(checkBoxMethod, methodTransformation)});
    }

    /**
     * A single transformation class covers every foundation version. The version is passed into it
     * rather than chosen here.
     */
    private SensorGroup<MethodSensor> generateTriToggleableSensor(ComposeFoundationVersion foundationVersion) {
        MethodInfo triToggleMethod = new MethodInfo(TRI_TOGGLE_FUNCTION_NAME, TRI_TOGGLE_DESCRIPTION, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> TOGGLE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(triToggleMethod, new ComposeTriToggleTransformation(foundationVersion))}
        );
    }

    /**
     * Example: foundation V1_8 selects ComposeToggleTransformation_1_7, while any version not
     * listed, such as V1_6, falls back to the base transformation.
     */
    private SensorGroup<MethodSensor> generateToggleableSensor(ComposeFoundationVersion foundationVersion) {
        MethodInfo toggleMethod = new MethodInfo(TOGGLE_FUNCTION_NAME, TOGGLE_DESCRIPTION, 25, null, new ArrayList<>());
        MethodTransformation methodTransformation;
        if (foundationVersion == ComposeFoundationVersion.V1_7 || foundationVersion == ComposeFoundationVersion.V1_8
                || foundationVersion == ComposeFoundationVersion.V1_9
                || foundationVersion == ComposeFoundationVersion.V1_10
                || foundationVersion == ComposeFoundationVersion.V1_11) {
            methodTransformation = new ComposeToggleTransformation_1_7();
        } else {
            methodTransformation = new ComposeToggleTransformation();
        }

        return new SensorGroupImpl<>(
                otherClassInfo -> TOGGLE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(toggleMethod, methodTransformation)}
        );
    }

    /**
     * The parameter comes from the semantics flag and is passed straight into the swipe
     * transformation. This sensor uses 17 in the slot where most others here pass 25.
     */
    private SensorGroup<MethodSensor> generateSwipeableSensor(boolean shallGenerateAccessibilityNodes) {
        MethodInfo swipeableMethod = new MethodInfo(SWIPE_FUNCTION_NAME, SWIPE_DESCRIPTION, 17, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> SWIPE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(swipeableMethod, new ComposeSwipeTransformation(shallGenerateAccessibilityNodes))}
        );
    }

    /**
     * Unlike the swipe generator, this reads the semantics flag from the field instead of taking
     * it as an argument.
     */
    private SensorGroup<MethodSensor> generateSliderSensor() {
        MethodInfo sliderMethod = new MethodInfo(SLIDER_FUNCTION_NAME, SLIDER_DESCRIPTION, 25, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> SLIDER_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(sliderMethod, new ComposeSliderTransformation(definedSensors.composeSemantics))}
        );
    }

    /**
     * Shares the owner-class predicate with the slider sensor but targets the RangeSlider
     * signature.
     */
    private SensorGroup<MethodSensor> generateRangeSliderSensor() {
        MethodInfo rangeSliderMethod = new MethodInfo(RANGE_SLIDER_FUNCTION_NAME, RANGE_SLIDER_DESCRIPTION, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> SLIDER_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(rangeSliderMethod, new ComposeRangeSliderTransformation(definedSensors.composeSemantics))}
        );
    }

    /**
     * Used only for ui V1_4, and is the only sensor that targets BackwardsCompatNode.
     */
    private SensorGroup<MethodSensor> generateSemanticsNodeSensor() {
        MethodInfo nodeMethod = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeNodeTransformation())}
        );
    }

    /**
     * All accessibility generators build an identical MethodInfo and predicate and differ only in
     * the transformation class. This one serves ui V1_4.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_4() {
        MethodInfo nodeMethod = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeAccessibilityNodeTransformation())}
        );
    }

    /**
     * Serves ui V1_5.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_5() {
        MethodInfo nodeMethod = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeAccessibilityNodeTransformation_1_5())}
        );
    }

    /**
     * Serves both ui V1_7 and V1_8.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_7() {
        MethodInfo nodeMethod = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeAccessibilityNodeTransformation_1_7())}
        );
    }

    /**
     * Serves ui V1_10 and V1_11.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_10() {
        MethodInfo nodeMethod = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeAccessibilityNodeTransformation_1_10())}
        );
    }

    /**
     * Serves ui V1_9 only.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_9() {
        MethodInfo nodeMethod = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeAccessibilityNodeTransformation_1_9())}
        );
    }

    /**
     * Serves ui V1_6 only.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_6() {
        MethodInfo nodeMethod = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeAccessibilityNodeTransformation_1_6())}
        );
    }

    /**
     * Targets the class listed in mandatoryClasses and passes 9 in the slot where other sensors
     * pass 25 or Opcodes.ACC_PUBLIC. It is the only sensor built on every generateTransformer
     * call.
     */
    private SensorGroup<MethodSensor> generateDependencySensor() {
        MethodInfo nodeMethod = new MethodInfo(DEPENDENCY_FUNCTION_NAME, DEPENDENCY_FUNCTION_DESCRIPTION, 9, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> DEPENDENCY_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeDependencyCheckerTransformation())}
        );
    }

    /**
     * Added only when the pull-refresh flag is set. It does not depend on any detected version.
     */
    private SensorGroup<MethodSensor> generatePullRefreshSensor() {
        MethodInfo pullRefresh = new MethodInfo(PULL_REFRESH_FUNCTION_NAME, PULL_REFRESH_DESCRIPTION, 25, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> PULL_REFRESH_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(pullRefresh, new ComposePullRefreshTransformation())}
        );
    }

    /**
     * Used for ui V1_10 and V1_11 in place of the _1_5 clickable-node sensor. It keeps the same
     * method signature but uses a different transformation.
     */
    private SensorGroup<MethodSensor> generateClickableSemanticsNodeSensor_1_10() {
        MethodInfo nodeMethod = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CLICKABLE_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeNodeTransformation_1_10())}
        );
    }


    /**
     * Used for ui V1_5 through V1_9 and shares ComposeNodeTransformation_1_5 with the draggable
     * sensor, so a change to that transformation affects both owners.
     */
    private SensorGroup<MethodSensor> generateClickableSemanticsNodeSensor() {
        MethodInfo nodeMethod = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CLICKABLE_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeNodeTransformation_1_5())}
        );
    }

    /**
     * Added for every ui version except V1_4. It matches the draggable node class with the same
     * method signature as the clickable node.
     */
    private SensorGroup<MethodSensor> generateDraggableSemanticsNodeSensor() {
        MethodInfo nodeMethod = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> DRAGGABLE_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{new MethodSensorImpl(nodeMethod, new ComposeNodeTransformation_1_5())}
        );
    }

}
