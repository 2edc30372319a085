/*
 * Assembles a default sub-transformer for Compose user interactions from four method sensors and
 * no instruction sensors; only the node coordinator sensor receives the class resolver. The
 * agent's basic text and user-interactions modifier classes are declared mandatory.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.AndroidComposeViewSensor;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.BasicTextSensor;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.FunctionNameSensor;
import com.dynatrace.android.instrumentation.sensor.compose.userinteraction.NodeCoordinatorSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.util.ArrayList;
import java.util.List;

public class ComposeUserInteractionTransformerFactory implements TransformerFactory {

    private static final String BASIC_TEXT_MODIFIER_SOURCE = "com.dynatrace.agent.compose.userinteraction.sensor.DTBasicTextModifier";
    private static final String USER_INTERACTIONS_MODIFIER_SOURCE = "com.dynatrace.agent.compose.userinteraction.sensor.DTUserInteractionsModifier";

    @Override
    public SubTransformer generateTransformer(final ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
        methodSensors.add(new AndroidComposeViewSensor());
        methodSensors.add(new NodeCoordinatorSensor(classResolver));
        methodSensors.add(new BasicTextSensor());
        methodSensors.add(new FunctionNameSensor());

        // The empty list fills the instruction-sensor position, which the HTTP factory fills with
        // instruction sensors while passing an empty method list instead.
        return new DefaultSubTransformer(ComposeUserInteractionTransformerFactory.class.getSimpleName(), new ArrayList<>(), methodSensors, classResolver);
    }

    @Override
    public List<String> mandatoryClasses() {
        return List.of(BASIC_TEXT_MODIFIER_SOURCE, USER_INTERACTIONS_MODIFIER_SOURCE);
    }
}
