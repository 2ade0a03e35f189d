/*
 * Static helpers that JavaScript calls through NativeProxy: a package-installed check, a clipboard
 * copy with a toast, a debuggable-build check, Bugly reporting of script errors, and a call back
 * into the game script. A singleton holds the Context set by init, which the installed check and
 * the clipboard copy read.
 */
package com.ralsara.superplayers.service;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralsara.superplayers.NativeProxy;
import com.tencent.bugly.crashreport.CrashReport;

public class NativeUtils {
    private final static String TAG = "NativeUtils";
    
    private Context _context;
    
    private static NativeUtils _instance;
    
    private NativeUtils() {
    }
    
    public static NativeUtils getInstance() {
        
        if (_instance == null )
            _instance = new NativeUtils();
        
        return _instance;
    }
    
    public void init(Context context) {
        _context = context;
    }
    
    /**
     * Reports true when a package named packageName is installed and false on NameNotFoundException. init
     * must have run first.
     */
    public static void CheckAppInstall(String packageName, int callbackIndex){
        
        try {
            getInstance()._context.getPackageManager().getApplicationInfo(packageName, 0);
            NativeProxy.onNativeToJSCallback(callbackIndex, true);
        }catch(PackageManager.NameNotFoundException e){
            NativeProxy.onNativeToJSCallback(callbackIndex, false);
        }
    }
    
    public static String token = "";
    public static void Text2CopyBoard(final String text) {
        
        // The clipboard write and the toast run on the main looper, so this method may be called
        // from any thread. The Context is read when the task runs, not when it is posted.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cmb = (ClipboardManager) getInstance()._context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("text", text));
                Toast.makeText(getInstance()._context, "Copied!", Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    public static boolean IsApkInDebug(Context context) {
        boolean result = false;
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the given context's application flags, and any
            // exception yields false.
            result =  (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            result =  false;
        }
        return result;
    }
    
    public static void JSErrorReport(String errorMsg, String stackTrace) {
        
        // The JavaScript stack text becomes the cause of a Throwable that carries the message, so
        // the message and the script stack appear in one reported exception.
        CrashReport.postCatchedException(new Throwable(errorMsg, new Throwable(stackTrace)));
    }

    public static void RouseGame(String source) {
        NativeProxy.executeJSMethodCall("gameroot.AppRouse", source);
    }
}
