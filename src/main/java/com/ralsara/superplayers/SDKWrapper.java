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

/**
 * Starts the JS-facing services. The activity's lifecycle calls come here too; no SDK of this app implements
 * SDKInterface, so they have nothing to hand on.
 */
public class SDKWrapper {
    private static SDKWrapper mInstace;

    public static SDKWrapper getInstance() {
        if (mInstace == null) {
            mInstace = new SDKWrapper();
        }
        return mInstace;
    }

    public void init(Context context) {
        // These services are reached from JS only, so nothing else starts them.
        NativeUtils.getInstance().init(context);
        NativeInfoModule.getInstance().init(context);
        AD4399Manager.getInstance().init((Activity) context);
    }

    public void setGLSurfaceView(GLSurfaceView view, Context context) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRestart() {
    }

    public void onStop() {
    }

    public void onBackPressed() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStart() {
    }
}
