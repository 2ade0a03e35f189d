/*
 * Pairs a numeric code with a message for the host's listeners; the two constants are shared
 * instances, and other codes are built with the public constructor.
 */
package com.calsator.libs.config;

/**
 * An error handed to the host's listeners.
 */
public class ErrorCode {
    public static final ErrorCode NO_DATA = new ErrorCode(20001, "no ad");
    public static final ErrorCode IMAGE_ERROR = new ErrorCode(20002, "ad image failed to load");

    private final int code;
    private final String message;

    public ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
