/*
 * Instruments dialog call sites through two groups, each keyed by a resolved class. For Dialog,
 * calls to show() gain an onDialogShow hook call with the dialog, and setOnDismissListener calls
 * go to a static hook instead. For AlertDialog.Builder, calls to show(), create() and
 * setOnDismissListener are all routed to static hooks that take the builder first. Each replacing
 * hook keeps the original call's return type, so code that uses the result is unaffected.
 */
package com.dynatrace.android.instrumentation.transform.factory.replay;

import com.dynatrace.android.instrumentation.ClassResolver;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;

import java.util.ArrayList;
import java.util.List;

import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.INSTRUMENTOR_API;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.hook;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.replace;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.withReceiver;
import static com.dynatrace.android.instrumentation.transform.factory.CallSiteHooks.withReceiverAndArgument;

/**
 * Session Replay: dialogs report when they are shown and dismissed, including the dialogs of AlertDialog.Builder.
 */
public class SessionReplayDialogTransformerFactory implements TransformerFactory {

    @Override
    public SubTransformer generateTransformer(ClassResolver classResolver) throws Exception {
        List<SensorGroup<InstructionSensor>> sensors = new ArrayList<>();
        // Field descriptor of the builder, used both as the hook's first parameter and as a return
        // type in the chained setter.
        String builder = "Landroid/app/AlertDialog$Builder;";
        String dismissListener = "Landroid/content/DialogInterface$OnDismissListener;";
        // Dialog: the dismiss-listener hook takes (Dialog, OnDismissListener) and returns void,
        // like the original setter.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.app.Dialog"),
                withReceiver("show", "()V", hook(INSTRUMENTOR_API, "onDialogShow", "(Landroid/app/Dialog;)V"), true),
                replace("setOnDismissListener", "(" + dismissListener + ")V", INSTRUMENTOR_API, "setOnDismissListener",
                        "(Landroid/app/Dialog;" + dismissListener + ")V")));
        // AlertDialog.Builder: show() and create() are replaced by hooks that take the builder and
        // return the AlertDialog, since callers use that result. setOnDismissListener returns the
        // builder for chaining, so its hook has descriptor
        // (Landroid/app/AlertDialog$Builder;Landroid/content/DialogInterface$OnDismissListener;)Landroid/app/AlertDialog$Builder;.
        sensors.add(new SensorGroupImpl<>(classResolver.resolveClass("android.app.AlertDialog$Builder"),
                replace("show", "()Landroid/app/AlertDialog;", INSTRUMENTOR_API, "onAlertDialogBuilderShow",
                        "(" + builder + ")Landroid/app/AlertDialog;"),
                replace("create", "()Landroid/app/AlertDialog;", INSTRUMENTOR_API, "onAlertDialogBuilderCreate",
                        "(" + builder + ")Landroid/app/AlertDialog;"),
                replace("setOnDismissListener", "(" + dismissListener + ")" + builder, INSTRUMENTOR_API,
                        "setAlertDialogBuilderOnDismissListener", "(" + builder + dismissListener + ")" + builder)));
        // Instruction sensors only; the dialog and builder classes are not themselves rewritten.
        return new DefaultSubTransformer("SessionReplayDialogTransformerFactory", sensors, new ArrayList<>(), classResolver);
    }
}
