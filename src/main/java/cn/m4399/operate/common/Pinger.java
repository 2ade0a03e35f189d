/*
 * Runs a one-packet system ping to an address and reads the round-trip time, in whole
 * milliseconds, from its text output. It returns -1 when there is no active network, the command
 * cannot start, no output appears within one second, or no time value is found.
 */
package cn.m4399.operate.common;

import android.content.Context;

import cn.m4399.recharge.utils.common.Logger;
import cn.m4399.recharge.utils.common.NetworkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Pinger {
    /**
     * 解析ping输出中的耗时，失败返回-1
     */
    public static int parsePingTime(Process ping) {
        StringBuffer sb = new StringBuffer();
        boolean isComplete = false;
        long startTime = System.currentTimeMillis();
        int timeout = 1000;
        int time = -1;

        InputStream stdout = ping.getInputStream();

        try {
            // Polls for up to 1000 ms until output is available. readLine then blocks until the
            // process closes its output, so the whole reply is collected before parsing.
            while (!isComplete && ((System.currentTimeMillis() - startTime) <= timeout)) {
                if (stdout.available() > 0) {

                    BufferedReader inReader = new BufferedReader(
                            new InputStreamReader(stdout));
                    String read = null;
                    while ((read = inReader.readLine()) != null) {
                        sb.append(read);
                    }

                    isComplete = true;
                    if (sb.toString().contains("time=")) {
                        // For a line like "ttl=64 time=12.7 ms", the text between "time=" and "
                        // ms" is "12.7", which is parsed and truncated to 12. If " ms" is missing,
                        // substring throws and the catch below leaves the result at -1.
                        int start = sb.indexOf("time=") + "time=".length();
                        int end = sb.indexOf(" ms", start);

                        String pingTime = sb.substring(start, end);
                        time = (int) Double.parseDouble(pingTime);

                    }
                }
            }
        } catch (IllegalThreadStateException e) {
            Logger.info("[Ping]Fail: InterruptedException:" + e.getMessage());

        } catch (Exception e) {
            Logger.info("[Ping]doWaitFor(): unexpected exception - "
                    + e.getMessage());
        }

        return time;
    }

    /**
     * 根据IP地址去ping.
     */
    public static int ping(Context context, String strIP) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Logger.info("[Ping] sdk has not active network");
            return -1;
        }

        Process ping = null;
        int time = -1;
        try {
            // -c 1 sends one probe, and -w sets the ping command's own deadline.
            String cmd = "ping -c 1 -w 100 " + strIP;
            Runtime r = Runtime.getRuntime();
            ping = r.exec(cmd, null, null);
            time = parsePingTime(ping);
        } catch (IOException e) {
            Logger.info("[Ping]Fail: IOException:" + e.getMessage());
        }
        return time;
    }
}
