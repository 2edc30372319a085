/*
 * Instruments the listener classes themselves rather than call sites. In every class whose super
 * types include DrawerLayout's DrawerListener, the public onDrawerOpened(View) and
 * onDrawerClosed(View) methods get a call to the matching instrumentor callback at their start,
 * and that callback is handed the drawer View parameter. These are method sensors, so they fill
 * the second list of DefaultSubTransformer and the instruction list stays empty.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.INSTRUMENTOR_API;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;

/**
 * Session Replay: the DrawerLayout listeners report each drawer that opens or closes.
 */
public class SessionReplayNavDrawerTransformerFactory implements TransformerFactory {

    /**
     * Dotted name with a dollar sign for the nested interface; it has to be in the same form that
     * getSuperTypes() returns, or contains() never matches.
     */
    private static final String DRAWER_LISTENER = "androidx.drawerlayout.widget.DrawerLayout$DrawerListener";
    /**
     * Serves both as the listener method's descriptor and as the hook's descriptor, because each
     * callback takes the same single View.
     */
    private static final String VIEW_DESC = "(Landroid/view/View;)V";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();
        // The predicate checks only the super types, so the class name plays no part and any
        // implementing class qualifies.
        sensors.add(new SensorGroupImpl<>(classInfo -> classInfo.getSuperTypes().contains(DRAWER_LISTENER),
                drawerSensor("onDrawerOpened", "onNavigationDrawerOpened"),
                drawerSensor("onDrawerClosed", "onNavigationDrawerClosed")));
        return new DefaultSubTransformer("SessionReplayNavDrawerTransformer", new ArrayList<>(), sensors, classResolver);
    }

    /**
     * Builds the sensor for one listener method, found by name, the View descriptor and public
     * access. StartMethodTransformation gets the hook together with a provider of all parameters
     * in VIEW_DESC, which is the one View argument. For example, drawerSensor("onDrawerOpened",
     * "onNavigationDrawerOpened") forwards the opened drawer View to onNavigationDrawerOpened.
     */
    private static MethodSensor drawerSensor(String method, String callback) {
        return new MethodSensorImpl(new MethodInfo(method, VIEW_DESC, Opcodes.ACC_PUBLIC, null, null),
                new StartMethodTransformation(hook(INSTRUMENTOR_API, callback, VIEW_DESC),
                        ParameterInstructionProvider.withAllParameters(VIEW_DESC)));
    }
}
