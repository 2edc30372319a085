/*
 * Builds the user-action sub-transformer from an immutable Sensors configuration. Each enabled
 * listener kind adds a sensor group, and onPageChangeListener adds two. A group matches classes
 * that have the listener among their super types and wraps the listener method in two calls on
 * Callback: an enter hook that gets chosen arguments and a parameterless exit hook. Hook names are
 * a callback name plus _ENTER or _EXIT. The enter descriptor is written out separately because it
 * usually forwards only some of the listener's arguments. With every flag false, the group list
 * stays empty.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.MethodInfo;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.CALLBACK;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.enterExit;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.parameters;

/**
 * Classic-view user actions: the listener methods of the app (and its libraries) call
 * Callback.&lt;listener&gt;_ENTER at their start and Callback.&lt;listener&gt;_EXIT before they return.
 */
public class UserActionTransformerFactory implements TransformerFactory {

    /**
     * Listener method descriptors. Each one picks the method to match and tells parameters() the
     * argument layout to read from.
     */
    private static final String ON_CLICK_DESC = "(Landroid/view/View;)V";
    /**
     * Shared by onItemClick and onItemSelected: (AdapterView, View, int position, long id).
     */
    private static final String ON_ITEM_DESC = "(Landroid/widget/AdapterView;Landroid/view/View;IJ)V";
    /**
     * Menu item callbacks return boolean (Z), but their enter hooks take the MenuItem and return
     * void.
     */
    private static final String MENU_ITEM_DESC = "(Landroid/view/MenuItem;)Z";

    private final Sensors sensors;

