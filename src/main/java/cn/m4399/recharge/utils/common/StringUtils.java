/*
 * Null-tolerant string helpers. The parsers fall back to a default instead of throwing, and the
 * regex helpers treat null text as empty or non-matching. The rest compute display length, an md5
 * hex digest and styled text.
 */
package cn.m4399.recharge.utils.common;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers of the SDKs: number parsing with defaults, regex checks, display length, md5, styled text.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /** Blank, or the text "null". */
    public static boolean isInvalid(String s) {
        // Trims before comparing, so " NULL " is invalid; a null s stops at isEmpty and is never
        // trimmed.
        return TextUtils.isEmpty(s) || "null".equalsIgnoreCase(s.trim());
    }

    public static int parseInt(String s, int def) {
        try {
            // Catches both NumberFormatException and the NullPointerException of a null s; for
            // example, " 42 " gives 42 and "4.2" gives def.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static long parseLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static double parseDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The text between the first match of startRegex and the next match of endRegex, "" when absent. */
    public static String extractField(String src, String startRegex, String endRegex) {
        // The regexes are joined unquoted, so regex characters in them must be escaped. The lazy
        // group takes the shortest span, and . does not cross a line break. For example, src
        // "<b>x</b><b>y</b>" with "<b>" and "</b>" gives "x".
        Matcher m = Pattern.compile(startRegex + "(.*?)" + endRegex).matcher(src == null ? "" : src);
        return m.find() ? m.group(1) : "";
    }

    public static CharSequence parseHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }

    public static boolean matches(String regex, String s) {
        // Matches the whole string, not a part of it; a null s is never a match.
        return s != null && Pattern.compile(regex).matcher(s).matches();
    }

    /** The text with every match of regex removed. */
    public static String removeMatches(String regex, String s) {
        return s == null ? "" : s.replaceAll(regex, "");
    }

    /** Length as shown: a CJK (non-ASCII) character counts 2. */
    public static int getByteLength(String s) {
        int len = 0;
        for (int i = 0; s != null && i < s.length(); i++) {
            // Every char at or above 0x80 counts 2, accented Latin letters included; for example,
            // "a中" gives 3 and null gives 0.
            len += s.charAt(i) < 0x80 ? 1 : 2;
        }
        return len;
    }

    public static int[] splitToInts(String s, String sep) {
        // sep is a regex and s must not be null. split drops trailing empty parts, and a part that
        // is no number becomes 0, so "1,x,3" gives [1,0,3].
        String[] parts = s.split(sep);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = parseInt(parts[i], 0);
        }
        return values;
    }

    /** 32 lowercase hex digits. */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // %032x restores the leading zeros that BigInteger drops, so the result is always 32
            // digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** The text put into the format (e.g. "%1s"), the spans laid over the text. */
    public static SpannableStringBuilder arrange(String text, String format, CharacterStyle... spans) {
        String whole = String.format(format, text);
        // The spans cover the first occurrence of text in the formatted string, or start at 0 when
        // it is not found. For example, text "5" with format "Pay %1s" gives "Pay 5" and spans
        // over 4..5.
        int start = Math.max(0, whole.indexOf(text));
        SpannableStringBuilder builder = new SpannableStringBuilder(whole);
        for (CharacterStyle span : spans) {
            builder.setSpan(span, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
