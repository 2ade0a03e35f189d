/*
 * Returns a new parameter set with time and sign added; the caller's map is copied, not changed.
 */
package cn.m4399.operate.support;

import com.loopj.android.http.RequestParams;

import java.util.Map;
import java.util.TreeMap;

import cn.m4399.recharge.utils.common.StringUtils;

/**
 * Signs a request's parameters: adds the time and an md5 over the sorted parameters and the URL.
 */
public class RequestSigner {

    public static RequestParams sign(Map<String, String> params, String url) {
        TreeMap<String, String> sorted = new TreeMap<String, String>(params);
        sorted.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder text = new StringBuilder(url);
        // For url U, params b=2 and a=1, and time T, the signed text is U&a=1&b=2&time=T. Sorting
        // makes the signature independent of the map's order, and any time entry from the caller
        // is overwritten.
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            text.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        RequestParams signed = new RequestParams(sorted);
        signed.put("sign", StringUtils.md5(text.toString()));
        return signed;
    }
}
