/*
 * Carries the immutable outcome that SDK actions pass to a ResultCallback. Every field is final
 * and is set once by a constructor; the three-argument form delegates with null data.
 */
package cn.m4399.common;

import org.json.JSONObject;

/**
 * The outcome of an SDK action: a code (0 = done), success, a message for the user and, where a request
 * brings some, its data.
 */
public class ActionResult {
    private final int code;
    private final boolean success;
    private final String message;
    /**
     * Null when the three-argument constructor made this result, so callers must check before
     * reading it.
     */
    private final JSONObject data;

    public ActionResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    public ActionResult(int code, boolean success, String message, JSONObject data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Leaves out data, so a logged result stays one line whatever JSON came back.
     */
    @Override
    public String toString() {
        return "ActionResult{code=" + code + ", success=" + success + ", message='" + message + "'}";
    }
}
