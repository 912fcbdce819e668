/*
 * Locates a grid of background cells in an image. runScan seeds one cell at a point given as
 * fractions of the image size and probes its eight neighbours one cell size away. It then floods
 * outward from every valid cell, storing each probe in a matrix indexed [row][column]. Each probe
 * builds its own BgColorModel from a small window at the expected centre and grows a CWCell there.
 * getCells and getValidCellsCount report results only after runScan; a failed seed leaves the grid
 * null and the count 0.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;

import java.util.ArrayList;

public class CWScan {
    final DetectionParams detectionParams;

    final int[][] image;
    final int imageRows;
    final int imageCols;

    final double scanXFactor;
    final double scanYFactor;
    final double radiusFactor;
    final double minBoxWidthFactor;

    final int scanCenterX;
    final int scanCenterY;
    final int scanRadius;
    final int minBoxWidth;

    int cellIdCounter = 0;
    int validCellCount = 0;
    CWCell[][] cellGrid;

    public CWScan(DetectionParams detectionParams, int[][] image, float xCoveragePercentage, float yCoveragePercentage, double scanRadiusPercentage, double minBoxW) {
        this.detectionParams=detectionParams;

        this.image = image;
        imageRows=image.length;imageCols=image[0].length;

        scanXFactor = xCoveragePercentage;
        scanYFactor = yCoveragePercentage;
        radiusFactor = scanRadiusPercentage;
        minBoxWidthFactor = minBoxW;

        // The centre uses its own axis, but the radius and the minimum box width scale with the
        // image width only, e.g. radius 0.05 on a 600-column image is 30 pixels.
        scanCenterX = (int) Math.round(scanXFactor * imageCols);
        scanCenterY = (int) Math.round(scanYFactor * imageRows);
        scanRadius = (int) Math.round(radiusFactor * imageCols);
        minBoxWidth = (int) Math.round(minBoxWidthFactor * imageCols);
    }

    public CWCell[][] getCells() {
        return cellGrid;
    }

    public int getValidCellsCount() {
        return validCellCount;
    }

    public void runScan() throws Exception {
        BgColorModel mBgModel0;
        CWCell[] cellRing;
        CWCell c;

        //initial mBgModel0 + square region to scan
        int x0 = scanCenterX - scanRadius;
        int y0 = scanCenterY - scanRadius;
        int h0 = scanRadius << 1, w0 = h0;
        mBgModel0 = new BgColorModel(image, x0, y0, w0, h0,
                detectionParams.getDouble("startCellMinBgMainColorCoverage"),
                detectionParams.getDouble("startCellMinBgColorTotalCoverage"),
                detectionParams.getInt("startCellMainBgColorTolerance")
        );

        // detect initial cell inside the scan region
        c = new CWCell(cellIdCounter++, image, mBgModel0, scanCenterX, scanCenterY, w0, h0, detectionParams.getDouble("startCellMinStepBgCoverage"), detectionParams.getDouble("startCellMinTotalBgCoverage"));

        // The seed is judged without the drift limit and against the global minimum box width.
        if(!c.isValidCenterDriftAllowed(minBoxWidth))
        {
            return;
        }

        validCellCount = 1;



        int sisize=0;

        int accW=c.getCellWidth();
        int accH=c.getCellHeight();

        int scanCellW = c.getCellWidth();
        int scanCellH = c.getCellHeight();


        int CENTER_X = c.getCellCenterX(), CENTER_Y = c.getCellCenterY();
        // Neighbour probes use a model window a quarter smaller than the seed's short side and may
        // grow an eighth beyond its long side: a 40x32 seed gives minSize 24 and maxSize 45.
        int minSize = Math.min(scanCellW, scanCellH) - (Math.min(scanCellW, scanCellH)>>2);
        int maxSize = Math.max(scanCellW, scanCellH) + (Math.max(scanCellW, scanCellH)>>3);

        BgColorModel mBgModel;
        int intSel=9, intX, intY;

        // Index 0 is the centre; indexes 1 to 8 run clockwise from top-left with y pointing down,
        // so index 4 is the right neighbour and index 8 the left.
        int[] signX = new int[]{0, -1, 0, 1,  1,  1,  0, -1, -1};
        int[] signY = new int[]{0, -1,-1,-1,  0,  1, 1, 1, 0};


        cellRing = new CWCell[intSel];
        cellRing[0] = c;
        for(int t = 1;t < intSel; t++)
        {
            // neighbouring cell centers
            intX = CENTER_X + signX[t] * scanCellW;
            intY = CENTER_Y + signY[t] * scanCellH;

            sisize = minSize;

            // The window starts half a seed cell up and left of the expected centre and is minSize
            // square, so it stays within the expected cell.
            mBgModel = new BgColorModel(image, intX-(scanCellW>>1), intY-(scanCellH>>1), sisize, sisize,
                    detectionParams.getDouble("nextCellMinBgMainColorCoverage"),
                    detectionParams.getDouble("nextCellMinBgColorTotalCoverage"),
                    detectionParams.getInt("nextCellMainBgColorTolerance"));

            cellRing[t] = new CWCell(cellIdCounter++, image, mBgModel, intX, intY, maxSize, maxSize,
                    detectionParams.getDouble("nextCellMinStepBgCoverage"),
                    detectionParams.getDouble("nextCellMinTotalBgCoverage")
            );

            // Neighbours need at least minSize per side and must pass the drift limit; invalid
            // ones stay in cellRing but add nothing to the size sums.
            if(!cellRing[t].isValid(sisize))
                continue;

            validCellCount++;
            accW+=cellRing[t].getCellWidth();
            accH+=cellRing[t].getCellHeight();

        }

        // grid large enough for twice the image size in average cells
        int gRows, gCols, gx, gy;
        // accW and accH are divided in place, so from here on they hold the average valid cell
        // size and serve as the flood step; e.g. 800 rows with an average height of 40 give
        // 1600/40+1 = 41 grid rows.
        CWCell[][] grid = new CWCell[gRows = (imageRows * 2 / (accH/=validCellCount)) + 1][gCols = (imageCols * 2 / (accW/=validCellCount)) + 1]
                ;

        ArrayList<CWCell> toCheck = new ArrayList<CWCell>();
        // gcx and gcy are the middle row and column; the trackers hold the bounding box of valid
        // cells, rows in min_gcy/max_gcy and columns in min_gcx/max_gcx, starting from the centre.
        int gcx = (gRows>>1), gcy = (gCols>>1), min_gcy = gcx, max_gcy = gcx, min_gcx=gcy,max_gcx=gcy;
        for(int t = 0;t < intSel; t++)
        {
            gx = gcx + signY[t];
            gy = gcy + signX[t];
            cellRing[t].setMatrixCoords(gy, gx);
            // Every ring cell is stored, valid or not, so no ring position is probed again; only
            // valid non-centre cells start the flood.
            grid[gx][gy] = cellRing[t];
            if(cellRing[t].isValid())
            {
                if(gx > max_gcy)
                    max_gcy = gx;
                if(gx < min_gcy)
                    min_gcy = gx;

                if(gy < min_gcx)
                    min_gcx = gy;

                if(gy>max_gcx)
                    max_gcx=gy;
                // add valid cell
                if(t > 0)// skip center
                    toCheck.add(cellRing[t]);
            }
        }

        int tc;

        while(!toCheck.isEmpty())
        {
            // Works breadth-first by generation: the current frontier is copied out and toCheck
            // collects the next one.
            cellRing = new CWCell[toCheck.size()];
            toCheck.toArray(cellRing);
            toCheck.clear();
            for(tc = 0;tc <cellRing.length; tc++)
            {
                c = cellRing[tc];
                for(int t = 1;t < intSel; t++)
                {
                    // don't check occupied
                    gx = c.getMatrixCoordY() + signY[t];
                    gy = c.getMatrixCoordX() + signX[t];
                    // A filled slot, valid or invalid, blocks a second probe there, which keeps
                    // the flood finite.
                    if(grid[gx][gy] != null)

                        continue;
                    intX = c.getCellCenterX() + signX[t] * accW;
                    intY = c.getCellCenterY() + signY[t] * accH;

                    sisize = minSize;

                    mBgModel = new BgColorModel(image, intX-(accW>>1), intY-(accH>>1), sisize, sisize,
                            detectionParams.getDouble("nextCellMinBgMainColorCoverage"),
                            detectionParams.getDouble("nextCellMinBgColorTotalCoverage"),
                            detectionParams.getInt("nextCellMainBgColorTolerance"));

                    // Slot 0 of the frontier copy is reused as scratch, since c already holds the
                    // current cell and slot 0 was processed first.
                    cellRing[0] = new CWCell(cellIdCounter++, image, mBgModel, intX, intY, maxSize, maxSize,
                            detectionParams.getDouble("nextCellMinStepBgCoverage"),
                            detectionParams.getDouble("nextCellMinTotalBgCoverage")
                    );

                    // The probe is stored before validation, so a failed position is not tried
                    // again from another neighbour.
                    grid[gx][gy] = cellRing[0];
                    cellRing[0].setMatrixCoords(gy, gx);

                    if(!cellRing[0].isValid(sisize))
                        continue;
                    validCellCount++;

                    if(gx > max_gcy)
                        max_gcy = gx;
                    if(gx < min_gcy)
                        min_gcy = gx;

                    if(gy < min_gcx)
                        min_gcx = gy;

                    if(gy>max_gcx)
                        max_gcx=gy;

                    toCheck.add(cellRing[0]);
                }
            }
        }

        // Crops to the bounding box of valid cells; slots inside it may still hold invalid cells
        // or null.
        int sw = 1 + max_gcx - min_gcx, sh = 1 + max_gcy - min_gcy;


        cellGrid = new CWCell[sh][sw];
        for(int t = 0;t < sh; t++)
            for(int tt = 0;tt < sw; tt++)
                cellGrid[t][tt] = grid[t + min_gcy][tt + min_gcx];

    }

    @Override
    public String toString() {
        return "CWScan [mImg="+image[0].length+"x"+image.length+", mScanXf=" + scanXFactor + ", " + "mScanYf=" + scanYFactor + ", " + "mRadiusF=" + radiusFactor + ", " + "mMinBoxWidthF=" + minBoxWidthFactor + "" + ", x=" + scanCenterX + ", y=" + scanCenterY + ", r=" + scanRadius + ", minBoxW=" + minBoxWidth + "]";
    }

}
