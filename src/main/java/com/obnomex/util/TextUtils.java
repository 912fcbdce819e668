package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

public class TextUtils {

    /**
     * Removes everything from "<" to the next ">", without regard to HTML comments or quotes.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");
    /**
     * Unicode combining marks; NFD splits "ü" into "u" plus such a mark.
     */
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");

    private static Collator smCollator;

    /** the file's content as UTF-8 text, null if it can't be read */
    public static String loadTextFile(File file) {
        try {
            // readText closes the stream, also when a read fails.
            return readText(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    /** the content of the app asset as UTF-8 text, null if there is no such asset */
    public static String loadTextAsset(Context context, String assetName) {
        try {
            return readText(context.getAssets().open(assetName));
        } catch (IOException e) {
            return null;
        }
    }

    private static String readText(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Bytes are decoded only at the end, so a UTF-8 character split between two 16 KiB
            // reads stays intact.
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = is.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            is.close();
        }
    }

    /** the collator for sorting texts shown to the user (default locale, case and accents as secondary differences) */
    public static synchronized Collator getDefaultCollator() {
        if (smCollator == null) {
            smCollator = Collator.getInstance(Locale.getDefault());
            // SECONDARY strength counts accents but not case: "a" equals "A" but not "á".
            smCollator.setStrength(Collator.SECONDARY);
        }
        return smCollator;
    }

    /** sorts strings with the default collator */
    public static Comparator<String> createStringComparator() {
        final Collator collator = getDefaultCollator();
        return new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return collator.compare(a, b);
            }
        };
    }

    /** drops accents and other marks ("Zürich" becomes "Zurich", "ß" "ss"); "" for null */
    public static String normalizeStringToAscii(String text) {
        if (text == null) return "";
        // "ß" has no NFD decomposition, so it is replaced before normalizing.
        String decomposed = Normalizer.normalize(text.replace("ß", "ss"), Normalizer.Form.NFD);
        return COMBINING_MARKS.matcher(decomposed).replaceAll("");
    }

    /** the text without its HTML tags, with the basic character entities decoded; null for null */
    public static String removeHtmlTags(String html) {
        if (html == null) return null;
        return HTML_TAG.matcher(html).replaceAll("")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&amp;", "&")
                .trim();
    }

    /** e.g. "12.34 MB" */
    public static String formatSizeToMB(long bytes) {
        // Binary megabytes: 1048576 bytes gives "1.00 MB". Locale.US keeps a decimal point
        // whatever the device locale.
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }
}
