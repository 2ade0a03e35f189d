/*
 * Declares what an SDK integration receives: init with a Context, Activity lifecycle, result and
 * new-intent callbacks, state save and restore, and a setter for the GLSurfaceView.
 */
package com.ralsara.superplayers.service;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public interface SDKInterface {
	void init(Context context);
	void onBackPressed();
	void onConfigurationChanged(android.content.res.Configuration config);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onNewIntent(Intent intent);
	void onRestart();
	void onStop();
	void onDestroy();
	void onPause();
	void onResume();
	void onStart();
	void onSaveInstanceState(Bundle outState);
	void onRestoreInstanceState(Bundle savedInstanceState);
	void setGLSurfaceView(GLSurfaceView cocos2dxGLSurfaceView);
}
