/*
 * Builds the session replay sub-transformer for Jetpack Compose code. generateTransformer collects
 * method sensor groups into one list, picking some of them by the Compose UI and Foundation
 * versions read through the class resolver, and hands the list to DefaultSubTransformer.
 * composable wraps a class name, a method-name prefix and a MethodTransformation into a
 * SensorGroupImpl. That group matches one exact class and delegates the bytecode rewrite to the
 * transformation. The same resolver goes to most sensors, transformations and version checks, so
 * they all see the same classpath.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay.compose;

import com.dynatrace.android.instrumentation.ClassInfo;
import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayBottomDrawerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayCheckboxTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayModalDrawerTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplayRadioButtonTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeReplaySwitchTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeSelectableTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeSelectableTransformation_1_7;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeToggleableTransformation;
import com.dynatrace.android.instrumentation.sensor.compose.replay.transformation.ComposeToggleableTransformation_1_7;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundation;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeFoundationVersion;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUi;
import com.dynatrace.android.instrumentation.sensor.compose.version.ComposeUiVersion;
import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.NestedScrollDispatcherSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayComposePopupSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayComposeViewSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLayoutNodeSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLazyListSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayLegacyTextFieldStateSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayNavControllerSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayOnPositionedDispatcherSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayScrollingContainerSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayTextFieldSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.SessionReplayTextFieldStateSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.sensor.material3.SessionReplayNavigationDrawerSensorV4;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.MethodNode;

/**
 * Bundles all Compose session replay sensors into one sub-transformer that has no class-level
 * sensors.
 */
public class SessionReplayComposeTransformerFactory implements TransformerFactory {

    /**
     * Each call builds a new list, new sensor objects and a new transformer, so nothing is cached
     * between calls.
     */
    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Each entry is a SensorGroup of method sensors. A new Compose replay sensor only takes
        // effect once it is added to this list.
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(new NestedScrollDispatcherSensor(classResolver));
        sensors.add(new SessionReplayScrollingContainerSensor(classResolver));
        sensors.add(new SessionReplayTextFieldSensor(classResolver));
        sensors.add(new SessionReplayLegacyTextFieldStateSensor(classResolver));
        sensors.add(new SessionReplayTextFieldStateSensor(classResolver));
        sensors.add(new SessionReplayLazyListSensor(classResolver));
        sensors.add(new SessionReplayLayoutNodeSensor(classResolver));
        // isLaterOrEqual admits V1_7 and every later UI version. With an earlier version, this
        // sensor is left out and the list has one entry fewer.
        if (ComposeUi.getVersion(classResolver).isLaterOrEqual(ComposeUiVersion.V1_7)) { // its callbacks exist in compose17 alone
            sensors.add(new SessionReplayOnPositionedDispatcherSensor(classResolver));
        }
        sensors.add(new SessionReplayNavControllerSensor());
        sensors.add(new SessionReplayNavigationDrawerSensorV4(classResolver));
        sensors.add(new SessionReplayComposePopupSensor());
        sensors.add(new SessionReplayComposeViewSensor(classResolver));
        // Computed once and shared by the toggleable and selectable choices below. compareTo
        // returning 0 (exactly V1_7) or a positive value selects the _1_7 transformations. A
        // negative value keeps the resolver-based ones.
        boolean foundation17 = ComposeFoundation.getVersion(classResolver).compareTo(ComposeFoundationVersion.V1_7) >= 0;
        sensors.add(composable("androidx.compose.material.CheckboxKt", "Checkbox", new ComposeReplayCheckboxTransformation(classResolver)));
        sensors.add(composable("androidx.compose.material.SwitchKt", "Switch", new ComposeReplaySwitchTransformation(classResolver)));
        sensors.add(composable("androidx.compose.material.RadioButtonKt", "RadioButton", new ComposeReplayRadioButtonTransformation(classResolver)));
        // The trailing hyphen is part of the prefix, so a method in DrawerKt named, for example,
        // ModalDrawerX would not match. DrawerKt gets two separate groups here, one per prefix.
        sensors.add(composable("androidx.compose.material.DrawerKt", "ModalDrawer-", new ComposeReplayModalDrawerTransformation(classResolver)));
        sensors.add(composable("androidx.compose.material.DrawerKt", "BottomDrawer-", new ComposeReplayBottomDrawerTransformation(classResolver)));
        // The prefix here is a full name including its suffix. Only methods whose names start with
        // exactly "toggleable-O2vRcR0" are rewritten.
        sensors.add(composable("androidx.compose.foundation.selection.ToggleableKt", "toggleable-O2vRcR0",
                foundation17 ? new ComposeToggleableTransformation_1_7() : new ComposeToggleableTransformation(classResolver)));
        sensors.add(composable("androidx.compose.foundation.selection.SelectableKt", "selectable-O2vRcR0",
                foundation17 ? new ComposeSelectableTransformation_1_7() : new ComposeSelectableTransformation(classResolver)));
        // The sensor list is passed in the order of the add calls above. The first argument is
        // only the transformer's name string.
        return new DefaultSubTransformer("SessionReplayComposeTransformerFactory", new ArrayList<>(), sensors, classResolver);
    }

    /**
     * The Compose library function of that class whose name starts with the prefix (not its
     * $default bridge), rewritten by the replay transformation.
     */
    private static SensorGroup<MethodSensor> composable(String className, String namePrefix, MethodTransformation transformation) {
        // Class matching uses exact string equality with getName, so the dotted form written at
        // each call site must match what ClassInfo reports. For example,
        // "androidx.compose.material.CheckboxKt" matches only that class.
        return new SensorGroupImpl<>(classInfo -> className.equals(classInfo.getName()), new MethodSensor() {
            @Override
            public boolean matchMethod(ClassInfo classInfo, String methodName, String desc, boolean isLambda) {
                // desc and isLambda are ignored, so every overload whose name starts with the
                // prefix is rewritten. For example, "Checkbox" matches, while "Checkbox$default"
                // starts with the prefix but is rejected by the endsWith check.
                return methodName.startsWith(namePrefix) && !methodName.endsWith("$default");
            }

            @Override
            public void transformMethod(MethodNode methodNode, int startParameterIndex) {
                // The parameter index is forwarded unchanged. The transformation edits the given
                // MethodNode in place, since nothing is returned.
                transformation.transformMethod(methodNode, startParameterIndex);
            }
        });
    }
}
