/*
 * Registers each subclass page on the default EventBus in onCreate and unregisters it in
 * onDestroy, so it receives events only while it exists; EventBus throws at register if the class
 * has no @Subscribe method.
 */
package com.calsator.libs.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of the SDK's pages that hear bus events while they live.
 */
public class AdBaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
