/*
 * Installs itself as the process-wide handler for uncaught exceptions. For failures whose stack
 * trace mentions the SDK's own packages, it writes a crash report file. It then passes every
 * exception on to the handler that was in place before. The report is a block of key=value lines
 * on device, game, SDK and user state, followed by the full stack trace. install must run after
 * SdkCore holds an application context, because the log folder is computed from that context when
 * the class loads.
 */
package cn.m4399.operate.common;

import android.annotation.SuppressLint;
import android.util.Log;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.recharge.utils.common.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;

/** 捕获管理未处理的runtime异常，拦截并写入log
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler defaultHandler;// 系统默认的UncaughtException处理类
    /**
     * Crash timestamp in milliseconds. saveCrashLog sets it before the header is built, so the
     * file name and the error_time line carry the same value.
     */
    private long time;
    /**
     * Resolved during class initialization, so SdkCore must already hold an application context
     * when this class is first touched. Files go into a log subfolder of the app's private files
     * directory.
     */
    public static final String LOG_DIR = SdkCore.getInstance().getAppContext().getFilesDir().getPath() + "/example_sdk/log";

    private CrashHandler() {
    }

    /** 把Throwable的StackTraceString作为字符串获取
     */
    private static String stackTraceToString(final Throwable throwable) {
        if (throwable == null)
            return null;
        // The trace is printed into an in-memory buffer and returned as text. Closing this buffer
        // has no effect on its contents, so toString still works after close.
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            throwable.printStackTrace(new PrintStream(buffer));
        } finally {
            try {
                buffer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer.toString();
    }

    /** 把SDK相关的异常写入日志文件
     */
    private void saveCrashLog(Throwable throwable) {
        if (throwable == null)
            return;
        // Crashes from other code are skipped here, but uncaughtException still hands them to the
        // previous handler.
        if (!isSdkException(stackTraceToString(throwable))) {
            Log.d("handleException ", "");
            return;
        }

        // 写入异常log到文件中去.
        time = System.currentTimeMillis();
        // The file name embeds the timestamp, so a crash at 123456 ms becomes a file ending in
        // -crash-123456.txt and each crash gets its own file.
        File file = createLogFile("exampleOperateSDK-crash-" + time + ".txt");
        FileOutputStream log;
        try {
            log = new FileOutputStream(file);
            PrintWriter logWriter = new PrintWriter(log);

            // 报告头信息（SDK销毁后信息为空，则只写堆栈）
            try {
                // The header reads SdkCore state that may already be gone. A RuntimeException,
                // such as from a null info object, drops the header, and the stack trace is still
                // written.
                String report = buildReportHeader();
                logWriter.append(report);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // 写入异常堆栈
            throwable.printStackTrace(logWriter);
            logWriter.flush();
            log.flush();
            logWriter.close();
            log.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static File createLogFile(String fileName) {
        File logDir = new File(LOG_DIR);
        // The mkdirs result is not checked. If the folder cannot be made, opening the stream in
        // saveCrashLog fails and is caught there.
        if (!logDir.isDirectory()) {
            logDir.mkdirs();
        }
        File log = new File(logDir, fileName);
        // An existing file of the same name is reused, and FileOutputStream then truncates it.
        if (!log.exists()) {
            try {
                log.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return log;
    }

    private boolean isSdkException(String crashLog) {
        // 只处理SDK自身包名下的异常
        return crashLog.contains("cn.m4399.operate") ||
                crashLog.contains("cn.m4399.recharge");
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    /** 构建崩溃报告的头部内容
     */
    private String buildReportHeader() {
        String device_id = "device_id=" + SdkCore.getInstance().getDeviceInfo().getId() + "\n";
        String device_model = "device_model=" + SdkCore.getInstance().getDeviceInfo().getModel() + "\n";
        String device_model_version = "device_model_version=" + SdkCore.getInstance().getDeviceInfo().getSystemVersion() + "\n";
        String device_plateform_type = "device_plateform_type=" + SdkCore.getInstance().getDeviceInfo().getOsName() + "\n";
        String device_sim_imsi = "device_sim_imsi=" + NetworkUtils.getImsi(SdkCore.getInstance().getAppContext()) + "\n";
        String device_network_type = "device_network_type=" + NetworkUtils.getNetworkType(SdkCore.getInstance().getAppContext()) + "\n";
        String device_phone = "device_phone=" + NetworkUtils.getPhoneNumber(SdkCore.getInstance().getAppContext()) + "\n";

        String app_game_key = "app_game_key=" + SdkCore.getInstance().getGameInfo().getGameKey() + "\n";
        String app_version = "app_version=" + SdkCore.getInstance().getGameInfo().getVersion() + "\n";
        String app_pkg_name = "app_pkg_name=" + SdkCore.getInstance().getGameInfo().getPkgName() + "\n";

        String sdk_version = "sdk_version=2.29.0.0\n";
        String sdk_name = "sdk_name=" + "Example运营SDK" + "\n";

        String user_id = "user_id=" + SdkCore.getInstance().getUserInfo().getUid() + "\n";
        String user_name = "user_name=" + SdkCore.getInstance().getUserInfo().getName() + "\n";
        //用户状态
        String user_state = "user_state=" + SdkCore.getInstance().getUserInfo().getState() + "\n";

        String error_time = "error_time=" + time + "\n";
        String error_msg = "error_msg=";

        // Each field is one key=value line. error_msg= has no newline, so the stack trace written
        // right after it starts on that same line.
        return device_id +
                device_model +
                device_model_version +
                device_plateform_type +
                device_sim_imsi +
                device_network_type +
                device_phone +
                app_game_key +
                app_version +
                app_pkg_name +
                sdk_version +
                sdk_name +
                user_id +
                user_name +
                user_state +
                error_time +
                error_msg;
    }

    /**
     * 初始化.
     */
    public void install() {
        // When a previous handler has already been stored, a repeat call does nothing, so this
        // object is not captured as its own fallback.
        if (defaultHandler != null) {
            return;
        }
        // 获取系统默认的UncaughtException处理器
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置该CrashHandler为程序的默认处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The trace is logged and saved before delegating, because the default handler normally
        // ends the process.
        throwable.printStackTrace();
        saveCrashLog(throwable);
        // 交给原有的默认异常处理器继续处理
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
