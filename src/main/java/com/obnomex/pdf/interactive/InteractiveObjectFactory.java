/*
 * Builds the interactive objects of a page, either by running every detector over a gray image or
 * by rebuilding one object from its JSON according to its type name.
 */
package com.obnomex.pdf.interactive;

import android.util.Log;

import com.obnomex.pdf.interactive.crosswords.Crossword;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Gets the objects of a page: from the detectors for a new page image, from JSON for a stored page. */
public class InteractiveObjectFactory {

    protected final InteractiveObjectDetector[] mDetectors;

    public InteractiveObjectFactory(InteractiveObjectDetector[] detectors) {
        mDetectors = detectors;
    }

    public List<InteractiveObject> detectObjects(int[][] image) {
        final List<InteractiveObject> objs = new ArrayList<>();
        for (InteractiveObjectDetector detector : mDetectors) {
            try {
                objs.addAll(detector.detect(image));
            } catch (Exception e) {
                Log.e("Interactive", "detectObjects " + detector, e);
            }
        }
        return objs;
    }

    public InteractiveObject fromJson(JSONObject json) throws JSONException {
        // valueOf throws IllegalArgumentException for an unknown type name; any known type other
        // than CROSSWORD is rebuilt as a plain Box.
        switch (InteractiveObject.TYPE.valueOf(json.getString("type"))) {
            case CROSSWORD:
                return new Crossword(json);
            default:
                return new Box(json);
        }
    }
}
