package com.obnomex.pdf.interactive;

import java.util.HashMap;

/** Named thresholds of the detectors (coverages 0..1, tolerances in gray levels, sizes as part of the page width). */
public class DetectionParams {

    /**
     * Number holds both ints and doubles. getInt on a fraction truncates: 0.6 gives 0.
     */
    protected final HashMap<String, Number> mValues = new HashMap<>();

    /**
     * Every call builds a new instance with its own map.
     */
    public static DetectionParams defaults() {
        final DetectionParams p = new DetectionParams();
        // first cell, found around a scan point
        p.mValues.put("startCellMinBgMainColorCoverage", 0.25);
        p.mValues.put("startCellMinBgColorTotalCoverage", 0.6);
        p.mValues.put("startCellMainBgColorTolerance", 40);
        p.mValues.put("startCellMinStepBgCoverage", 0.7);
        p.mValues.put("startCellMinTotalBgCoverage", 0.85);
        // neighbouring cells
        p.mValues.put("nextCellMinBgMainColorCoverage", 0.25);
        p.mValues.put("nextCellMinBgColorTotalCoverage", 0.6);
        p.mValues.put("nextCellMainBgColorTolerance", 40);
        p.mValues.put("nextCellMinStepBgCoverage", 0.7);
        p.mValues.put("nextCellMinTotalBgCoverage", 0.85);
        // scan points over the page, largest and smallest cell
        p.mValues.put("scanStep", 0.04);
        p.mValues.put("scanRadius", 0.03);
        p.mValues.put("minBoxWidth", 0.006);
        // what makes a grid a crossword
        p.mValues.put("minValidCells", 16);
        p.mValues.put("minRows", 4);
        p.mValues.put("minCols", 4);
        p.mValues.put("minValidCellRatio", 0.4);
        p.mValues.put("sudokuSize", 9);
        return p;
    }

    /**
     * An unknown name gives null from the map and so a NullPointerException.
     */
    public double getDouble(String name) {
        return mValues.get(name).doubleValue();
    }

    public int getInt(String name) {
        return mValues.get(name).intValue();
    }
}
