/*
 * Posts a URL-encoded form and parses the reply as a JSON object on the calling thread, so it must
 * run off the Android main thread. Request and parse failures come back as null after a warning
 * log. One shared instance with no state serves every caller.
 */
package cn.m4399.recharge.utils.common.http;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import cn.m4399.recharge.utils.common.Logger;

/**
 * Synchronous form POST with a JSON answer, for worker threads. Its requests go where the async client's go.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();

    public static HttpClient getInstance() {
        return instance;
    }

    /** The answer as JSON, or null when the request or the parse fails. */
    public JSONObject postForJson(String url, HashMap<String, String> params) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Pairs are joined as key=value with & in the map's iteration order. A null value
                // is sent as "null", and a value "a b" goes out as "a+b".
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            // The given URL is first passed through the async client's rebase before the
            // connection opens.
            HttpURLConnection conn = (HttpURLConnection) new URL(cn.m4399.common.http.HttpClient.rebase(url)).openConnection();
            // Allows 10 s to connect and 15 s between reads; exceeding either raises an
            // IOException, which ends the call with null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            // Enabling output makes HttpURLConnection send the request as a POST.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // An error status (4xx or 5xx) makes getInputStream throw IOException, which also
            // yields null.
            try (InputStream in = conn.getInputStream()) {
                java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                // A body that is not a JSON object raises JSONException, which the catch below
                // turns into null.
                return new JSONObject(body.toString("UTF-8"));
            }
        } catch (IOException | JSONException e) {
            Logger.warn("postForJson %s: %s", url, e);
            return null;
        }
    }
}
