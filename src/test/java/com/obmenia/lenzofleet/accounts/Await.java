package com.obmenia.lenzofleet.accounts;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Test support: runs the main looper while background tasks work, until a state is reached. */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
            if (state.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
