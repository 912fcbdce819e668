/*
 * Robolectric tests of Parse's lenient readers: JSON that may be an object or an array, and flags,
 * integers and integer lists that fall back to the caller's default.
 */
package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParseTest {

    @Test
    public void serverRepliesAreReadAsObjectOrFirstOfArray() throws Exception {
        JSONObject fromArray = Parse.jsonObjectOrArray1stJSONObject("[{\"status\":\"ok\"},{\"status\":\"second\"}]");
        assertEquals("ok", fromArray.getString("status"));
        JSONObject fromObject = Parse.jsonObjectOrArray1stJSONObject("{\"status\":\"single\"}");
        assertEquals("single", fromObject.getString("status"));
        // Input that is not JSON, and an empty array, both give null rather than an exception.
        assertNull(Parse.jsonObjectOrArray1stJSONObject("<html>error</html>"));
        assertNull(Parse.jsonObjectOrArray1stJSONObject("[]"));
    }

    @Test
    public void flagsAndNumbersFallBackToTheirDefaults() {
        assertTrue(Parse.bool("1", false));
        assertFalse(Parse.bool("FALSE", true));
        // With default true, "yes" yields true whether it is read or defaulted.
        assertTrue(Parse.bool("yes", true));
        assertFalse(Parse.bool(null, false));
        assertEquals(7, Parse.integer("x7", 7));
        // Each bad item gets the default: "3,a,90" gives {3, -1, 90}.
        assertArrayEquals(new int[] {3, -1, 90}, Parse.integerArray("3,a,90", ",", -1));
        assertNull(Parse.integerArray(null, ",", -1));
    }
}
