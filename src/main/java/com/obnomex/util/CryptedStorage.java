package com.obnomex.util;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A persistent key-value store kept AES encrypted in one file. Values (String, boolean, binary)
 * are stored under int ids; set/unset change the memory copy, save() writes it to the file,
 * load() reads it back. Subclasses keep their model in it (override load()/save() and call super).
 * <p>
 * File: 16 bytes random IV, then AES/CBC/PKCS5Padding of
 * [int magic, int version, int count, count x (int id, byte type, value)].
 */
public class CryptedStorage {

    /**
     * Checked after decryption, so a wrong key whose output still unpads is rejected here instead
     * of being parsed.
     */
    private static final int MAGIC = 0x43535432; // "CST2"
    /**
     * load() rejects files of another version; they are not converted.
     */
    private static final int VERSION = 1;
    private static final int IV_LENGTH = 16;

    /**
     * These tags are written to the file; changing their values makes existing files unreadable.
     */
    private static final byte TYPE_STRING = 1;
    private static final byte TYPE_BOOL = 2;
    private static final byte TYPE_BIN = 3;

    protected final File mFile;
    private final byte[] mKey;
    /**
     * Part of the key derivation, so changing it changes which files can be read; set it before
     * load() or save().
     */
    private boolean mHardwareEnc = false;
    /**
     * The setters put only String, Boolean and byte[]; save() depends on that.
     */
    private final HashMap<Integer, Object> mValues = new HashMap<>();

    /**
     * @param fileName path of the storage file
     * @param key      the encryption key (16, 24 or 32 bytes are used as the AES key as they are,
     *                 other lengths are hashed to one)
     */
    public CryptedStorage(String fileName, byte[] key) {
        mFile = new File(fileName);
        mKey = key;
    }

    /** a storage file with the given name in the app's files directory */
    public CryptedStorage(Context context, String name, byte[] key) {
        this(new File(context.getFilesDir(), name).getAbsolutePath(), key);
    }

    /**
     * Binds the encryption to this device's hardware: the key is mixed with the device's hardware
     * identifiers, so the file cannot be read on another device (e.g. after a backup restore).
     */
    public synchronized void setHardwareEnc(boolean hardwareEnc) {
        mHardwareEnc = hardwareEnc;
    }

