/*
 * A process-wide singleton that fans the host activity's lifecycle callbacks out to every
 * SDKInterface in sdkClasses, in list order. init stores the context, starts three service
 * singletons and then initializes each SDK. setGLSurfaceView passes the engine's view to each SDK
 * and also records the context. Each forwarder only loops over the list, so its effect is whatever
 * the registered SDKs do.
 */
package com.ralsara.superplayers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import com.ralsara.superplayers.service.AD4399Manager;
import com.ralsara.superplayers.service.NativeInfoModule;
import com.ralsara.superplayers.service.NativeUtils;
import com.ralsara.superplayers.service.SDKInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the activity's lifecycle on to each registered SDK, and starts the JS-facing services.
 */
public class SDKWrapper {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static SDKWrapper mInstance;
    private final List<SDKInterface> sdkClasses = new ArrayList<SDKInterface>();
    /**
     * Holds the context from whichever of init or setGLSurfaceView ran last.
     */
    private Context mainActivity;

    public static SDKWrapper getInstance() {
        if (mInstance == null) {
            mInstance = new SDKWrapper();
        }
        return mInstance;
    }

    /**
     * The context must be an Activity, because it is cast for the ad manager. The service
     * singletons start before the SDK loop, so they are ready when each SDK initializes.
     */
    public void init(Context context) {
        mainActivity = context;
        // These services are reached from JS only, so nothing else starts them.
        NativeUtils.getInstance().init(context);
        NativeInfoModule.getInstance().init(context);
        AD4399Manager.getInstance().init((Activity) context);
        for (SDKInterface sdk : sdkClasses) {
            sdk.init(context);
        }
    }

    // Called from the engine's onCreate, before init.
    public void setGLSurfaceView(GLSurfaceView view, Context context) {
        // init later overwrites this with the context it receives.
        mainActivity = context;
        for (SDKInterface sdk : sdkClasses) {
            sdk.setGLSurfaceView(view);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Like every forwarder here, it follows the order of sdkClasses. An exception thrown by one
     * SDK skips the SDKs after it.
     */
    public void onResume() {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onResume();
        }
    }

    public void onPause() {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onPause();
        }
    }

    public void onDestroy() {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onDestroy();
        }
    }

    public void onNewIntent(Intent intent) {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onNewIntent(intent);
        }
    }

    public void onRestart() {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onRestart();
        }
    }

    public void onStop() {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onStop();
        }
    }

    public void onBackPressed() {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onBackPressed();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onConfigurationChanged(newConfig);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onSaveInstanceState(outState);
        }
    }

    public void onStart() {
        for (SDKInterface sdk : sdkClasses) {
            sdk.onStart();
        }
    }
}
