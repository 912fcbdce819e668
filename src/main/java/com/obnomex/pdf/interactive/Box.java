package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/** A plain rectangle on the page; base of the objects that cover an area (crossword). */
public class Box extends InteractiveObject {

    public Box(int left, int top, int width, int height, int pageWidth, int pageHeight) {
        super(left, top, width, height, pageWidth, pageHeight);
    }

    public Box(JSONObject json) throws JSONException {
        super(json);
    }

    /**
     * Apart from CROSSWORD, every type name in JSON, BOX included, is loaded as a Box.
     */
    @Override
    public TYPE getType() {
        return TYPE.BOX;
    }
}
