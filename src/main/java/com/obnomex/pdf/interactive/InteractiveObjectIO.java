/*
 * Reads and writes the interactive-object JSON files as whole UTF-8 texts. The load methods parse
 * a file either into a JSONObject or into a list of objects rebuilt through an
 * InteractiveObjectFactory. The save methods write one page's objects as an array, several pages
 * as an object keyed by page number, or the user state of one object. Every public method catches
 * its own exceptions, logs them and reports failure as null or false, so callers must check the
 * result.
 */
package com.obnomex.pdf.interactive;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JSON files of the interactive objects: the objects found on a page (array), all pages of an issue
 * ({"page": [objects]}) and the user's input of one object (its state).
 */
public class InteractiveObjectIO {
    private static final String TAG = "Interactive";

    public static JSONObject loadJsonFile(File f) {
        try {
            // Any read or parse error, including a file that holds an array rather than an object,
            // gives null.
            return new JSONObject(readFile(f));
        } catch (Exception e) {
            Log.e(TAG, "loadJsonFile " + f, e);
            return null;
        }
    }

    /** null when the file cannot be read or parsed */
    public static List<InteractiveObject> loadObjectsFromFile(File f, InteractiveObjectFactory factory) {
        try {
            final JSONArray arr = new JSONArray(readFile(f));
            final List<InteractiveObject> objs = new ArrayList<>();
            // If one element fails to rebuild, the whole load fails with null rather than
            // returning a partial list.
            for (int i = 0; i < arr.length(); i++)
                objs.add(factory.fromJson(arr.getJSONObject(i)));
            return objs;
        } catch (Exception e) {
            Log.e(TAG, "loadObjectsFromFile " + f, e);
            return null;
        }
    }

    public static boolean saveObjectsToJsonFile(File f, List<InteractiveObject> objs) {
        try {
            // The array is built before the file is opened, so an object whose toJson throws
            // leaves the old file untouched and the method returns false.
            writeFile(f, toJsonArray(objs).toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveObjectsToJsonFile " + f, e);
            return false;
        }
    }

    public static boolean saveInteractiveObjects(File f, Map<Integer, List<InteractiveObject>> objsByPage) {
        try {
            final JSONObject json = new JSONObject();
            for (Map.Entry<Integer, List<InteractiveObject>> e : objsByPage.entrySet())
                json.put(String.valueOf(e.getKey()), toJsonArray(e.getValue()));
            writeFile(f, json.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveInteractiveObjects " + f, e);
            return false;
        }
    }

    public static boolean saveObjectStateToJsonFile(File f, InteractiveObject obj) {
        try {
            // Only the user input is written here; the geometry is saved with the page's objects.
            writeFile(f, obj.stateToJson().toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveObjectStateToJsonFile " + f, e);
            return false;
        }
    }

    private static JSONArray toJsonArray(List<InteractiveObject> objs) throws JSONException {
        final JSONArray arr = new JSONArray();
        for (InteractiveObject obj : objs)
            arr.put(obj.toJson());
        return arr;
    }

    private static String readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The loop runs until read reports the end of the stream; the 8 KB buffer only sets
            // the chunk size.
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            // Closing in finally releases the file even when reading throws.
            in.close();
        }
    }

    private static void writeFile(File f, String s) throws IOException {
        // FileOutputStream truncates an existing file, so the new text replaces the old one
        // entirely.
        OutputStream out = new FileOutputStream(f);
        try {
            out.write(s.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
