/*
 * Sets up analytics and crash reporting at process start, before any activity runs; the flag from
 * NativeUtils.IsApkInDebug is passed to Bugly as its debug mode.
 */
package com.ralsara.superplayers;

import android.app.Application;

import com.ralsara.superplayers.service.NativeUtils;
import com.ralsara.superplayers.service.TalkingDataProxy;
import com.tencent.bugly.crashreport.CrashReport;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        TalkingDataProxy.getInstance().init(this);
        // Bugly takes the crashes and the game's JS error reports (NativeUtils.JSErrorReport).
        CrashReport.initCrashReport(this, getString(R.string.bugly_appId), NativeUtils.IsApkInDebug(this));
    }
}
