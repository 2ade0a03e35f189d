/*
 * Runs every network call on a shared cached thread pool and posts results back through a
 * main-looper Handler. get reads a whole body into a string for ad queries and tracking pings.
 * download streams a body to a file on the caller's thread, with optional percent progress. Both
 * go through open, which applies the server.base rewrite and fixed timeouts. Callers that chain
 * downloads and main-thread work also use execute and runOnMain directly.
 */
package com.calsator.libs.request;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request of the SDK goes out here, off the main thread. When the system property
 * "server.base" is set, it replaces the scheme and host of each URL.
 */
public class HttpHelper {
    /**
     * A cached pool adds a thread for each concurrent task and reuses idle ones, so a long
     * download does not hold up a tracking ping.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Matches the scheme and authority, up to the first slash, question mark or hash.
     */
    private static final Pattern ORIGIN = Pattern.compile("^https?://[^/?#]*");

    public interface Progress {
        void onProgress(int percent);
    }

    public static String rewrite(String url) {
        String base = System.getProperty("server.base");
        if (base == null || base.isEmpty()) {
            return url;
        }
        Matcher m = ORIGIN.matcher(url);
        return m.find() ? base + url.substring(m.end()) : url;
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    public static void runOnMain(Runnable task) {
        MAIN.post(task);
    }

    /** GETs the URL and answers on the main thread; a null callback only sends it (tracking). */
    public static void get(final String url, final AdRequestCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    HttpURLConnection conn = open(url);
                    code = conn.getResponseCode();
                    // For error statuses the body is in the error stream, which may be null; in
                    // that case the body is empty.
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    if (in != null) copy(in, out, -1, null);
                    body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    // An I/O failure is reported as status -1, with the exception's text as the
                    // body.
                    code = -1;
                    body = String.valueOf(e);
                }
                if (callback == null) {
                    return;
                }
                final int status = code;
                final String text = body;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Only 200 counts as success; any other status, including 204, goes to
                        // onError with the status in both what and code.
                        if (status == HttpURLConnection.HTTP_OK) {
                            callback.onSuccess(status, text);
                        } else {
                            callback.onError(status, status, text);
                        }
                    }
                });
            }
        });
    }

    /** Saves the URL's body to dest, on the calling thread. */
    public static void download(String url, File dest, Progress progress) throws IOException {
        HttpURLConnection conn = open(url);
        // A non-200 status throws before the file is opened, so an existing file at dest is left
        // untouched.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
        }
        // Creates the cache subfolder on first use.
        dest.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            // The content length is -1 when the server sends none, and then no progress is
            // reported.
            copy(conn.getInputStream(), out, conn.getContentLength(), progress);
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(rewrite(url)).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        return conn;
    }

    private static void copy(InputStream in, OutputStream out, int length, Progress progress) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (progress != null && length > 0) {
                    // Percent of bytes received, e.g. 819200 of 1638400 gives 50; done is a long,
                    // so done * 100 does not overflow.
                    progress.onProgress((int) (done * 100 / length));
                }
            }
        } finally {
            // Only the input is closed here; download's try-with-resources closes the file, and
            // get's in-memory stream needs no closing.
            in.close();
        }
    }
}
