/*
 * Small blocking file operations. Failures are reported as a null or false return, sometimes with
 * a warning log line, instead of being thrown as IOException.
 */
package cn.m4399.recharge.utils.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Small file helpers of the SDKs.
 */
public class FileUtils {

    /** Makes the folder name under dir (dir itself for ""). */
    public static boolean prepareDir(File dir, String name) {
        File folder = new File(dir, name);
        // True when the folder already exists or was just created; false when a plain file holds
        // the name or creation fails.
        return folder.isDirectory() || folder.mkdirs();
    }

    /** The file's text, or null when it cannot be read. */
    public static String readText(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file's length. The loop stops when the buffer is full
            // or the stream ends, and only the n bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            for (int r; n < data.length && (r = in.read(data, n, data.length - n)) > 0; ) {
                n += r;
            }
            return new String(data, 0, n, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean write(File file, String text) {
        // FileOutputStream truncates an existing file, so this replaces its whole content rather
        // than appending.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.warn("write %s: %s", file, e);
            return false;
        }
    }

    /** Sets the file's permission bits, mode as for chmod (e.g. "644"). */
    public static void chmod(File file, String mode) {
        try {
            // waitFor blocks until the chmod process ends; its exit code is not checked, so a
            // rejected mode still returns normally.
            Runtime.getRuntime().exec(new String[]{"chmod", mode, file.getAbsolutePath()}).waitFor();
        } catch (IOException | InterruptedException e) {
            Logger.warn("chmod %s: %s", file, e);
        }
    }
}
