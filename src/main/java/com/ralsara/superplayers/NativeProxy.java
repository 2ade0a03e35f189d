/*
 * Static bridge between the Android side and the game's JavaScript. Calls toward JS build a script
 * string, escape string values with escapeJs, and run it with
 * Cocos2dxJavascriptJavaBridge.evalString on the GL thread; results go to
 * JSToNativeProxy.triggerCallback with the caller's callbackId, and events go to
 * JSToNativeProxy.triggerEvent. The 4399 account methods first move to the UI thread, call
 * OperateManager4399, then answer through onNativeToJSCallback. All methods other than escapeJs
 * and context dereference customContext, which AppActivity.onCreate sets.
 */
package com.ralsara.superplayers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;

import com.ralsara.superplayers.service.OperateManager4399;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class NativeProxy{
    private static final String LOG_TAG = NativeProxy.class.getSimpleName();
    /**
     * Null until AppActivity.onCreate runs on the root task.
     */
    public static AppActivity customContext;

    /**
     * Replaced by getAppData with the launch URI; kryptonLogin checks it.
     */
    public static String token ="";

    // Escapes a value for use inside a double-quoted JS string literal.
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the ones added for quotes are not doubled: the input
        // a"b becomes a\"b, and a line break becomes the two characters \n.
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

     public static void RouseGame(final String data){
        customContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // For data abc the evaluated script is gameroot.AppRouse("abc").
                final StringBuilder builder = new StringBuilder("gameroot.AppRouse(\"");
                builder.append(escapeJs(data)).append("\")");
                Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
            }
        });

    }

    public static AppActivity context() {
        return customContext;
    }

    // Calls method with one escaped string argument, as RouseGame does for gameroot.AppRouse.
    public static void executeJSMethodCall(String method, String arg) {
        // method is inserted unescaped, so it must be a valid JS expression;
        // executeJSMethodCall("foo.bar", "x") evaluates foo.bar("x").
        evalOnGLThread(method + "(\"" + escapeJs(arg) + "\")");
    }

    /**
     * Events go to the same JS receiver as the callbacks; event "e" with "d" gives
     * JSToNativeProxy.triggerEvent("e", "d").
     */
    public static void postNativeEventToJS(String eventName, String data) {
        evalOnGLThread("JSToNativeProxy.triggerEvent(\"" + escapeJs(eventName) + "\", \"" + escapeJs(data) + "\")");
    }

    private static void evalOnGLThread(final String script) {
        // Cocos2d-x JavaScript runs on the GL thread, so callers on other threads post the script
        // here.
        customContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }

    public static void Text2CopyBoard(final String text) {
        // The clipboard write and the Toast run on the UI thread; the clip is labelled "text".
        customContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager cm = (ClipboardManager) customContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData data=ClipData.newPlainText("text", text);
                cm.setPrimaryClip(data);
                Toast.makeText(customContext, "Copied!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void getCurrentAccount4399(final int callbackId) {
        customContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                User user = OperateManager4399.getInstance().getCurrentAccount();
                // Sends uid, state, name and nick as the callback's arguments, in that order.
                onNativeToJSCallback(callbackId, user.getUid(), user.getState(),user.getName(),user.getNick());
            }
        });
    }

    public static void isLogin4399(final int callbackId) {
        customContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean state = OperateManager4399.getInstance().isLogin();
                onNativeToJSCallback(callbackId, state);
            }
        });
    }

    public static void kryptonLogin(String uri) {
        // While token still holds its initial value the page at uri opens in an external viewer;
        // once getAppData has stored a launch URI, that URI is replayed to the game instead.
        if("" == token) {
            Intent intentWeb = new Intent(Intent.ACTION_VIEW);
            intentWeb.setData(Uri.parse(uri));
            intentWeb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customContext.startActivity(intentWeb);
        } else {
            RouseGame(token);
        }
    }

    public static void login4399(final int callbackId) {
        customContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              OperateManager4399.getInstance().login(new OperateCenter.OnLoginFinishedListener() {
                  @Override
                  public void onLoginFinished(boolean state, int code, User user) {
                      // Success passes the four user fields as getCurrentAccount4399 does; failure
                      // sends one empty-string argument.
                      if(state == true) {
                          onNativeToJSCallback(callbackId,user.getUid(), user.getState(),user.getName(),user.getNick());
                      }else {
                          onNativeToJSCallback(callbackId,"");
                      }
                  }
              });
            }
        });
    }

    public static void logout4399() {
        customContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OperateManager4399.getInstance().logout();
            }
        });
    }

    public static void onNativeToJSCallback(final int callbackId, final int... values) {
        // The script is built on the calling thread and only evaluated on the GL thread:
        // callbackId 7 with values 1 and 2 gives JSToNativeProxy.triggerCallback(7, 1, 2), and no
        // values gives triggerCallback(7).
        final StringBuilder builder = new StringBuilder();
        builder.append("JSToNativeProxy.triggerCallback(").append(callbackId);
        for (int value: values) {
            builder.append(", ").append(value);
        }
        builder.append(")");
        customContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
            }
        });
    }

    public static void onNativeToJSCallback(final int callbackId, final String... values) {
        // Each value is escaped and quoted: callbackId 5 with "a" and "b" gives
        // JSToNativeProxy.triggerCallback(5, "a", "b").
        final StringBuilder builder = new StringBuilder();
        builder.append("JSToNativeProxy.triggerCallback(").append(callbackId);
        for (String value: values) {
            builder.append(", \"").append(escapeJs(value)).append("\"");
        }
        builder.append(")");
        customContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
            }
        });
    }

    public static void onNativeToJSCallback(final int callbackId, final boolean... values) {
        final StringBuilder builder = new StringBuilder();
        builder.append("JSToNativeProxy.triggerCallback(").append(callbackId);
        // Booleans print as true or false, so isLogin4399 produces, for example,
        // JSToNativeProxy.triggerCallback(3, true).
        for (boolean value: values) {
            builder.append(", ").append(value);
        }
        builder.append(")");
        customContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(builder.toString());
            }
        });
    }

    public static void switchAccount4399(final int callbackId) {
        customContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reports the result in the same shape as login4399.
                OperateManager4399.getInstance().switchAccount(new OperateCenter.OnLoginFinishedListener() {
                    @Override
                    public void onLoginFinished(boolean state, int code, User user) {
                        if(state == true) {
                            onNativeToJSCallback(callbackId,user.getUid(), user.getState(),user.getName(),user.getNick());
                        }else {
                            onNativeToJSCallback(callbackId,"");
                        }
                    }
                });
            }
        });
    }

}
