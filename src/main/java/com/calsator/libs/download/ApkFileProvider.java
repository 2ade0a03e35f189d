package com.calsator.libs.download;

import android.support.v4.content.FileProvider;

/**
 * The FileProvider of the downloaded apks (InstallManager's authority): a class of its own, since a manifest
 * declares each provider class once.
 */
public class ApkFileProvider extends FileProvider {
}
