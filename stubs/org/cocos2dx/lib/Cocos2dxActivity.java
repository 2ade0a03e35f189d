/*
 * Stand-in for the Cocos2d-x engine's host Activity (the engine and the game's JS are not in this project).
 * It builds the GL view through onCreateView() and runs runOnGLThread work on that view's GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Cocos2dxActivity extends Activity {
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine runs one instance only: a second one that is not the task root closes.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        mGLSurfaceView = onCreateView();
        // The renderer draws nothing, unlike the engine's Cocos2dxRenderer, which runs the game
        // loop and draws each frame.
        mGLSurfaceView.setRenderer(new GLSurfaceView.Renderer() {
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            public void onSurfaceChanged(GL10 gl, int width, int height) {
            }

            public void onDrawFrame(GL10 gl) {
            }
        });
        FrameLayout frame = new FrameLayout(this);
        frame.addView(mGLSurfaceView);
        setContentView(frame);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        if (mGLSurfaceView != null) {
            mGLSurfaceView.queueEvent(runnable);
        } else {
            runOnUiThread(runnable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mGLSurfaceView != null) mGLSurfaceView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGLSurfaceView != null) mGLSurfaceView.onPause();
    }
}
