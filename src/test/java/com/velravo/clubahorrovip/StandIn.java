package com.velravo.clubahorrovip;

import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.function.BooleanSupplier;

import standin.VendorStandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the vendor stand-in server of stubs/, and waiting for what the app does off the
 * main thread.
 */
public final class StandIn {

    /** Starts the stand-in once and clears what it received; AsyncTasks then run where executed. */
    public static VendorStandInServer server() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        VendorStandInServer server = VendorStandInServer.start();
        server.clear();
        return server;
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }
}
