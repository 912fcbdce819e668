/*
 * Finds crossword and sudoku grids in a page image given as rows of pixel values. detect() probes
 * a lattice of fractional scan points and skips any point already covered by a crossword found
 * earlier in the same pass. It runs a CWScan from each remaining point and keeps only grids that
 * pass the size and valid-cell thresholds from DetectionParams. toCrossword() then averages the
 * centers of the valid cells per column and per row, and latticeBounds() turns those averages into
 * shared cell borders.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds crossword grids: runs a CWScan from scan points spread over the page (skipping points inside a grid
 * already found) and turns each large enough cell grid into a Crossword. Light cells are EDITABLE, other probed
 * cells NON_EDITABLE (clues, black or given cells), light areas larger than a cell INVALID.
 */
public class CrosswordDetectorImplV1 implements InteractiveObjectDetector {

    protected final DetectionParams mParams;

    public CrosswordDetectorImplV1(DetectionParams params) {
        mParams = params;
    }

    @Override
    public List<InteractiveObject> detect(int[][] image) throws Exception {
        final List<InteractiveObject> found = new ArrayList<>();
        // The image is indexed [row][column], so rows is the page height and cols its width. A
        // zero-row image fails here on image[0].
        final int rows = image.length, cols = image[0].length;
        final double step = mParams.getDouble("scanStep");

        // Scan points sit at multiples of step, excluding 0 and 1. With step 0.25 that is 0.25,
        // 0.5 and 0.75 on each axis, giving 9 scan points. step must be positive or the loops
        // never end.
        for (double fy = step; fy < 1.0; fy += step) {
            for (double fx = step; fx < 1.0; fx += step) {
                // Fractions become pixel coordinates: fx 0.5 on a 1000-pixel-wide page is x 500.
                // Skipping points inside an earlier result keeps one grid from being added once
                // per scan point that falls in it.
                if (isInside(found, (int) Math.round(fx * cols), (int) Math.round(fy * rows)))
                    continue;

                final CWScan scan = new CWScan(mParams, image, (float) fx, (float) fy,
                        mParams.getDouble("scanRadius"), mParams.getDouble("minBoxWidth"));
                try {
                    scan.runScan();
                } catch (Exception e) {
                    // no grid from this point (too many colours, grid running off the page)
                    continue;
                }

                final CWCell[][] grid = scan.getCells();
                // All thresholds must hold. Example: with minValidCellRatio 0.3, a 10 x 10 grid
                // needs at least 30 valid cells, and also at least minValidCells.
                if (grid == null || grid.length < mParams.getInt("minRows") || grid[0].length < mParams.getInt("minCols")
                        || scan.getValidCellsCount() < mParams.getInt("minValidCells")
                        || scan.getValidCellsCount() < mParams.getDouble("minValidCellRatio") * grid.length * grid[0].length)
                    continue;

                found.add(toCrossword(grid, cols, rows));
            }
        }
        return found;
    }

    private static boolean isInside(List<InteractiveObject> objs, int x, int y) {
        for (InteractiveObject obj : objs) {
            if (obj.containsScaledCoords(x, y, false))
                return true;
        }
        return false;
    }

    /**
     * Cell rectangles come from per-row and per-column averages of valid cells, not from each
     * cell's own box. Neighbouring cells therefore share edges exactly.
     */
    protected Crossword toCrossword(CWCell[][] grid, int pageWidth, int pageHeight) {
        final int nRows = grid.length, nCols = grid[0].length;
        final double[] colCenters = new double[nCols];
        final double[] rowCenters = new double[nRows];
        final int[] colCounts = new int[nCols];
        final int[] rowCounts = new int[nRows];

        for (int r = 0; r < nRows; r++) {
            for (int c = 0; c < nCols; c++) {
                final CWCell cell = grid[r][c];
                // Only valid cells feed the averages. A column without one keeps sum 0 and count
                // 0, which latticeBounds fills in by interpolation.
                if (cell != null && cell.isValid()) {
                    colCenters[c] += cell.getCellCenterX();
                    colCounts[c]++;
                    rowCenters[r] += cell.getCellCenterY();
                    rowCounts[r]++;
                }
            }
        }
        final int[] colBounds = latticeBounds(colCenters, colCounts);
        final int[] rowBounds = latticeBounds(rowCenters, rowCounts);

        final Crossword.Cell[][] cells = new Crossword.Cell[nRows][nCols];
        for (int r = 0; r < nRows; r++) {
            for (int c = 0; c < nCols; c++) {
                final CWCell cell = grid[r][c];
                if (cell == null)
                    continue;
                final Crossword.CELL_TYPE type;
                // A cell whose own box exceeds its maximum width or height is INVALID. Any other
                // probed non-valid cell is NON_EDITABLE. Null grid entries stay null in the
                // Crossword.
                if (cell.isValid())
                    type = Crossword.CELL_TYPE.EDITABLE;
                else if (cell.getCellWidth() > cell.mMaxCellW || cell.getCellHeight() > cell.mMaxCellH)
                    type = Crossword.CELL_TYPE.INVALID;
                else
                    type = Crossword.CELL_TYPE.NON_EDITABLE;
                // Width and height are differences of adjacent bounds. Example: colBounds 0, 20,
                // 40 give column 1 x 20 and width 20.
                cells[r][c] = new Crossword.Cell(type, colBounds[c], rowBounds[r],
                        colBounds[c + 1] - colBounds[c], rowBounds[r + 1] - rowBounds[r]);
            }
        }

        final int sudokuSize = mParams.getInt("sudokuSize");
        // Only a square grid of exactly sudokuSize rows and columns counts as a sudoku; any other
        // shape stays a crossword.
        final Crossword.CROSSWORD_TYPE cwType = (nRows == sudokuSize && nCols == sudokuSize)
                ? Crossword.CROSSWORD_TYPE.SUDOKU : Crossword.CROSSWORD_TYPE.CROSSWORD;
        return new Crossword(cwType, cells, pageWidth, pageHeight);
    }

    /**
     * Cell borders of a row or column lattice: halfway between the mean cell centers, lines without a valid
     * cell spaced evenly between the first and the last one (the scan grid has valid cells in both).
     */
    private static int[] latticeBounds(double[] sums, int[] counts) {
        final int n = sums.length;
        final double[] centers = new double[n];
        for (int i = 0; i < n; i++)
            centers[i] = counts[i] > 0 ? sums[i] / counts[i] : Double.NaN;
        // Example: centers 10, NaN, 50 give pitch (50 - 10) / 2 = 20, so the middle line is filled
        // in as 30.
        final double pitch = (centers[n - 1] - centers[0]) / (n - 1);
        for (int i = 1; i < n - 1; i++) {
            if (Double.isNaN(centers[i]))
                centers[i] = centers[0] + i * pitch;
        }

        final int[] bounds = new int[n + 1];
        // The outer borders lie half a pitch beyond the first and last centers. This reads
        // centers[1] and centers[n - 2], so at least two lines are needed. Example: centers 10,
        // 30, 50 give bounds 0, 20, 40, 60.
        bounds[0] = (int) Math.round(centers[0] - (centers[1] - centers[0]) / 2);
        for (int i = 1; i < n; i++)
            bounds[i] = (int) Math.round((centers[i - 1] + centers[i]) / 2);
        bounds[n] = (int) Math.round(centers[n - 1] + (centers[n - 1] - centers[n - 2]) / 2);
        return bounds;
    }
}
