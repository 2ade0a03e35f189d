/*
 * Stand-in for the MSA OAID SDK's native loader: there is no native library here, so it does nothing.
 */
package com.bun.miitmdid.core;

import android.content.Context;

public class JLibrary {
    public static void InitEntry(Context context) {
    }
}
