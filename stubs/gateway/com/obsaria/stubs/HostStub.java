package com.obsaria.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of the Android host that Robolectric leaves to its caller: it starts the
 * activity a screen asked for, hands a finished screen's result back to the screen that asked,
 * and runs the main looper while an answer from the network is awaited.
 */
public final class HostStub {

    private HostStub() {
    }

    /** Creates, starts and resumes the activity that caller last asked for. */
    public static <T extends Activity> T startRequested(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).peekNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Delivers the finished screen's result to caller's onActivityResult. */
    public static void handBack(Activity caller, Activity finished) {
        ShadowActivity screen = shadowOf(finished);
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivity(),
                screen.getResultCode(), screen.getResultIntent());
    }

    /** Runs the main looper until done answers true, for at most ten seconds. */
    public static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
