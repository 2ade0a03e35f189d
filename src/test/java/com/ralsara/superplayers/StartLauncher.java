package com.ralsara.superplayers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import server.LocalServer;

/**
 * The app's start (README): launches AppActivity under the real MainApplication, lets the splash pass and
 * prints what the app did; saves the window as target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class StartLauncher {
    @Test
    public void start() throws Exception {
        LocalServer server = LocalServer.start();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("== Splash shown: " + ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        System.out.println("== Splash shown after 2 s: " + ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(200);
        View root = activity.getWindow().getDecorView();
        System.out.println("== Window of " + activity.getClass().getName());
        print(root, "  ");
        System.out.println("== JS sent to the engine");
        for (String script : Cocos2dxJavascriptJavaBridge.SCRIPTS) System.out.println("  " + script);
        System.out.println("== Requests to the server stand-in");
        for (String request : server.requests) System.out.println("  " + request);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved target/start.png");
    }

    static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
