/*
 * Uses a content provider's early creation to capture the application context before the
 * Application's onCreate runs. The data operations are stubs that answer null or 0, so the
 * provider itself serves no data.
 */
package com.calsator.libs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Starts the SDK: the manifest declares it as a content provider, so it is created with the
 * application and keeps the application context for the SDK's services and helpers.
 */
public class AdSdk extends ContentProvider {
    /**
     * Null until onCreate runs, and getAppContext hands that null to anyone who asks earlier.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public boolean onCreate() {
        // Keeps the application context rather than the provider's, so it stays valid for the life
        // of the process.
        appContext = getContext().getApplicationContext();
        // Returning true reports the provider as loaded successfully.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
