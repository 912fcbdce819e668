/*
 * Draws interactive objects onto a page canvas, and only crosswords produce visible output. For
 * each crossword it marks the edited cell and the rest of its word, draws a direction arrow in the
 * next cell, colors cells by type, draws the typed letters, and overlays an activation hint while
 * the crossword is inactive. The edited cell and arrow come from markEditedCell and are read on
 * the next draw. Highlight mode is read from the manager singleton for each cell.
 */
package com.obnomex.pdf.interactive.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class InteractiveObjectsRenderer {

    protected Paint mPaintActivationHint;
    protected Paint mPaintActivationHintText;

    protected Paint mPaintEditedCellMark;
    protected Paint mPaintEditedWordMark;


    protected Paint mPaintCrosswordEditableCells;
    protected Paint mPaintCrosswordDirectionArrows;
    /**
     * Reused for every hint draw.
     */
    protected RectF mActivationHintRect = new RectF();
    protected String mActivateHintText;
    protected Crossword.Cell mCurrEditedCell;
    protected Crossword.WORD_DIRECTION mCurrEditDirectionChangeArrow;


    /**
     * Glyphs drawn in the cell after the edited one to show the typing direction.
     */
    public static final String ARROW_SIGN_RIGHT = "\u21E8";
    public static final String ARROW_SIGN_DOWN = "\u21E9";

    /**
     * Each paint is built once here; drawCrossword changes colors and text sizes per cell, so
     * those values carry over between draws.
     */
    public InteractiveObjectsRenderer(Context ctx) {
        mPaintEditedCellMark = new Paint();
        mPaintEditedCellMark.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintEditedCellMark.setColor(0x4D00FFFF);

        mPaintEditedWordMark = new Paint();
        mPaintEditedWordMark.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintEditedWordMark.setColor(0x1A000000);


        mPaintCrosswordEditableCells = new Paint();
        mPaintCrosswordEditableCells.setColor(Color.BLACK);
        mPaintCrosswordEditableCells.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCrosswordEditableCells.setTextAlign(Paint.Align.CENTER);
        mPaintCrosswordEditableCells.setAntiAlias(true);

        mPaintCrosswordDirectionArrows = new Paint();
        mPaintCrosswordDirectionArrows.setColor(Color.BLACK);
        mPaintCrosswordDirectionArrows.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintCrosswordDirectionArrows.setTextAlign(Paint.Align.CENTER);
        mPaintCrosswordDirectionArrows.setAntiAlias(true);
        Typeface normalTypeFace = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        mPaintCrosswordDirectionArrows.setTypeface(normalTypeFace);

        mPaintActivationHint = new Paint();
        mPaintActivationHint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintActivationHint.setColor(0x80000000);
        mPaintActivationHint.setAntiAlias(true);

        mPaintActivationHintText = new Paint();
        mPaintActivationHintText.setColor(Color.WHITE);
        mPaintActivationHintText.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintActivationHintText.setTextAlign(Paint.Align.CENTER);
        mPaintActivationHintText.setAntiAlias(true);

        mActivateHintText = ctx.getText(R.string.interactiveObjectActivationHint).toString();

    }


    protected void drawBox(Canvas c, InteractiveObject object) {

    }

    /**
     * Throws IllegalArgumentException for anything other than a crossword; canvas state is saved
     * and restored around the drawing.
     */
    protected void drawCrossword(Canvas c, InteractiveObject object) {
        if (object.getType() != InteractiveObject.TYPE.CROSSWORD)
            throw new IllegalArgumentException();

        c.save();

        Crossword.Cell[][] cells = ((Crossword) object).getCells();
        // Sum of the scaled widths of the non-null cells, later divided by their count to size the
        // hint.
        int avgCellSize = 0;
        int cellsCount = 0;
        for (int i = 0; i < cells.length; i++) {
            for (int j = 0; j < cells[i].length; j++) {
                // While crosswords are highlighted (selection mode), edit marks and arrows are not
                // drawn.
                boolean selectionMode = InteractiveObjectsManager.get().isIOTypeHighlighted(InteractiveObject.TYPE.CROSSWORD);
                Crossword.Cell cell = cells[i][j];
                if (cell != null) {
                    avgCellSize += cell.scaledWidth();
                    cellsCount++;
                    if (cell == mCurrEditedCell && !selectionMode) {
                        c.drawRect(cell.scaledLeft(), cell.scaledTop(),
                                cell.scaledRight(), cell.scaledBottom(), mPaintEditedCellMark);

                        // The arrow goes into the right neighbour for horizontal entry or the
                        // lower neighbour for vertical entry, at 80% of that cell's height;
                        // nothing is drawn at the grid edge, where the neighbour is null.
                        if (mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.HORIZONTAL && cell.cellRight() != null) {
                            mPaintCrosswordDirectionArrows.setTextSize(cell.cellRight().scaledHeight() * 0.8f);
                            float textRight = cell.cellRight().scaledCenterX();
                            // The baseline is pushed below the cell center by a fraction of the
                            // text size so the glyph appears vertically centered.
                            float textY = cell.cellRight().scaledCenterY() + mPaintCrosswordDirectionArrows.getTextSize() * .16f;
                            c.drawText(ARROW_SIGN_RIGHT, textRight, textY, mPaintCrosswordDirectionArrows);

                        } else if (mCurrEditDirectionChangeArrow == Crossword.WORD_DIRECTION.VERTICAL && cell.cellDown() != null) {
                            mPaintCrosswordDirectionArrows.setTextSize(cell.cellDown().scaledHeight() * 0.8f);

                            float top = cell.cellDown().scaledCenterX();
                            float y = cell.cellDown().scaledCenterY() + mPaintCrosswordDirectionArrows.getTextSize() * 0.30f;
                            c.drawText(ARROW_SIGN_DOWN, top, y, mPaintCrosswordDirectionArrows);
                        }

                    } else if (mCurrEditedCell != null && !selectionMode) {
                        // The other cells of the word containing the edited cell get the lighter
                        // word mark.
                        if (mCurrEditedCell.indexInSelectedWord(cell) >= 0) {
                            c.drawRect(cell.scaledLeft(), cell.scaledTop(),
                                    cell.scaledRight(), cell.scaledBottom(), mPaintEditedWordMark);
                        }
                    }

                    // INVALID and NON_EDITABLE cells only change the paint color here; only
                    // EDITABLE cells draw text.
                    switch (cell.getType()) {
                        case INVALID:
                            mPaintCrosswordEditableCells.setColor(0x99FF0000);
                            break;
                        case NON_EDITABLE:
                            mPaintCrosswordEditableCells.setColor(0x99FFD700);
                            break;
                        case EDITABLE:
                            mPaintCrosswordEditableCells.setColor(0xff000000);
                            mPaintCrosswordEditableCells.setTextSize(cell.scaledHeight() * 0.8f);
                            // Empty cells (null content) draw no text.
                            if (null != cell.getContent()) {
                                c.drawText(cell.getContent(),
                                        cell.scaledCenterX(),
                                        cell.scaledCenterY() + mPaintCrosswordEditableCells.getTextSize() * 0.40f,
                                        mPaintCrosswordEditableCells);
                            }
                            break;
                    }
                }
            }
        }

        if (!object.isActivated()) {
            // The hint box is 6 by 2 average cells, centered on the object, with text at three
            // quarters of a cell and a corner radius of one cell; e.g. an average of 40 gives a
            // 240 by 80 box starting 120 left of center, with text size 20+10=30.
            avgCellSize /= cellsCount;
            int hintWidth = (avgCellSize * 6);
            int hintHeight = (avgCellSize * 2);
            int objCenterX = object.scaledCenterX();
            int objCenterY = object.scaledCenterY();

            int left = objCenterX - (hintWidth >> 1);
            int top = objCenterY - (hintHeight >> 1);

            mActivationHintRect.set(left, top, left + hintWidth, top + hintHeight);
            mPaintActivationHintText.setTextSize((avgCellSize >> 1) + (avgCellSize >> 2));

            c.drawRoundRect(mActivationHintRect, avgCellSize, avgCellSize, mPaintActivationHint);
            c.drawText(mActivateHintText,
                    object.scaledCenterX(),
                    object.scaledCenterY() + mPaintActivationHintText.getTextSize() * 0.40f,
                    mPaintActivationHintText);
        }

        c.restore();

    }

    /**
     * Dispatches on object type, and only CROSSWORD objects are drawn.
     */
    public void drawObjects(Canvas c, List<InteractiveObject> objects) {
        int boxes = 0;
        for (InteractiveObject object : objects) {
            switch (object.getType()) {
                case BOX:
                    int nBoxes = boxes++;
                    String.valueOf(nBoxes);
                    break;
                case CROSSWORD:
                    drawCrossword(c, object);
                    break;
            }
        }
    }

    /**
     * Stored for the next drawCrossword; passing a null cell clears the edit marks.
     */
    public void markEditedCell(Crossword.Cell selectedCell, Crossword.WORD_DIRECTION directionChangeArrow) {
        mCurrEditedCell = selectedCell;
        mCurrEditDirectionChangeArrow = directionChangeArrow;
    }
}
