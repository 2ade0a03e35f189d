/*
 * Reads the old apk and the patch wholly into memory, streams the patched bytes to newApk, and
 * turns any failure into -1.
 */
package cn.m4399.operate.control.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import cn.m4399.recharge.utils.common.Logger;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

/**
 * Merges a bsdiff patch into the installed apk, making the new apk (through jbsdiff).
 */
public class BSpatch {

    /** 0 when the new apk was written, -1 when the patch could not be applied. */
    public static int applyPatch(String oldApk, String patch, String newApk) {
        // The output file is opened before patching, so after -1 it may exist partly written.
        // try-with-resources closes it on both paths.
        try (OutputStream out = new FileOutputStream(newApk)) {
            Patch.patch(Files.readAllBytes(new File(oldApk).toPath()), Files.readAllBytes(new File(patch).toPath()), out);
            return 0;
        } catch (IOException | CompressorException | InvalidHeaderException e) {
            Logger.error("bspatch %s + %s failed: %s", oldApk, patch, e);
            return -1;
        }
    }
}
