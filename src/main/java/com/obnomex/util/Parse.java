/*
 * Lenient parsing helpers that turn strings into booleans, numbers, int arrays and JSON objects,
 * returning a caller-supplied default or null instead of throwing. The number parsers catch every
 * Throwable, so null input and malformed text both give the default.
 */
package com.obnomex.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class Parse {

    public final static String BOOL_TRUE = "true";
    public final static String BOOL_FALSE = "false";

    public final static String BOOL_TRUE_1 = "1";
    public final static String BOOL_FALSE_0 = "0";

    /**
     * Matching ignores case and tests "1"/"0" before "true"/"false"; anything else, including null
     * or " true" with a space, gives defaultValue.
     */
    public static boolean bool(String data, boolean defaultValue){
        if (data!=null){
            if (data.equalsIgnoreCase(BOOL_TRUE_1))
                return true;
            if (data.equalsIgnoreCase(BOOL_FALSE_0))
                return false;
            if (data.equalsIgnoreCase(BOOL_TRUE))
                return true;
            if (data.equalsIgnoreCase(BOOL_FALSE))
                return false;
        }
        return defaultValue;
    }

    public static int integer(String data, int defaultValue) {
        try {
            return Integer.parseInt(data);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * The splitter is a regular expression, as String.split expects. A bad piece becomes
     * invalidArrayVal without failing the array: "4,x,6" split on "," with -1 gives [4,-1,6].
     * split drops trailing empty pieces, so "4,5," gives [4,5]; null data gives null.
     */
    public static int[] integerArray(String data, String splitter, int invalidArrayVal ) {
        try {
            String[] parts = data.split(splitter) ;
            int[] res = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                res[i] = integer(parts[i], invalidArrayVal);
            }
            return res;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Tries an object first, then an array whose first element is returned, so "[{...},{...}]"
     * gives the first object. An empty array, a non-object first element or unparseable text gives
     * null.
     */
    public static JSONObject jsonObjectOrArray1stJSONObject(String data) {
        try {
            JSONObject obj = new JSONObject(data);
            return obj;
        } catch (Throwable e) {
            try {
                JSONArray array = new JSONArray(data);
                return array.getJSONObject(0);
            } catch (Throwable e2) {
                return null;
            }
        }
    }

    public static long longInteger(String data, long defaultValue) {
        try {
            return Long.parseLong(data);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    /**
     * The radix follows Integer.parseInt, so "ff" with 16 gives 255; an out-of-range radix throws
     * inside and gives the default.
     */
    public static int integer(String data, int radix, int defaultValue) {
        try {
            return Integer.parseInt(data, radix);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    public static long longInteger(String data, int radix, long defaultValue) {
        try {
            return Long.parseLong(data, radix);
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
