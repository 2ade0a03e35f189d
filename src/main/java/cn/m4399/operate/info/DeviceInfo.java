/*
 * Collects identifiers and build details of the device. The build model and versions are taken
 * when the object is made. init then overlays model data from an optional JSON file, loads the
 * stored udid through SdkCore, and asks NetworkUtils for the device id, IMSI and phone number, so
 * these getters return empty strings or build defaults until init runs. The network type is not
 * cached and is queried on each getNetwork or toString call.
 */
package cn.m4399.operate.info;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private String deviceId = "";
    private String model = Build.MODEL;
    private String modelVersion = "";
    private String systemVersion = Build.VERSION.RELEASE;
    private String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
    private String imsi = "";
    private String phone = "";

    /* Device identifier. */
    private String udid = "";

    public static String getOsName() {
        return "Android";
    }

    public void init() {
        // Runs before the identifier lookups; a missing or malformed file only logs and leaves the
        // model fields as they were.
        readModelJson();
        udid = SdkCore.getInstance().get("udid", null);
        Context context = SdkCore.getInstance().getAppContext();
        deviceId = NetworkUtils.getDeviceId(context);
        imsi = NetworkUtils.getImsi(context);
        phone = NetworkUtils.getPhoneNumber(context);
    }

    public String getNetwork() {
        return NetworkUtils.getNetworkType(SdkCore.getInstance().getAppContext());
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getImsi() {
        return imsi;
    }

    public final String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        // TextUtils.equals treats two nulls as equal, so the property is written only when the
        // value actually changes, including a change from null to a value.
        if (!TextUtils.equals(this.udid, udid)) {
            this.udid = udid;
            SdkCore.getInstance().setProperty("udid", udid);
        }
    }

    /**
     * Read a json file containing some model information about this Android device.
     */
    public void readModelJson() {
        String jsonPath = "/mnt/sdcard/model.json";
        FileReader fileReader = null;
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder(1024);
        try {
            fileReader = new FileReader(jsonPath);
            reader = new BufferedReader(fileReader, 1024);
            int character = 0;
            // Characters are read one at a time, and each one Character.isSpaceChar reports as a
            // space separator is dropped, inside string values as well, so a model written as "A
            // B" is stored as "AB"; tabs and line breaks are kept for the JSON parser to skip.
            while ((character = reader.read()) != -1) {
                char cch = (char) character;
                if (!Character.isSpaceChar(cch)) {
                    sb.append(cch);
                }
            }
            JSONObject result = new JSONObject(sb.toString());
            // A missing "model" keeps the current value (Build.MODEL unless already replaced),
            // whereas a missing "version" resets modelVersion to an empty string.
            this.model = result.optString("model", this.model);
            this.modelVersion = result.optString("version", "");
        } catch (JSONException e) {
            Logger.debug("Format json error...");
        } catch (FileNotFoundException e) {
            Logger.debug(jsonPath + " not exists...");
        } catch (IOException e) {
            Logger.debug("Error occurred when read " + jsonPath);
        } finally {
            // Each reader is closed in its own try, so an error closing one still lets the other
            // be closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getId() {
        return deviceId;
    }

    public String getModel() {
        return model;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return "DeviceInfo{"
                + "id='" + deviceId
                + "', model='" + model
                + "', modelVersion='" + modelVersion
                + "', systemVersion='" + systemVersion
                + "', sdkVersion='" + sdkVersion
                + "', imsi='" + imsi
                + "', phone='" + phone
                + "', udid='" + udid
                + "', network='" + getNetwork()
                + "'}";
    }
}
