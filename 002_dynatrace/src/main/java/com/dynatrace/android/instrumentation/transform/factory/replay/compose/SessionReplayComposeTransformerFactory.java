package com.dynatrace.android.instrumentation.transform.factory.replay.compose;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.compose.replay.NestedScrollDispatcherSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.SessionReplayComposeViewSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.SessionReplayLazyListSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.SessionReplayNavControllerSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.SessionReplayTextFieldSensor;
import com.dynatrace.android.instrumentation.sensor.compose.replay.SessionReplayTextFieldStateSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Bundles all Compose session replay sensors into one sub-transformer that has no class-level
 * sensors.
 */
public class SessionReplayComposeTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        // Each entry is a SensorGroup of method sensors. A new Compose replay sensor only takes
        // effect once it is added to this list.
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        sensors.add(new NestedScrollDispatcherSensor());
        sensors.add(new SessionReplayTextFieldSensor());
        sensors.add(new SessionReplayTextFieldStateSensor());
        sensors.add(new SessionReplayLazyListSensor());
        sensors.add(new SessionReplayNavControllerSensor());
        sensors.add(new SessionReplayComposeViewSensor());
        return new DefaultSubTransformer("SessionReplayComposeTransformerFactory", new ArrayList<>(), sensors, classResolver);
    }
}
