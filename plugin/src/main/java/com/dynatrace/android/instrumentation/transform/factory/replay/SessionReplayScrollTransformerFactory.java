/*
 * Collects four instruction sensor groups that rewrite call sites for scroll tracking.
 * AbsListView.setOnScrollListener and View.setOnTouchListener calls are replaced by static
 * instrumentor calls that take the receiver and the listener. RecyclerView.setAdapter calls get a
 * hook that receives the view. NestedScrollView.setOnScrollChangeListener calls get instructions
 * inserted before them that prepare the view and swap in a wrapped listener.
 * RECYCLER_VIEW_CALLBACK is package-visible because the table reload factory also hooks into that
 * class.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.INSTRUMENTOR_API;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.replace;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.withReceiver;

/**
 * Session Replay: scrolls of list views (their scroll listener is set through the replay
 * interceptor), of RecyclerViews (tracked from the moment they get an adapter) and of
 * NestedScrollViews (their scroll change listener is wrapped). The touch listeners an app sets on
 * views are set through the replay interceptor, so that overscroll detection can chain them.
 */
public class SessionReplayScrollTransformerFactory implements TransformerFactory {

    /**
     * Internal slash form, which is the form a method instruction's owner must take.
     */
    static final String RECYCLER_VIEW_CALLBACK = "com/dynatrace/android/internal/api/recyclerview/callback/RecyclerViewCallback";
    private static final String NESTED_SCROLL_VIEW_CALLBACK = "com/dynatrace/android/internal/api/nestedscrollview/callback/NestedScrollViewCallback";
    private static final String NESTED_SCROLL_VIEW = "androidx/core/widget/NestedScrollView";
    /**
     * Field descriptor of the nested listener type, for example
     * "Landroidx/core/widget/NestedScrollView$OnScrollChangeListener;".
     */
    private static final String SCROLL_CHANGE_LISTENER = "L" + NESTED_SCROLL_VIEW + "$OnScrollChangeListener;";

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> sensors = new ArrayList<>();
        // A replaced instance call needs no stack changes. The stack already holds the receiver
        // and then the listener, which is exactly the argument order of the static (AbsListView,
        // OnScrollListener) target.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.widget.AbsListView"),
                replace("setOnScrollListener", "(Landroid/widget/AbsListView$OnScrollListener;)V", INSTRUMENTOR_API,
                        "setOnScrollListener", "(Landroid/widget/AbsListView;Landroid/widget/AbsListView$OnScrollListener;)V")));
        // The same replacement for touch listeners, so the instrumentor receives the view along
        // with the app's listener.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.view.View"),
                replace("setOnTouchListener", "(Landroid/view/View$OnTouchListener;)V", INSTRUMENTOR_API,
                        "setOnTouchListener", "(Landroid/view/View;Landroid/view/View$OnTouchListener;)V")));
        // The hook descriptor takes only the RecyclerView, so the adapter argument is not passed
        // on. The table reload factory matches this same setAdapter call with a second hook.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("androidx.recyclerview.widget.RecyclerView"),
                withReceiver("setAdapter", "(Landroidx/recyclerview/widget/RecyclerView$Adapter;)V",
                        hook(RECYCLER_VIEW_CALLBACK, "addOnScrollListener", "(Landroidx/recyclerview/widget/RecyclerView;)V"), false)));
        // The matcher does not check the owner parameter; it compares only the name and the exact
        // descriptor.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("androidx.core.widget.NestedScrollView"),
                new InstructionSensorImpl((owner, name, desc) -> name.equals("setOnScrollChangeListener")
                        && desc.equals("(" + SCROLL_CHANGE_LISTENER + ")V"), (instructions, node) -> {
                    // view, listener -> view, wrapped listener; the view is set up for overscroll first
                    InsnList list = new InsnList();
                    // Stack trace for view V and listener L: SWAP turns [V, L] into [L, V].
                    list.add(new InsnNode(Opcodes.SWAP));
                    // DUP_X1 copies V below L, giving [V, L, V].
                    list.add(new InsnNode(Opcodes.DUP_X1));
                    // This call consumes the top V and leaves [V, L].
                    list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, NESTED_SCROLL_VIEW_CALLBACK, "setupOverscrollDetection",
                            "(L" + NESTED_SCROLL_VIEW + ";)V", false));
                    // This call consumes L and pushes the wrapped listener it returns, leaving [V,
                    // wrapped] for the original setOnScrollChangeListener call.
                    list.add(new MethodInsnNode(Opcodes.INVOKESTATIC, NESTED_SCROLL_VIEW_CALLBACK, "wrapOnScrollChangeListener",
                            "(" + SCROLL_CHANGE_LISTENER + ")" + SCROLL_CHANGE_LISTENER, false));
                    // Inserting before the matched node keeps the original call, which now
                    // receives the wrapped listener.
                    instructions.insertBefore(node, list);
                })));
        return new DefaultSubTransformer("SessionReplayScrollTransformerFactory", sensors, new ArrayList<>(), classResolver);
    }
}
