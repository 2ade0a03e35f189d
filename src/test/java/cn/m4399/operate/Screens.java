/*
 * Test helpers that poll a condition while draining the main looper, and that pick up the activity
 * the app started last. The helpers build that activity from its intent. opened idles the looper
 * first, so starts posted there are recorded before the intent is read.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Waiting for the app's answers (the server stand-in answers on other threads) and the screens it opens. */
public final class Screens {
    /**
     * Polls up to 600 times, 10 ms apart, so about 6 s of real time. Idling the main looper each
     * round runs callbacks that other threads posted. The last check asserts, so a condition that
     * never holds fails with "timed out".
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    /** The screen the app started last, built from its intent. */
    static <T extends Activity> T opened(Class<T> screen) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}
