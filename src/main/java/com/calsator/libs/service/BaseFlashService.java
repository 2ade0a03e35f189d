/*
 * Base started service that decides how to act on the advertised app for one ad model. Subclasses
 * call handleAdvert after onCreate has set context and appOpener. If the target package is
 * running, it reports a launch and brings that app up. If there is no network, it shows
 * DialogActivity carrying the model. Otherwise it hands the model to InstallManager for download.
 */
package com.calsator.libs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.calsator.libs.AdSdk;
import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.download.InstallManager;
import com.calsator.libs.util.AppOpener;
import com.calsator.libs.util.NetworkUtils;
import com.calsator.libs.util.PackageUtils;
import com.calsator.libs.report.AdReporter;
import com.calsator.libs.ui.dialog.DialogActivity;

/**
 * 闪屏基础服务类
 */
public class BaseFlashService extends Service {
    public Context context;
    public AppOpener appOpener;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        appOpener = AppOpener.getInstance(AdSdk.getAppContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs through startService.
        return null;
    }

    /**
     * 处理广告逻辑
     */
    protected void handleAdvert(AdvertModel model) {
        if (model == null) {
            return;
        }

        boolean appRunning = PackageUtils.isAppRunning(context, model.appPackageName);

        if (appRunning) {   // 第三方app正在运行
            //上报第三方APP启动
            AdReporter.reportAppLaunch(model);
            //唤起app
            appOpener.openApp(model.appPackageName);

        } else if (!NetworkUtils.isConnected(context)) {
            //如果没有网络，跳转到Activity
            Intent intent = new Intent(context, DialogActivity.class);
            intent.putExtra("bean", model);
            // Needed because the activity is started from a Service context, which has no task of
            // its own.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {    //有网络，直接走下载逻辑
            InstallManager.getInstance().download(model);
        }
    }


}
