package com.obnomex.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Identifies the device the app runs on, e.g. to recognise it again after a backup restore.
 * The hash has three parts "ANDROIDID-HARDWARE-FINGERPRINT" (each a short SHA-1 hex digest):
 * the ANDROID_ID, the device model/hardware and the OS build fingerprint.
 */
public class DeviceIdentificationHash {

    /**
     * Hex digests never contain "-", so a hash made here always splits into exactly three parts.
     */
    private static final String SEPARATOR = "-";

    private final String mHash;

    public DeviceIdentificationHash(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String hardware = Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BRAND + "|" + Build.BOARD
                + "|" + Build.DEVICE + "|" + Build.HARDWARE;
        // A missing ANDROID_ID or fingerprint is hashed as an empty string, so the hash still has
        // three parts.
        mHash = digest(androidId == null ? "" : androidId) + SEPARATOR + digest(hardware) + SEPARATOR
                + digest(Build.FINGERPRINT == null ? "" : Build.FINGERPRINT);
    }

    public String getHash() {
        return mHash;
    }

    /**
     * True if both hashes are equal, or if they are assumed to be of the same device: the same
     * hardware and only one of ANDROID_ID (factory reset) and OS fingerprint (OS update) changed.
     */
    public static boolean cmpEqualOrAssumedEqual(String hash1, String hash2) {
        if (hash1 == null || hash2 == null) return false;
        if (hash1.equals(hash2)) return true;

        String[] p1 = hash1.split(SEPARATOR);
        String[] p2 = hash2.split(SEPARATOR);
        // A string not made by this class is never assumed to be equal.
        if (p1.length != 3 || p2.length != 3) return false;

        boolean sameHardware = p1[1].equals(p2[1]);
        boolean sameAndroidId = p1[0].equals(p2[0]);
        boolean sameFingerprint = p1[2].equals(p2[2]);
        // The hardware must match; ANDROID_ID or fingerprint may differ, but not both.
        return sameHardware && (sameAndroidId || sameFingerprint);
    }

    private static String digest(String value) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // The first 8 of the 20 SHA-1 bytes, giving 16 hex chars per part.
            for (int i = 0; i < 8; i++) {
                sb.append(String.format("%02x", d[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            // The platform always provides SHA-1, so this is not expected.
            throw new IllegalStateException(e);
        }
    }
}
