/*
 * The texts are looked up once, when the class first loads, so later resource changes do not reach
 * them. A code with no entry gives null from get.
 */
package cn.m4399.operate.support;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.ResUtils;

/**
 * Texts of the SDK's status codes: 66 config load failed, -2 network error.
 */
public class StatusMessages {
    public static final SparseArray<String> messages = new SparseArray<String>();

    static {
        messages.put(66, ResUtils.getString("m4399_ope_status_config_failed"));
        messages.put(-2, ResUtils.getString("m4399_ope_status_network_error"));
    }
}
