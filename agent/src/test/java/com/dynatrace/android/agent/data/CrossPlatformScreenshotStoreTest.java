/*
 * Checks that a screenshot store persists its visit id and screenshot count when flushed, and that
 * a new store for the same context reads them back in preload.
 */
package com.dynatrace.android.agent.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossPlatformScreenshotStoreTest {

    @Test
    public void stateWrittenByOneStoreIsPreloadedByTheNext() {
        Context context = RuntimeEnvironment.getApplication();
        CrossPlatformScreenshotStore store = new CrossPlatformScreenshotStore(context);
        store.preload();
        store.startNewVisit("visit-7");
        // Two increments after the visit starts give the count of 2 that the next store must read.
        store.incrementScreenshotCount();
        store.incrementScreenshotCount();
        store.flush();

        CrossPlatformScreenshotStore next = new CrossPlatformScreenshotStore(context);
        next.preload();
        assertEquals(2, next.getScreenshotCount());
        assertEquals("visit-7", next.getVisitId());
    }
}
