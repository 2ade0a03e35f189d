package com.ralsara.superplayers;

import android.app.Application;

import com.ralsara.superplayers.service.TalkingDataProxy;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process, before any activity is created.
        TalkingDataProxy.getInstance().init(this);
    }
}
