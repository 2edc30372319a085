/*
 * Assembles the method sensors that instrument Compose UI code. generateTransformer reads the
 * Sensors flags and adds one or more sensor groups for each enabled feature. Each group pairs a
 * predicate on the visited class's name with a MethodInfo (method name, JVM descriptor, access
 * flags) and the transformation to apply. Which semantics node sensors are used depends on the
 * Compose version found through the ClassResolver. The dependency-checker sensor is added in every
 * case, and its class is also the one reported by mandatoryClasses. Sensors is an immutable,
 * serializable flag set that is created only through its Builder or allSensorsActivated.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeAccessibilityNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeAccessibilityNodeTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeCheckboxTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeCombinedClickTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeDependencyCheckerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeNodeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeNodeTransformation_1_5;
import com.dynatrace.android.instrumentation.sensor.compose.ComposePullRefreshTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeRangeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeSliderTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeSwipeTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeTriToggleTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.ComposeVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComposeTransformFactory implements TransformerFactory {

    /**
     * Each target below is a triple of a dotted class name, a method name and a JVM method
     * descriptor. The class name is compared with equals against the visited class's getName(), so
     * it must be written with dots, not slashes. The name and descriptor are passed unchanged into
     * MethodInfo, so every character, including the suffix after the dash, has to stay exactly as
     * written.
     */
    private static final String CLICK_SOURCE = "androidx.compose.foundation.ClickableKt";
    private static final String CLICK_FUNCTION_NAME = "clickable-O2vRcR0";
    private static final String CLICK_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    /**
     * Holds the same class name as CLICK_SOURCE; both click sensors therefore select the same
     * class and differ only in method and transformation.
     */
    private static final String COMBINED_CLICK_SOURCE = "androidx.compose.foundation.ClickableKt";
    private static final String COMBINED_CLICK_FUNCTION_NAME = "combinedClickable-XVZzFYc";
    private static final String COMBINED_CLICK_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLjava/lang/String;Landroidx/compose/ui/semantics/Role;Ljava/lang/String;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String CHECKBOX_SOURCE = "androidx.compose.material.CheckboxKt";
    private static final String CHECKBOX_FUNCTION_NAME = "Checkbox";
    private static final String CHECKBOX_DESCRIPTION = "(ZLkotlin/jvm/functions/Function1;Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/material/CheckboxColors;Landroidx/compose/runtime/Composer;II)V";
    /**
     * Shared by the tri-state and the two-state toggle sensors, which look in the same class for
     * different methods.
     */
    private static final String TOGGLE_SOURCE = "androidx.compose.foundation.selection.ToggleableKt";
    private static final String TRI_TOGGLE_FUNCTION_NAME = "triStateToggleable-O2vRcR0";
    private static final String TRI_TOGGLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;Landroidx/compose/ui/state/ToggleableState;Landroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function0;)Landroidx/compose/ui/Modifier;";
    private static final String TOGGLE_FUNCTION_NAME = "toggleable-O2vRcR0";
    private static final String TOGGLE_DESCRIPTION = "(Landroidx/compose/ui/Modifier;ZLandroidx/compose/foundation/interaction/MutableInteractionSource;Landroidx/compose/foundation/Indication;ZLandroidx/compose/ui/semantics/Role;Lkotlin/jvm/functions/Function1;)Landroidx/compose/ui/Modifier;";
    /**
     * Unlike most targets here, this one names a state class rather than a file-level Kt class,
     * and its method is an instance method. The descriptor takes a float and a Continuation and
     * returns Object.
     */
    private static final String SWIPE_SOURCE = "androidx.compose.material.SwipeableState";
    private static final String SWIPE_FUNCTION_NAME = "performFling";
    private static final String SWIPE_DESCRIPTION = "(FLkotlin/coroutines/Continuation;)Ljava/lang/Object;";
    /**
     * NODE_FUNCTION_NAME and NODE_DESCRIPTION are reused by all three node sensors; only the
     * owning class changes between the Compose versions.
     */
    private static final String NODE_SOURCE = "androidx.compose.ui.node.BackwardsCompatNode";
    private static final String NODE_FUNCTION_NAME = "onPointerEvent-H0pRuoY";
    private static final String NODE_DESCRIPTION = "(Landroidx/compose/ui/input/pointer/PointerEvent;Landroidx/compose/ui/input/pointer/PointerEventPass;J)V";
    /**
     * The accessibility sensors for both Compose versions target this same class and method; they
     * differ only in the transformation they attach.
     */
    private static final String ACCESSIBILITY_NODE_SOURCE = "androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat";
    private static final String ACCESSIBILITY_NODE_FUNCTION_NAME = "performActionHelper";
    private static final String ACCESSIBILITY_NODE_DESCRIPTION = "(IILandroid/os/Bundle;)Z";
    private static final String DEPENDENCY_SOURCE = "com.dynatrace.android.agent.conf.ComposeDependencyChecker";
    private static final String DEPENDENCY_FUNCTION_NAME = "hasComposeDependency";
    private static final String DEPENDENCY_FUNCTION_DESCRIPTION = "()Z";
    /**
     * Both Slider and RangeSlider are looked up in this one class.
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
     * These two classes are matched only on the newer Compose version, together with the node
     * method name and descriptor above.
     */
    private static final String CLICKABLE_NODE_SOURCE = "androidx.compose.foundation.AbstractClickableNode";
    private static final String DRAGGABLE_NODE_SOURCE = "androidx.compose.foundation.gestures.DraggableNode";

    /**
     * Read on every generateTransformer call and by the slider sensor builders, which take the
     * semantics flag straight from it.
     */
    private final Sensors definedSensors;

    public ComposeTransformFactory(Sensors definedSensors) {
        this.definedSensors = definedSensors;
    }

    /**
     * Builds a fresh list of sensor groups each time it is called. Feature groups are added in a
     * fixed order: click, swipe, semantics, slider, pull refresh, and finally the dependency
     * checker. The list is then wrapped in a DefaultSubTransformer together with an empty list and
     * the resolver. It throws only from the semantics branch.
     */
    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();

        // One flag enables five groups: click, combined click, checkbox, tri-state toggle and
        // toggle.
        if (definedSensors.composeClickable) {
            sensors.add(generateClickableSensor());
            sensors.add(generateCombinedClickableSensor());
            sensors.add(generateCheckboxSensor());
            sensors.add(generateTriToggleableSensor());
            sensors.add(generateToggleableSensor());
        }
        if (definedSensors.composeSwipeable) {
            // The swipe transformation receives the semantics flag even when the semantics node
            // sensors themselves are off.
            sensors.add(generateSwipeableSensor(definedSensors.composeSemantics));
        }
        if (definedSensors.composeSemantics) {
            // The version is resolved only inside this branch, so a configuration with semantics
            // off never consults ComposeVersion and cannot fail on an unknown version.
            ComposeVersion composeVersion = ComposeVersion.getVersion(classResolver);
            // On this version, two groups are added: the accessibility sensor and a node sensor on
            // a single class. On the other version, three groups are added, because the node
            // method is matched on two separate node classes.
            if (composeVersion == ComposeVersion.V1_4) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_4());
                sensors.add(generateSemanticsNodeSensor());
            } else if (composeVersion == ComposeVersion.V1_5) {
                sensors.add(generateAccessibilitySemanticsNodeSensor_1_5());
                sensors.add(generateClickableSemanticsNodeSensor());
                sensors.add(generateDraggableSemanticsNodeSensor());
            } else {
                // Any other version value, null included, ends up here. The throw aborts the whole
                // method, so not even the dependency sensor is returned.
                throw new UnsupportedOperationException("Please add logic into ComposeVersion");
            }
        }
        if (definedSensors.composeSlider) {
            sensors.add(generateSliderSensor());
            sensors.add(generateRangeSliderSensor());
        }
        if (definedSensors.composePullRefresh) {
            sensors.add(generatePullRefreshSensor());
        }

        // Added unconditionally. With every flag false, the list holds exactly this one group.
        sensors.add(generateDependencySensor());

        return new DefaultSubTransformer(
                "ComposeTransformer",
                new ArrayList<>(), sensors, classResolver
        );
    }

    /**
     * Matches the click method as a public static final member, where 25 is the sum of the JVM
     * flags 1, 8 and 16. Each call creates its own MethodInfo, predicate and transformation
     * instance.
     */
    private SensorGroup<MethodSensor> generateClickableSensor() {
        MethodInfo methodInfo = new MethodInfo(CLICK_FUNCTION_NAME, CLICK_DESCRIPTION,
                25 /* public static final */, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CLICK_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeClickTransformation()
                        )
                }
        );
    }

    /**
     * Same shape as the click sensor, but with the longer descriptor that carries three Function0
     * callbacks and an extra String.
     */
    private SensorGroup<MethodSensor> generateCombinedClickableSensor() {
        MethodInfo methodInfo = new MethodInfo(COMBINED_CLICK_FUNCTION_NAME, COMBINED_CLICK_DESCRIPTION,
                25 /* public static final */, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> COMBINED_CLICK_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeCombinedClickTransformation()
                        )
                }
        );
    }

    /**
     * Checkbox takes a Composer and two ints at the end of its descriptor and returns void, unlike
     * the modifier functions, which return Modifier.
     */
    private SensorGroup<MethodSensor> generateCheckboxSensor() {
        MethodInfo methodInfo = new MethodInfo(CHECKBOX_FUNCTION_NAME, CHECKBOX_DESCRIPTION,
                25 /* public static final */, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> CHECKBOX_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeCheckboxTransformation()
                        )
                }
        );
    }

    /**
     * Matches inside TOGGLE_SOURCE, taking a ToggleableState and a Function0 where the two-state
     * variant takes a boolean and a Function1.
     */
    private SensorGroup<MethodSensor> generateTriToggleableSensor() {
        MethodInfo methodInfo = new MethodInfo(TRI_TOGGLE_FUNCTION_NAME, TRI_TOGGLE_DESCRIPTION,
                25 /* public static final */, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> TOGGLE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeTriToggleTransformation()
                        )
                }
        );
    }

    /**
     * Matches the two-state toggleable function in the same class as the tri-state sensor.
     */
    private SensorGroup<MethodSensor> generateToggleableSensor() {
        MethodInfo methodInfo = new MethodInfo(TOGGLE_FUNCTION_NAME, TOGGLE_DESCRIPTION,
                25 /* public static final */, null, new ArrayList<>());
        return new SensorGroupImpl<>(
                otherClassInfo -> TOGGLE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeToggleTransformation()
                        )
                }
        );
    }

    /**
     * Access flag 17 is public (1) plus final (16) without static, which fits an instance method
     * on the state class. The flag argument is forwarded to the transformation as given.
     */
    private SensorGroup<MethodSensor> generateSwipeableSensor(boolean useSemantics) {
        MethodInfo methodInfo = new MethodInfo(SWIPE_FUNCTION_NAME, SWIPE_DESCRIPTION, 17 /* public final */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> SWIPE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeSwipeTransformation(useSemantics)
                        )
                }
        );
    }

    /**
     * Reads composeSemantics from the stored flags instead of taking a parameter, so the slider
     * transformation sees the same flag as the semantics branch.
     */
    private SensorGroup<MethodSensor> generateSliderSensor() {
        MethodInfo methodInfo = new MethodInfo(SLIDER_FUNCTION_NAME, SLIDER_DESCRIPTION,
                25 /* public static final */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> SLIDER_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeSliderTransformation(definedSensors.composeSemantics)
                        )
                }
        );
    }

    /**
     * Uses SLIDER_SOURCE like the single slider but a different name and descriptor, so both
     * groups can match methods in the same class.
     */
    private SensorGroup<MethodSensor> generateRangeSliderSensor() {
        MethodInfo methodInfo = new MethodInfo(
                RANGE_SLIDER_FUNCTION_NAME, RANGE_SLIDER_DESCRIPTION,
                25 /* public static final */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> SLIDER_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeRangeSliderTransformation(definedSensors.composeSemantics)
                        )
                }
        );
    }

    /**
     * Used only on the older Compose version. It matches the public instance pointer-event method
     * (flag 1) on BackwardsCompatNode.
     */
    private SensorGroup<MethodSensor> generateSemanticsNodeSensor() {
        MethodInfo methodInfo = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, 1 /* public */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeNodeTransformation()
                        )
                }
        );
    }

    /**
     * Older-version accessibility sensor. It matches performActionHelper, which takes two ints and
     * a Bundle and returns a boolean.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_4() {
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, 1 /* public */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeAccessibilityNodeTransformation()
                        )
                }
        );
    }

    /**
     * Identical matching to the older-version builder; only the attached transformation differs.
     */
    private SensorGroup<MethodSensor> generateAccessibilitySemanticsNodeSensor_1_5() {
        MethodInfo methodInfo = new MethodInfo(ACCESSIBILITY_NODE_FUNCTION_NAME, ACCESSIBILITY_NODE_DESCRIPTION, 1 /* public */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> ACCESSIBILITY_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeAccessibilityNodeTransformation_1_5()
                        )
                }
        );
    }

    /**
     * Access flag 9 is public (1) plus static (8). The target is a no-argument method returning
     * boolean in the agent's own checker class, not in a Compose class.
     */
    private SensorGroup<MethodSensor> generateDependencySensor() {
        MethodInfo methodInfo = new MethodInfo(DEPENDENCY_FUNCTION_NAME, DEPENDENCY_FUNCTION_DESCRIPTION, 9 /* public static */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> DEPENDENCY_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeDependencyCheckerTransformation()
                        )
                }
        );
    }

    /**
     * Matches a public static final function (flag 25) that returns a PullRefreshState.
     */
    private SensorGroup<MethodSensor> generatePullRefreshSensor() {
        MethodInfo methodInfo = new MethodInfo(PULL_REFRESH_FUNCTION_NAME, PULL_REFRESH_DESCRIPTION, 25 /* public static final */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> PULL_REFRESH_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposePullRefreshTransformation()
                        )
                }
        );
    }

    /**
     * Newer-version node sensor on the clickable node class. It shares the method name and
     * descriptor with the draggable node sensor, and each builder creates its own transformation
     * instance.
     */
    private SensorGroup<MethodSensor> generateClickableSemanticsNodeSensor() {
        MethodInfo methodInfo = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, 1 /* public */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> CLICKABLE_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeNodeTransformation_1_5()
                        )
                }
        );
    }

    /**
     * Same method match and transformation type as the clickable node sensor, applied to the
     * draggable node class instead.
     */
    private SensorGroup<MethodSensor> generateDraggableSemanticsNodeSensor() {
        MethodInfo methodInfo = new MethodInfo(NODE_FUNCTION_NAME, NODE_DESCRIPTION, 1 /* public */, null, new ArrayList<>());

        return new SensorGroupImpl<>(
                otherClassInfo -> DRAGGABLE_NODE_SOURCE.equals(otherClassInfo.getName()),
                new MethodSensor[]{
                        new MethodSensorImpl(
                                methodInfo,
                                new ComposeNodeTransformation_1_5()
                        )
                }
        );
    }

    /**
     * Lists only the dependency checker class, the one target whose sensor is added in every
     * configuration. List.of returns an unmodifiable list, so callers cannot add to it.
     */
    @Override
    public List<String> mandatoryClasses() {
        return List.of(
                DEPENDENCY_SOURCE
        );
    }

    /**
     * Immutable set of feature flags. Its private constructor means instances come only from the
     * Builder or allSensorsActivated. The enclosing factory reads the private fields directly,
     * which Java allows for a nested class.
     */
    public static class Sensors implements Serializable {
        private final boolean composeClickable;
        private final boolean composeSwipeable;
        private final boolean composeSemantics;
        private final boolean composeSlider;
        private final boolean composePullRefresh;

        private Sensors(
                boolean composeClickable,
                boolean composeSwipeable,
                boolean composeSemantics,
                boolean composeSlider,
                boolean composePullRefresh
        ) {
            this.composeClickable = composeClickable;
            this.composeSwipeable = composeSwipeable;
            this.composeSemantics = composeSemantics;
            this.composeSlider = composeSlider;
            this.composePullRefresh = composePullRefresh;
        }

        /**
         * Sets all five flags to true. This turns on every sensor group, and the semantics branch
         * then requires a recognised Compose version.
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
         * Each flag starts as false, the Java default for boolean, so any flag that is not set
         * leaves its sensors out.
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

            /**
             * Copies the current flags into a new Sensors. Calling it again after further setter
             * calls yields a separate instance and leaves earlier ones unchanged.
             */
            public Sensors build() {
                return new Sensors(composeClickable, composeSwipeable, composeSemantics, composeSlider, composePullRefresh);
            }
        }
    }
}
