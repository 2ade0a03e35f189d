/*
 * Builds a new ErrorCode from a numeric code and a message on each call.
 */
package com.calsator.libs.util;

import com.calsator.libs.config.ErrorCode;

public class ErrorFactory {
    public static ErrorCode create(int code, String msg) {
        return new ErrorCode(code, msg);
    }
}
