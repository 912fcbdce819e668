package com.obnomex.util;

/**
 * Compares dotted version strings ("2.10.1", "2.9"; missing parts count as 0, a part's
 * leading digits are its number).
 */
public class VersionComparator {

    /**
     * @return a positive number if version2 is newer than version1, a negative one if version1
     * is newer, 0 if both are the same version (e.g. compare(shownForVersion, appVersion) > 0:
     * the app was updated since)
     */
    public static int compare(String version1, String version2) {
        // null has no parts and so counts as all zeros: compare(null, "0") is 0.
        String[] p1 = version1 == null ? new String[0] : version1.trim().split("\\.");
        String[] p2 = version2 == null ? new String[0] : version2.trim().split("\\.");
        int n = Math.max(p1.length, p2.length);
        for (int i = 0; i < n; i++) {
            long v1 = i < p1.length ? partValue(p1[i]) : 0;
            long v2 = i < p2.length ? partValue(p2[i]) : 0;
            if (v1 != v2) {
                // Only the sign matters: compare("2.9", "2.10") is 1, because 10 > 9.
                return v2 > v1 ? 1 : -1;
            }
        }
        return 0;
    }

    private static long partValue(String part) {
        int end = 0;
        // At most 18 digits, so Long.parseLong cannot overflow. "3beta" counts as 3, "beta" as 0.
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