    public UserActionTransformerFactory(Sensors sensors) {
        this.sensors = sensors;
    }

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<MethodSensor>> groups = new ArrayList<>();
        // onClick forwards its only argument, the View at parameter position 0, to
        // onClick_ENTER(View).
        if (sensors.onClickListener) {
            groups.add(group("android.view.View$OnClickListener", "onClick", ON_CLICK_DESC,
                    "(Landroid/view/View;)V", parameters(ON_CLICK_DESC, 0)));
        }
        if (sensors.onItemClickListener) {
            // Only parameters 1 and 2, the View and the int position, are forwarded; this matches
            // the enter descriptor (Landroid/view/View;I)V. The AdapterView and the long id are
            // not passed.
            groups.add(group("android.widget.AdapterView$OnItemClickListener", "onItemClick", ON_ITEM_DESC,
                    "(Landroid/view/View;I)V", parameters(ON_ITEM_DESC, 1, 2)));
        }
        if (sensors.onItemSelectedListener) {
            // Same listener descriptor and forwarded arguments as onItemClick, but it has its own
            // hook pair, onItemSelected_ENTER and onItemSelected_EXIT.
            groups.add(group("android.widget.AdapterView$OnItemSelectedListener", "onItemSelected", ON_ITEM_DESC,
                    "(Landroid/view/View;I)V", parameters(ON_ITEM_DESC, 1, 2)));
        }
        if (sensors.onMenuItemClickListener) {
            // The enter hook ends in V although onMenuItemClick returns Z: it only receives the
            // MenuItem, and the listener's own result is what is returned.
            groups.add(group("android.view.MenuItem$OnMenuItemClickListener", "onMenuItemClick", MENU_ITEM_DESC,
                    "(Landroid/view/MenuItem;)V", parameters(MENU_ITEM_DESC, 0)));
        }
        // Both groups name the callback onPageSelected explicitly, so either pager type ends up
        // calling Callback.onPageSelected_ENTER(int) and Callback.onPageSelected_EXIT().
        if (sensors.onPageChangeListener) {
            // the ViewPager listener and the ViewPager2 callback report the same page selection
            groups.add(group("androidx.viewpager.widget.ViewPager$OnPageChangeListener", "onPageSelected", "(I)V",
                    "onPageSelected", "(I)V", parameters("(I)V", 0)));
            // This passes the callback name through the six-argument overload, although the
            // five-argument one would build the same hook names, since the callback name equals
            // the method name.
            groups.add(group("androidx.viewpager2.widget.ViewPager2$OnPageChangeCallback", "onPageSelected", "(I)V",
                    "onPageSelected", "(I)V", parameters("(I)V", 0)));
        }
        if (sensors.onRefreshListener) {
            // onRefresh takes no arguments, so the provider adds no instructions and
            // onRefresh_ENTER has descriptor ()V.
            groups.add(group("androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener", "onRefresh", "()V",
                    "()V", (instructions, index) -> { }));
        }
        if (sensors.onOptionsItemSelected) {
            // This group matches a framework class rather than a listener interface: every class
            // with Activity among its super types that declares onOptionsItemSelected.
            groups.add(group("android.app.Activity", "onOptionsItemSelected", MENU_ITEM_DESC,
                    "(Landroid/view/MenuItem;)V", parameters(MENU_ITEM_DESC, 0)));
        }
        // Method sensors only. Groups are added in the order of the flag checks above.
        return new DefaultSubTransformer("UserActionTransformer", new ArrayList<>(), groups, classResolver);
    }

    /**
     * Short form for listeners whose hook names come from the method name itself; for example,
     * onClick gives Callback.onClick_ENTER and Callback.onClick_EXIT.
     */
    private static SensorGroup<MethodSensor> group(String listener, String method, String desc, String enterDesc,
                                                   ParameterInstructionProvider arguments) {
        return group(listener, method, desc, method, enterDesc, arguments);
    }

    /**
     * Matches the implementations of the listener method in every class that extends or
     * implements the listener type, but not the listener type itself.
     */
    private static SensorGroup<MethodSensor> group(String listener, String method, String desc, String callbackName,
                                                   String enterDesc, ParameterInstructionProvider arguments) {
        MethodInfo methodInfo = new MethodInfo(method, desc, Opcodes.ACC_PUBLIC, null, new ArrayList<>());
        // enterExit receives the enter hook, the provider that pushes its arguments, and the exit
        // hook. For onItemClick that is onItemClick_ENTER (Landroid/view/View;I)V and
        // onItemClick_EXIT ()V.
        return new SensorGroupImpl<>(classInfo -> classInfo.getSuperTypes().contains(listener),
                new MethodSensorImpl(methodInfo, enterExit(
                        hook(CALLBACK, callbackName + "_ENTER", enterDesc), arguments,
                        hook(CALLBACK, callbackName + "_EXIT", "()V"))));
    }

    /**
     * The listener kinds to instrument.
     */
    public static class Sensors implements Serializable {

        /**
         * Final copies of the builder's flags: changing the builder after build() does not affect
         * an existing Sensors.
         */
        private final boolean onClickListener;
        private final boolean onItemClickListener;
        private final boolean onItemSelectedListener;
        private final boolean onMenuItemClickListener;
        private final boolean onPageChangeListener;
        private final boolean onRefreshListener;
        private final boolean onOptionsItemSelected;

        private Sensors(Builder builder) {
            this.onClickListener = builder.onClickListener;
            this.onItemClickListener = builder.onItemClickListener;
            this.onItemSelectedListener = builder.onItemSelectedListener;
            this.onMenuItemClickListener = builder.onMenuItemClickListener;
            this.onPageChangeListener = builder.onPageChangeListener;
            this.onRefreshListener = builder.onRefreshListener;
            this.onOptionsItemSelected = builder.onOptionsItemSelected;
        }

        /**
         * Every flag starts false, so a listener kind is instrumented only if its with-method was
         * called with true. Repeated calls overwrite, and the last value wins.
         */
        public static class Builder {

            private boolean onClickListener;
            private boolean onItemClickListener;
            private boolean onItemSelectedListener;
            private boolean onMenuItemClickListener;
            private boolean onPageChangeListener;
            private boolean onRefreshListener;
            private boolean onOptionsItemSelected;

            public Builder withOnClickListener(boolean enabled) {
                this.onClickListener = enabled;
                return this;
            }

            public Builder withOnItemClickListener(boolean enabled) {
                this.onItemClickListener = enabled;
                return this;
            }

            public Builder withOnItemSelectedListener(boolean enabled) {
                this.onItemSelectedListener = enabled;
                return this;
            }

            public Builder withOnMenuItemClickListener(boolean enabled) {
                this.onMenuItemClickListener = enabled;
                return this;
            }

            public Builder withOnPageChangeListener(boolean enabled) {
                this.onPageChangeListener = enabled;
                return this;
            }

            public Builder withOnRefreshListener(boolean enabled) {
                this.onRefreshListener = enabled;
                return this;
            }

            public Builder withOnOptionsItemSelected(boolean enabled) {
                this.onOptionsItemSelected = enabled;
                return this;
            }

            /**
             * Each call takes a new snapshot of the current flags, so one builder can produce
             * several differing Sensors.
             */
            public Sensors build() {
                return new Sensors(this);
            }
        }
    }
}
