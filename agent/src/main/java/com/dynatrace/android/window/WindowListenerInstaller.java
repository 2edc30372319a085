package com.dynatrace.android.window;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the callback of each resumed activity's window once, so the factory's listeners and the
 * given touch listeners see its touch and key events.
 */
public class WindowListenerInstaller implements Application.ActivityLifecycleCallbacks {

    private final WindowListenerFactory factory;
    private final List<OnTouchEventListener> touchListeners;

    /**
     * @param factory        makes the listeners of each window; may be null
     * @param touchListeners added to every window besides the factory's
     */
    public WindowListenerInstaller(WindowListenerFactory factory, List<OnTouchEventListener> touchListeners) {
        this.factory = factory;
        this.touchListeners = touchListeners;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Window window = activity.getWindow();
        if (window == null || window.getCallback() == null || window.getCallback() instanceof WindowCallbackInterceptor) {
            return;
        }
        List<OnTouchEventListener> windowTouchListeners = new ArrayList<>(touchListeners);
        List<OnKeyEventListener> keyListeners = new ArrayList<>();
        if (factory != null) {
            windowTouchListeners.add(factory.generateOnTouchEventListener(window));
            keyListeners.add(factory.generateOnKeyEventListener());
        }
        window.setCallback(new WindowCallbackInterceptor(window.getCallback(), windowTouchListeners, keyListeners));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
