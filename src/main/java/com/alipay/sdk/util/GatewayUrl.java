/*
 * Picks the gateway endpoint: the sandbox URL when EnvConfig reports sandbox mode, otherwise
 * DefaultConfig.gatewayUrl, which every non-sandbox branch returns whether or not a context is
 * passed.
 */
package com.alipay.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.sdk.app.EnvConfig;
import com.alipay.sdk.config.DefaultConfig;

public final class GatewayUrl {

    public static String getGatewayUrl(Context context) {
        String gatewayUrl = null;
        if (EnvConfig.isSandbox()) {
            gatewayUrl = "https://mobilegw.alipaydev.com/mgw.htm";
        } else if (null == context) {
            gatewayUrl = DefaultConfig.gatewayUrl;
        } else {
            gatewayUrl = DefaultConfig.gatewayUrl;
            if (TextUtils.isEmpty(gatewayUrl)) {
                gatewayUrl = DefaultConfig.gatewayUrl;
            }
        }

        return gatewayUrl;
    }
}
