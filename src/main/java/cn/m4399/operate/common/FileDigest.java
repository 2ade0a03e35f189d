/*
 * Computes the MD5 of a file as a lowercase hex string by streaming the file through a digesting
 * input stream and formatting the resulting bytes. It returns null when the file is missing, when
 * reading fails or when MD5 is unavailable.
 */
package cn.m4399.operate.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileDigest {
    private static int LEN = 1024;

    private static String toHex(MessageDigest messageDigest) {
        if (messageDigest == null) {
            return null;
        }
        byte[] digest = messageDigest.digest();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Bytes are masked to 0..255 so negative values format correctly, and one-digit values
            // get a leading zero. Byte 0x0A gives "a", padded to "0a", and -1 gives "ff", so an
            // MD5 result is 32 characters.
            if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                buffer.append("0").append(Integer.toHexString(0xFF & digest[i]));
            } else {
                buffer.append(Integer.toHexString(0xFF & digest[i]));
            }
        }
        return buffer.toString();
    }

    /* 计算文件的摘要，失败时返回null
     */
    public static String calculate(File apk) {
        if (apk == null || (!apk.exists()) || !apk.isFile()) {
            // toHex(null) returns null, so a null path, a missing file or a directory gives null.
            return toHex(null);
        }
        MessageDigest digest = null;
        DigestInputStream in = null;

        try {
            digest = MessageDigest.getInstance("MD5");
            in = new DigestInputStream(new FileInputStream(apk), digest);
            byte[] buffer = new byte[LEN];
            // The data itself is discarded; each read updates the digest as a side effect.
            while (in.read(buffer) != -1) { }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return toHex(digest);
    }
}
