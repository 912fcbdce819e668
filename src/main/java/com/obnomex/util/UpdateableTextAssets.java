package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Texts (HTML pages, message texts, JSON) shipped as app assets that the server can replace
 * with newer versions: an updated text is kept in the app's files together with its modification
 * date (and language); getText() answers the updated text, else the bundled asset.
 */
public class UpdateableTextAssets {

    private static final String PREFS_NAME = "updateableTextAssets";
    /**
     * Per-asset pref keys: name + ".modified" holds the time in millis, name + ".lang" the
     * language.
     */
    private static final String PREF_MODIFIED_SUFFIX = ".modified";
    private static final String PREF_LANG_SUFFIX = ".lang";
    private static final String DIR_NAME = "textassets";

    protected final Context mContext;
    protected final SharedPreferences mPrefs;
    protected final File mDir;

    public UpdateableTextAssets(Context context) {
        // The application context is kept, so an Activity passed in is not held.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mDir = new File(mContext.getFilesDir(), DIR_NAME);
    }

    /** true if there is no updated text of that name yet or it is older than modified */
    public boolean needsUpdate(String name, Date modified) {
        return needsUpdate(name, modified, null);
    }

    /** true if there is no updated text of that name yet, it is older than modified or of another language */
    public synchronized boolean needsUpdate(String name, Date modified, String lang) {
        // The text file and its modified key must both exist; either one alone counts as no
        // update.
        if (!getFile(name).isFile() || !mPrefs.contains(name + PREF_MODIFIED_SUFFIX)) {
            return true;
        }
        // When a language is asked for, a stored text without a language counts as another
        // language.
        if (lang != null && !lang.equals(mPrefs.getString(name + PREF_LANG_SUFFIX, null))) {
            return true;
        }
        // A null date never forces an update of an existing text, and neither does an equal time.
        return modified != null && modified.getTime() > mPrefs.getLong(name + PREF_MODIFIED_SUFFIX, 0);
    }

    public void update(String name, String text, Date modified) {
        update(name, text, modified, null);
    }

    /** keeps the text as the new version of the named asset */
    public synchronized void update(String name, String text, Date modified, String lang) {
        // A null text keeps the current version.
        if (text == null) return;
        try {
            if (!mDir.isDirectory()) {
                mDir.mkdirs();
            }
            File file = getFile(name);
            // Writing to a temp file and renaming it means a failed write never leaves a truncated
            // text under the real name.
            File tmp = new File(file.getAbsolutePath() + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                fos.close();
            }
            // If the rename onto an existing file fails, the old file is deleted and the rename is
            // tried once more.
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
            SharedPreferences.Editor editor = mPrefs.edit()
                    .putLong(name + PREF_MODIFIED_SUFFIX, modified != null ? modified.getTime() : 0);
            if (lang != null) {
                editor.putString(name + PREF_LANG_SUFFIX, lang);
            } else {
                editor.remove(name + PREF_LANG_SUFFIX);
            }
            // commit() writes synchronously, so the prefs match the file before the lock is
            // released.
            editor.commit();
        } catch (Throwable t) {
            // Failures are only logged; nothing is thrown to the caller.
            t.printStackTrace();
        }
    }

    /** drops the updated version of the named asset */
    public synchronized void resetAsset(String name) {
        getFile(name).delete();
        mPrefs.edit().remove(name + PREF_MODIFIED_SUFFIX).remove(name + PREF_LANG_SUFFIX).commit();
    }

    /** the updated text of that name, else the app asset of that name, null if there is neither */
    public synchronized String getText(String name) {
        File file = getFile(name);
        if (file.isFile()) {
            // An unreadable updated file falls back to the bundled asset.
            String text = TextUtils.loadTextFile(file);
            if (text != null) {
                return text;
            }
        }
        return TextUtils.loadTextAsset(mContext, name);
    }

    protected File getFile(String name) {
        try {
            // URL-encoding makes any name one flat file name: "a/b.html" becomes "a%2Fb.html".
            return new File(mDir, URLEncoder.encode(name, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
