package com.obnomex.util;

import com.obnomex.p4p.C;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FilesUtil {

    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * Reads until the buffer is full or the stream ends.
     *
     * @return the number of bytes read, -1 if the stream ended before any byte was read
     */
    public static int readStreamToFillBuffer(InputStream is, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            // One read() may return fewer bytes than asked for, so reading continues until the
            // buffer is full or the stream ends.
            int read = is.read(buffer, total, buffer.length - total);
            if (read < 0) {
                break;
            }
            total += read;
        }
        // -1 only when nothing was read into a non-empty buffer; a partly filled buffer returns
        // its count, and the next call returns -1.
        return total == 0 && buffer.length > 0 ? -1 : total;
    }

    /**
     * Unpacks the zip file into the target directory (created if needed).
     *
     * @param deleteZip delete the zip file after it was unpacked
     */
    public static void zipFileUnpack(File zip, File targetDir, boolean deleteZip) throws IOException {
        if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
            throw new IOException("cannot create " + targetDir);
        }
        // The trailing separator stops a sibling such as "target2" from passing the prefix check
        // for "target".
        String targetPath = targetDir.getCanonicalPath() + File.separator;
        byte[] buffer = new byte[BUFFER_SIZE];

        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(targetDir, entry.getName());
                // reject entries that would be written outside the target dir
                if (!out.getCanonicalPath().startsWith(targetPath)) {
                    throw new SecurityException("zip entry outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A zip need not list directory entries, so each file creates its parents.
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                InputStream is = zipFile.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    int read;
                    while ((read = is.read(buffer)) >= 0) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    // Both streams are closed even when copying fails; a partly written file
                    // stays.
                    os.close();
                    is.close();
                }
            }
        } finally {
            zipFile.close();
        }

        if (deleteZip) {
            // Only reached after every entry is unpacked; on failure the zip stays.
            zip.delete();
        }
    }

    /**
     * Downloads the URL into the file (through a temporary file, so the file is replaced only by a complete download).
     *
     * @param authorize answer the P4P server's basic auth challenge with C.get.HTTP_USERNAME / HTTP_PASSWORD
     * @return true if the file was downloaded
     */
    public static boolean downloadFileSync(String url, File file, boolean authorize) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        File tmp = new File(file.getAbsolutePath() + ".download");
        try {
            C config = C.get;
            // With C.get null, the plain client is used even if authorize is set, and no
            // User-Agent is sent.
            OkHttpClient client = authorize && config != null
                    ? HttpHelper.getAuthorizedHttpClient(config.HTTP_USERNAME, config.HTTP_PASSWORD)
                    : HttpHelper.getHttpClient();
            Request.Builder request = new Request.Builder().url(url);
            if (config != null) {
                request.header("User-Agent", config.getHttpUserAgent());
            }
            Response response = client.newCall(request.build()).execute();
            try {
                // A failed HTTP status leaves the target file untouched.
                if (!response.isSuccessful() || response.body() == null) {
                    return false;
                }
                InputStream is = response.body().byteStream();
                OutputStream os = new FileOutputStream(tmp);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int read;
                    // For this non-empty buffer the result is never 0, so > 0 stops only at the
                    // end of the stream.
                    while ((read = readStreamToFillBuffer(is, buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                } finally {
                    os.close();
                }
            } finally {
                response.close();
            }
            // renameTo may not replace an existing file, so the old one is deleted first and is
            // briefly missing.
            if (file.exists()) {
                file.delete();
            }
            return tmp.renameTo(file);
        } catch (Throwable t) {
            return false;
        } finally {
            // Removes a partial download on every failure; after a successful rename tmp no longer
            // exists.
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    /**
     * Downloads the zip file at the URL and unpacks it into the target directory, replacing what was in it.
     *
     * @param authorize answer the P4P server's basic auth challenge with C.get.HTTP_USERNAME / HTTP_PASSWORD
     * @return true if the zip was downloaded and unpacked
     */
    public static boolean downloadAndUnpackZipFileSync(String url, File targetDir, boolean authorize) {
        // The zip lies beside the target dir, not in it, so purgeDir() does not delete it.
        File zip = new File(targetDir.getAbsolutePath() + ".zip");
        try {
            if (!downloadFileSync(url, zip, authorize)) {
                return false;
            }
            // The old content is deleted only after a complete download, so a failed download
            // keeps it.
            if (targetDir.exists()) {
                purgeDir(targetDir, false);
            }
            // If unpacking fails, the dir holds part of the new content, and the old content is
            // already gone.
            zipFileUnpack(zip, targetDir, true);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (zip.exists()) {
                zip.delete();
            }
        }
    }

    /** deletes the directory with all its content */
    public static boolean deleteDir(File dir) {
        return purgeDir(dir, true);
    }

    /**
     * Deletes the content of the directory.
     *
     * @param deleteDirItself delete the directory too
     * @return true if everything was deleted
     */
    public static boolean purgeDir(File dir, boolean deleteDirItself) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        boolean ok = true;
        // listFiles() gives null for a non-directory or on an I/O error; then only the
        // deleteDirItself step runs.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // isDirectory() follows symbolic links, so for a link to a directory the linked
                // content is deleted too.
                if (f.isDirectory()) {
                    // Continues after a failure so as much as possible is deleted; ok reports
                    // whether anything failed.
                    ok &= purgeDir(f, true);
                } else {
                    ok &= f.delete();
                }
            }
        }
        if (deleteDirItself) {
            ok &= dir.delete();
        }
        return ok;
    }
}
