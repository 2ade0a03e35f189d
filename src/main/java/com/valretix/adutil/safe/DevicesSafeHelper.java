/*
 * Chooses a device-identifier helper by probing which supported identifier SDK is present, then
 * runs that helper to deliver ids to an AppIdsUpdater. isSupport walks a singleton's list of
 * candidate BaseInfo descriptions and records the first one whose assets and classes are all
 * present. getIds then builds the matching BaseMiiHelper and calls init, setAppIdsUpdate and
 * getDeviceIds in that order. When no candidate matches, the updater receives a freshly
 * constructed APPIDS at once.
 */
package com.valretix.adutil.safe;

import android.content.Context;

import com.valretix.ads.checker.checker.PackageChecker;
import com.valretix.adutil.safe.base.APPIDS;
import com.valretix.adutil.safe.base.AppIdsUpdater;
import com.valretix.adutil.safe.base.BaseInfo;
import com.valretix.adutil.safe.base.BaseMiiHelper;
import com.valretix.adutil.safe.info.MiitInfo13;
import com.valretix.adutil.safe.miit.MiitHelper13;
import com.valretix.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DevicesSafeHelper {

    private static final String TAG = "ValretixAds_DevicesSafeHelper";

    private List<BaseInfo> miitInfo;
    private BaseInfo supporterInfo;

    /**
     * The nested holder delays creating the instance until getInstance first runs, and class
     * initialization makes sure that creation happens once.
     */
    private static class InstanceHolder {
        private static final DevicesSafeHelper instance = new DevicesSafeHelper();
    }

    public static DevicesSafeHelper getInstance() {
        return InstanceHolder.instance;
    }

    private DevicesSafeHelper() {
        supporterInfo = null;
        miitInfo = new ArrayList<>();
        // miit
        miitInfo.add(new MiitInfo13());
    }

    public void getIds(Context mContext, AppIdsUpdater appIdsUpdater) throws Exception{
        if (isSupport(mContext)) {
            LogUtil.d(TAG, "support");
            // supporterInfo is set as a side effect of the isSupport call just above, so that call
            // must come before this read.
            if (supporterInfo != null){
                BaseMiiHelper helper = getHelper(supporterInfo);
                if (helper != null){
                    helper.init(mContext);
                    helper.setAppIdsUpdate(appIdsUpdater);
                    helper.getDeviceIds(mContext);
                    return;
                }
            }
            LogUtil.d(TAG, "support, but supporter is null ??!!");
        }else {
            LogUtil.d(TAG, "not support");
            APPIDS appids = new APPIDS();
            appIdsUpdater.onCatch(appids);
        }
    }

    /**
     * Maps a description to its helper by type. An unknown type returns null, and getIds then only
     * logs, so the updater gets no callback.
     */
    protected BaseMiiHelper getHelper(BaseInfo paramBaseInfo) {
        if (paramBaseInfo instanceof MiitInfo13) {
            return new MiitHelper13();
        }
        return null;
    }

    public boolean isSupport (Context context) {
        for (BaseInfo info : miitInfo) {
            if (isMiitSupport(info, context)) {
                supporterInfo = info;
                return true;
            }
        }
        return false;
    }

    private boolean isMiitSupport(BaseInfo info, Context context) {
        // A candidate fails at the first missing asset. When it lists class names, it also fails
        // at the first class that cannot be loaded.
        for (String str : info.getAssert()) {
            if (!PackageChecker.isAssetsFileExist(context,str)) return false;
        }
        if (info.getClassName() != null) {
            for (String str : info.getClassName()) {
                try {
                    Class.forName(str);
                } catch (ClassNotFoundException e) {
                    return false;
                }
            }
        }
        return true;
    }


}
