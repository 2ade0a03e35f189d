/*
 * Persists floating-ball hints as SdkCore properties, with every key prefixed by keyPrefix so
 * different prefixes keep separate records. The boolean flags are stored as "true"/"false" strings
 * and read back with Boolean.parseBoolean. Until they are written, they read as not clicked, not
 * dragged and first start. A per-day click counter lets canClickToday allow clicks until
 * recordClickToday has run three times on the current day.
 */
package cn.m4399.operate.ui.widget.ball;

import cn.m4399.operate.support.SdkCore;

import java.util.Calendar;

public class BallClickStore {
    private String keyPrefix;

    public BallClickStore(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
    }

    public void markBallClicked() {
        SdkCore.getInstance().setProperty(keyPrefix + "CLICK_BALL", String.valueOf(true));
    }

    public boolean isBallClicked() {
        return Boolean.parseBoolean(
            SdkCore.getInstance().get(keyPrefix + "CLICK_BALL", String.valueOf(false)));
    }

    public void markBallDragged() {
        SdkCore.getInstance().setProperty(keyPrefix + "DRAG_BALL", String.valueOf(true));
    }

    public boolean isBallDragged() {
        return Boolean.parseBoolean(
            SdkCore.getInstance().get(keyPrefix + "DRAG_BALL", String.valueOf(false)));
    }

    public void markFirstStartDone() {
        SdkCore.getInstance().setProperty(keyPrefix + "FIST_START", String.valueOf(false));
    }

    public boolean isFirstStart() {
        return Boolean.parseBoolean(
            SdkCore.getInstance().get(keyPrefix + "FIST_START", String.valueOf(true)));
    }

    public boolean canClickToday() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so the key is not a calendar-style date. Each new day
        // gives a new key, whose count starts from the "0" default.
        String today = now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH);
        int todayState = Integer.parseInt(SdkCore.getInstance()
                .get(keyPrefix + "CLICK_CLOCK_SATE" + today, "0"));

        // A stored count of 2 still allows a click; 3 or more blocks it.
        return todayState < 3;
    }

    public void recordClickToday() {
        // Read today's click count; it is 0 if not stored yet.
        Calendar now = Calendar.getInstance();
        String today = now.get(Calendar.YEAR) + "-" + now.get(Calendar.MONTH) + "-" + now.get(Calendar.DAY_OF_MONTH);
        int count = Integer.parseInt(SdkCore.getInstance().get(keyPrefix + "CLICK_CLOCK_SATE" + today, "0"));

        count++;

        SdkCore.getInstance().setProperty(keyPrefix + "CLICK_CLOCK_SATE" + today, "" + count);
    }
}
