/*
 * Holds the 4399 SDK broadcast permission name as a compile-time string constant in a nested
 * permission class.
 */
package com.ralsara.superplayers;

/**
 * Miscellaneous manifest permission constants.
 */
public final class Manifest
{
    /**
     * Manifest permissions
     */
    public static final class permission
    {
        public static final String KW_SDK_BROADCAST      = "com.ralsara.superplayers.m4399.permission.KW_SDK_BROADCAST";
    }
};
