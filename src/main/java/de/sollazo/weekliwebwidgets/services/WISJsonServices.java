package de.sollazo.weekliwebwidgets.services;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the JSON files of the offline documents (index.json).
 */
public class WISJsonServices {

    private static final String LOG = "WISJsonServices";

    /**
     * Save the JSON text to the file at the given path. Missing directories are created.
     *
     * @param data JSON text
     * @param path path of the file
     */
    public static void saveData(String data, String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        // A failed mkdirs is only logged; opening the file below then throws an IOException, which
        // is printed, and nothing is written.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.e(LOG, "Directory: " + dir.getPath() + " was not created.");
        }
        // An existing file is truncated and replaced, not appended to.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // A null data throws a NullPointerException here, which the IOException catch does not
            // stop.
            fos.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the JSON text of the file at the given path.
     *
     * @param path path of the file
     * @return the JSON text, null if the file does not exist or cannot be read
     */
    public static String getData(String path) {
        File file = new File(path);
        // A missing file and a read error both give null, so callers cannot tell them apart.
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            // Decoded as UTF-8, the charset saveData writes with.
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