    /**
     * Reads the storage file, replacing the values in memory.
     *
     * @return false if there is no file or it cannot be read with this key (the values are then empty)
     */
    public synchronized boolean load() {
        // Cleared first so every failure path below leaves the store empty, never half filled.
        mValues.clear();
        if (!mFile.isFile()) {
            return false;
        }
        try {
            byte[] data = readFile(mFile);
            // A file holding only the IV, or less, has no ciphertext.
            if (data.length <= IV_LENGTH) {
                return false;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey(), "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            // A wrong key usually fails here on the padding check and ends as false in the catch
            // below.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                return false;
            }
            // Entries are collected in a separate map, so a file that breaks off midway adds
            // nothing.
            HashMap<Integer, Object> values = new HashMap<>();
            // A negative count reads no entries.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int id = in.readInt();
                byte type = in.readByte();
                switch (type) {
                    case TYPE_STRING:
                        values.put(id, readString(in));
                        break;
                    case TYPE_BOOL:
                        values.put(id, in.readBoolean());
                        break;
                    case TYPE_BIN:
                        // A corrupt length fails here with a negative size or out of memory; the
                        // Throwable catch turns that into false.
                        byte[] bin = new byte[in.readInt()];
                        in.readFully(bin);
                        values.put(id, bin);
                        break;
                    default:
                        // Value lengths depend on the type, so after an unknown tag the rest
                        // cannot be parsed.
                        return false;
                }
            }
            mValues.putAll(values);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Writes the values to the storage file (a complete new file replaces the old one).
     *
     * @return true if written
     */
    public synchronized boolean save() {
        // Lies in the same directory as the target, so the rename below stays within one file
        // system.
        File tmp = new File(mFile.getAbsolutePath() + ".tmp");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // Sorted by id so the same values always give the same plaintext.
            TreeMap<Integer, Object> sorted = new TreeMap<>(mValues);
            out.writeInt(sorted.size());
            for (Map.Entry<Integer, Object> e : sorted.entrySet()) {
                out.writeInt(e.getKey());
                Object v = e.getValue();
                if (v instanceof String) {
                    out.writeByte(TYPE_STRING);
                    writeString(out, (String) v);
                } else if (v instanceof Boolean) {
                    out.writeByte(TYPE_BOOL);
                    out.writeBoolean((Boolean) v);
                } else {
                    // Anything that is neither String nor Boolean must be byte[]; the setters
                    // ensure this.
                    byte[] bin = (byte[]) v;
                    out.writeByte(TYPE_BIN);
                    out.writeInt(bin.length);
                    out.write(bin);
                }
            }
            out.flush();

            byte[] iv = new byte[IV_LENGTH];
            // A new IV on every save; with CBC, reusing one would show which leading blocks are
            // equal between saves.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey(), "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(bytes.toByteArray());

            File dir = mFile.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(tmp);
            try {
                fos.write(iv);
                fos.write(encrypted);
                // Forces the bytes to disk before the rename makes this file current, so a crash
                // cannot leave a renamed empty file.
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            // If renaming over an existing file fails, the old file is deleted and the rename is
            // tried once more.
            if (!tmp.renameTo(mFile)) {
                mFile.delete();
                if (!tmp.renameTo(mFile)) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            // Removes a partly written temp file; the previous storage file is left as it was.
            tmp.delete();
            return false;
        }
    }

    /**
     * Takes over all values of the other storage (loading it first if it holds none), e.g. from
     * a storage of an older app version.
     *
     * @return false if there is no other storage or it cannot be loaded
     */
    public synchronized boolean loadFrom(CryptedStorage other) {
        if (other == null) {
            return false;
        }
        // Holding other's lock stops its values from changing while they are copied.
        synchronized (other) {
            // Only an empty other is loaded from its file; one with values in memory is copied as
            // is, including unsaved changes.
            if (other.mValues.isEmpty() && !other.load()) {
                return false;
            }
            mValues.clear();
            // The byte[] values are shared with other, not copied.
            mValues.putAll(other.mValues);
        }
        return true;
    }

    /** removes all values (from the file too with the next save()) */
    public synchronized void clear() {
        mValues.clear();
    }

    public synchronized String getString(int id) {
        return getString(id, null);
    }

    public synchronized String getString(int id, String defaultValue) {
        Object v = mValues.get(id);
        return v instanceof String ? (String) v : defaultValue;
    }

    public synchronized void setString(int id, String value) {
        // A null value removes the id, so getString() then returns the default.
        if (value == null) {
            mValues.remove(id);
        } else {
            mValues.put(id, value);
        }
    }

    public synchronized void unsetString(int id) {
        // Removes only a String; a value of another type under the same id stays.
        if (mValues.get(id) instanceof String) {
            mValues.remove(id);
        }
    }

    public synchronized boolean getBool(int id, boolean defaultValue) {
        Object v = mValues.get(id);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public synchronized void setBool(int id, boolean value) {
        // Replaces a value of any type under this id; all types share one id space.
        mValues.put(id, value);
    }

    /** a copy of the binary value, null if not set */
    public synchronized byte[] getBin(int id) {
        Object v = mValues.get(id);
        return v instanceof byte[] ? ((byte[]) v).clone() : null;
    }

    /** the binary value as a stream, null if not set */
    public synchronized DataInputStream getBinAsStream(int id) {
        Object v = mValues.get(id);
        // Wraps the stored array without a copy; setBin() always stores a new array, so this one
        // is never changed by the storage.
        return v instanceof byte[] ? new DataInputStream(new ByteArrayInputStream((byte[]) v)) : null;
    }

    public synchronized void setBin(int id, byte[] value) {
        if (value == null) {
            mValues.remove(id);
        } else {
            // Stored as a copy, so later changes to the caller's array do not reach the storage.
            mValues.put(id, value.clone());
        }
    }

    public synchronized boolean isSetBin(int id) {
        return mValues.get(id) instanceof byte[];
    }

    public synchronized void unsetBin(int id) {
        if (mValues.get(id) instanceof byte[]) {
            mValues.remove(id);
        }
    }

    private byte[] aesKey() throws Exception {
        byte[] key = mKey;
        int len = key.length;
        // A key of valid AES length is used unchanged; hashing it would alter the key and make
        // existing files unreadable.
        if (!mHardwareEnc && (len == 16 || len == 24 || len == 32)) {
            return key;
        }
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(key);
        if (mHardwareEnc) {
            // Any change in these values changes the key, and the file can then no longer be read.
            String hardware = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|"
                    + Build.DEVICE + "|" + Build.HARDWARE;
            sha.update(hardware.getBytes(StandardCharsets.UTF_8));
        }
        // Always a 16 byte AES-128 key cut from the 32 byte SHA-256 digest.
        return Arrays.copyOf(sha.digest(), 16);
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars: "é" counts as 2.
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            // file.length() only sizes the buffer at the start; reading goes on until the stream
            // ends.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = is.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            is.close();
        }
    }
}
