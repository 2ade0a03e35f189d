/*
 * Hosts the Cocos2d-x game: onCreate shows a splash dialog, initializes SDKWrapper and the 4399
 * operate SDK, publishes itself as NativeProxy.customContext and forwards any launch URI to the
 * game, and a Handler dismisses the splash two seconds later. Each lifecycle callback and activity
 * result is forwarded to SDKWrapper, and onDestroy releases the SDKs only for the instance that
 * set them up. onNewIntent sends later launch URIs through the same getAppData path.
 */
package com.ralsara.superplayers;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import com.ralsara.superplayers.service.OperateManager4399;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
    private Dialog mSplashDialog;

    /**
     * Milliseconds the splash stays up after SDK setup, used by setHideSplashDialogDelayedTask.
     */
    private static final int SPLASH_SHOW_DURATION = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shown before super.onCreate, so it is already up while the engine creates its view
        // through onCreateView.
        showSplashDialog();
        super.onCreate(savedInstanceState);

        // only the root task initializes the SDKs

        if (!isTaskRoot()) {
            // super.onCreate has finished this instance, so its splash goes too.
            hideSplashDialog();
            return;
        } else {
            SDKWrapper.getInstance().init(this);
            // Set before getAppData, because RouseGame posts to the GL thread through
            // customContext.
            NativeProxy.customContext = this;
            getAppData(getIntent());
            OperateManager4399.getInstance().init(this);
            setHideSplashDialogDelayedTask();
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // RGB565 color buffer, 16-bit depth, 8-bit stencil
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        SDKWrapper.getInstance().setGLSurfaceView(glSurfaceView, this);
        return glSurfaceView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        SDKWrapper.getInstance().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.getInstance().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second instance, closed in onCreate, set no SDK up and leaves the running game's alone.
        if (NativeProxy.customContext != this) {
            return;
        }
        SDKWrapper.getInstance().onDestroy();
        OperateManager4399.getInstance().destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getAppData(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.getInstance().onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.getInstance().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        SDKWrapper.getInstance().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.getInstance().onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // SDKWrapper writes its state before super saves, and restores its state before super
        // restores.
        SDKWrapper.getInstance().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        SDKWrapper.getInstance().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.getInstance().onStop();
    }

    void showSplashDialog() {

        mSplashDialog = new Dialog(this, R.style.splash_theme);
        // Not cancelable, so the back key cannot close it; only hideSplashDialog does.
        mSplashDialog.setCancelable(false);
        if (!mSplashDialog.isShowing()) {
            mSplashDialog.show();
        }
    }

    void setHideSplashDialogDelayedTask() {
        // The Handler is created on the main thread in onCreate, so the dismiss runs there 2000 ms
        // later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideSplashDialog();
            }
        }, SPLASH_SHOW_DURATION);
    }

    void hideSplashDialog() {
        // Does nothing when the dialog was never created or is already dismissed.
        if (mSplashDialog != null && mSplashDialog.isShowing()) {
            mSplashDialog.dismiss();
        }
    }

    private void getAppData (Intent intent) {
        String uriStr = intent.getDataString();
        // A launch without a data URI leaves token and the game untouched; otherwise the full URI
        // string is stored for kryptonLogin and sent to the game's AppRouse.
        if (uriStr == null) return;
        NativeProxy.token = uriStr;
        NativeProxy.RouseGame(uriStr);
    }
}
