package com.ralsara.superplayers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsSplashThenHidesIt() throws Exception {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(splash.isShowing());
        NativeProxy.RouseGame("a\"b");
        for (int i = 0; i < 50 && Cocos2dxJavascriptJavaBridge.SCRIPTS.isEmpty(); i++) Thread.sleep(20);
        assertEquals("gameroot.AppRouse(\"a\\\"b\")", Cocos2dxJavascriptJavaBridge.SCRIPTS.get(0));
    }
}
