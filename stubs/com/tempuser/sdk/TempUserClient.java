/*
 * Stand-in for the temporary-user SDK (com.tempuser.sdk): fetches the device's temporary community user
 * id from its service, here the local server stand-in at the "server.base" setting (POST /tempuser/fetch
 * with the game key and the device's ANDROID_ID). Without the setting the fetch fails. The callback runs
 * on the main thread.
 */
package com.tempuser.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TempUserClient {
    private static String gameKey;

    public static void setGameKey(String key) {
        gameKey = key;
    }

    /** The service's debug switch; the stand-in logs nothing either way. */
    public static void setDebug(boolean on) {
    }

    public static void fetch(Context context, final int timeoutMs, final TempUserCallback callback) {
        final String base = System.getProperty("server.base");
        // Read on the caller's thread; a null ANDROID_ID is sent as the text "null".
        final String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (base == null) {
                        throw new IllegalStateException("no temp-user service");
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(base + "/tempuser/fetch").openConnection();
                    conn.setConnectTimeout(timeoutMs);
                    conn.setReadTimeout(timeoutMs);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(("game_key=" + URLEncoder.encode(String.valueOf(gameKey), "UTF-8") + "&device="
                                + URLEncoder.encode(String.valueOf(device), "UTF-8")).getBytes(StandardCharsets.UTF_8));
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[1024];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            body.write(buf, 0, n);
                        }
                    }
                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    final TempUserResult result = new TempUserResult(json.optString("suid"), json.optString("block_reason"));
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSucceed(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Any failure, a missing server.base included, reaches the callback on
                            // the main thread as code -1 with the exception's text.
                            callback.onFailed(-1, String.valueOf(e));
                        }
                    });
                }
            }
        }).start();
    }
}
