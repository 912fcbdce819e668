/*
 * Holds a detected grid as rows of Cell objects and provides the editing logic on it. The
 * crossword's box is the union of its cell rects, computed by bounds at construction or read from
 * JSON. setupCells links each cell back to the crossword with its row and column, and cell
 * neighbours, words and scaled coordinates all depend on that link. A word is a run of adjacent
 * EDITABLE cells in a row or column, and the chosen input direction is stored on each cell.
 * Geometry goes to and from JSON through toJson and the JSON constructor, while user input goes
 * separately through stateToJson and stateFromJson.
 */
package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.Box;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A crossword (or sudoku) grid found on a page: rows x columns of cells, null where the grid has no cell.
 * EDITABLE cells take one letter (digit for a sudoku) each.
 */
public class Crossword extends Box {

    public enum CROSSWORD_TYPE {CROSSWORD, SUDOKU}

    public enum CELL_TYPE {INVALID, NON_EDITABLE, EDITABLE}

    public enum WORD_DIRECTION {HORIZONTAL, VERTICAL}

    protected CROSSWORD_TYPE mCrosswordType;
    protected Cell[][] mCells;
    /**
     * Set when the grid lies on the right page of a double page; hit tests then subtract the
     * scaled page width from x.
     */
    protected boolean mIsOnPage2 = false;

    public Crossword(CROSSWORD_TYPE crosswordType, Cell[][] cells, int pageWidth, int pageHeight) {
        // bounds runs once and its result goes to the private constructor, because the super call
        // must come first.
        this(crosswordType, cells, bounds(cells), pageWidth, pageHeight);
    }

    private Crossword(CROSSWORD_TYPE crosswordType, Cell[][] cells, int[] b, int pageWidth, int pageHeight) {
        // The box comes from bounds as {left, top, right, bottom}; for example, cells spanning x
        // 100..400 and y 50..350 give left 100, top 50, width 300 and height 300.
        super(b[0], b[1], b[2] - b[0], b[3] - b[1], pageWidth, pageHeight);
        mCrosswordType = crosswordType;
        setupCells(cells);
    }

    public Crossword(JSONObject json) throws JSONException {
        super(json);
        mCrosswordType = CROSSWORD_TYPE.valueOf(json.getString("crosswordType"));
        final JSONArray rows = json.getJSONArray("cells");
        // Rows may differ in length; each row array keeps the length stored in the file.
        final Cell[][] cells = new Cell[rows.length()][];
        for (int r = 0; r < cells.length; r++) {
            final JSONArray row = rows.getJSONArray(r);
            cells[r] = new Cell[row.length()];
            for (int c = 0; c < cells[r].length; c++) {
                // optJSONObject returns null for JSONObject.NULL entries, so the holes written by
                // toJson come back as null cells.
                final JSONObject jc = row.optJSONObject(c);
                if (jc != null) {
                    cells[r][c] = new Cell(CELL_TYPE.valueOf(jc.getString("type")),
                            jc.getInt("left"), jc.getInt("top"), jc.getInt("width"), jc.getInt("height"));
                }
            }
        }
        // Cells are linked only after all rows are built, so each cell's row and column match its
        // final place in the array.
        setupCells(cells);
    }

    private static int[] bounds(Cell[][] cells) {
        // Starting from the extreme ints lets any real cell lower left and top and raise right and
        // bottom; with no cells at all, left stays above right.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (Cell[] row : cells) {
            for (Cell cell : row) {
                if (cell == null) continue;
                left = Math.min(left, cell.mLeft);
                top = Math.min(top, cell.mTop);
                right = Math.max(right, cell.mLeft + cell.mWidth);
                bottom = Math.max(bottom, cell.mTop + cell.mHeight);
            }
        }
        // A grid without any non-null cell gets an empty box at the origin.
        if (left > right)
            return new int[]{0, 0, 0, 0};
        return new int[]{left, top, right, bottom};
    }

    private void setupCells(Cell[][] cells) {
        mCells = cells;
        for (int r = 0; r < cells.length; r++) {
            for (int c = 0; c < cells[r].length; c++) {
                if (cells[r][c] != null) {
                    // The back link gives each cell its neighbours and the crossword's scale; a
                    // cell not yet linked scales 1:1.
                    cells[r][c].mCrossword = this;
                    cells[r][c].mRow = r;
                    cells[r][c].mCol = c;
                }
            }
        }
    }

    public static String typeToStr(CROSSWORD_TYPE type) {
        if (type == null)
            return "unknown";
        switch (type) {
            case SUDOKU:
                return "sudoku";
            default:
                return "crossword";
        }
    }

    @Override
    public TYPE getType() {
        return TYPE.CROSSWORD;
    }

    public CROSSWORD_TYPE getCrosswordType() {
        return mCrosswordType;
    }

    public Cell[][] getCells() {
        return mCells;
    }

    /** the cell at a point in scaled page coordinates (x from the left page when on page 2) */
    public Cell cellAtScaledCoords(float x, float y) {
        // Uses the crossword's own page-2 flag, whereas containsScaledCoords takes that flag as an
        // argument.
        if (mIsOnPage2)
            x -= scaledPageWidth();
        for (Cell[] row : mCells) {
            for (Cell cell : row) {
                // A linear scan over half-open cell rects; the first cell in row order that
                // contains the point is returned.
                if (cell != null && x >= cell.scaledLeft() && x < cell.scaledRight()
                        && y >= cell.scaledTop() && y < cell.scaledBottom())
                    return cell;
            }
        }
        return null;
    }

    public boolean isOnPage2() {
        return mIsOnPage2;
    }

    public void setIsOnPage2(boolean isOnPage2) {
        mIsOnPage2 = isOnPage2;
    }

    protected Cell cellAt(int row, int col) {
        // Rows or columns out of range give null, the same as a hole, so neighbour lookups at the
        // grid edge need no checks of their own.
        if (row < 0 || row >= mCells.length || col < 0 || col >= mCells[row].length)
            return null;
        return mCells[row][col];
    }

    @Override
    public JSONObject stateToJson() throws JSONException {
        final JSONArray filled = new JSONArray();
        for (Cell[] row : mCells) {
            for (Cell cell : row) {
                // Only filled cells are written, each as row, column and content, so an empty grid
                // gives {"cells":[]}.
                if (cell != null && cell.isFilled()) {
                    final JSONObject jc = new JSONObject();
                    jc.put("row", cell.mRow);
                    jc.put("col", cell.mCol);
                    jc.put("content", cell.mContent);
                    filled.put(jc);
                }
            }
        }
        final JSONObject json = new JSONObject();
        json.put("cells", filled);
        return json;
    }

    @Override
    public void stateFromJson(JSONObject json) {
        if (json == null)
            return;
        final JSONArray filled = json.optJSONArray("cells");
        if (filled == null)
            return;
        for (int i = 0; i < filled.length(); i++) {
            final JSONObject jc = filled.optJSONObject(i);
            if (jc == null) continue;
            // A missing row or col becomes -1 and is rejected by cellAt; entries for holes,
            // NON_EDITABLE cells or cells beyond the grid are skipped.
            final Cell cell = cellAt(jc.optInt("row", -1), jc.optInt("col", -1));
            if (cell != null && cell.mType == CELL_TYPE.EDITABLE)
                cell.setContent(jc.optString("content", null));
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();
        json.put("crosswordType", mCrosswordType.name());
        final JSONArray rows = new JSONArray();
        for (Cell[] row : mCells) {
            final JSONArray jrow = new JSONArray();
            for (Cell cell : row) {
                // Holes are written as JSON null so that rows keep their length and column
                // positions when read back.
                if (cell == null) {
                    jrow.put(JSONObject.NULL);
                } else {
                    final JSONObject jc = new JSONObject();
                    jc.put("type", cell.mType.name());
                    jc.put("left", cell.mLeft);
                    jc.put("top", cell.mTop);
                    jc.put("width", cell.mWidth);
                    jc.put("height", cell.mHeight);
                    jrow.put(jc);
                }
            }
            rows.put(jrow);
        }
        json.put("cells", rows);
        return json;
    }

    public static class Cell {
        /**
         * Set by setupCells; null until the cell has been placed in a crossword.
         */
        protected Crossword mCrossword;
        protected int mRow, mCol;
        protected final CELL_TYPE mType;
        protected final int mLeft, mTop, mWidth, mHeight;
        protected String mContent;
        /**
         * Direction of the word this cell is being edited in; setCurrWordDirecton sets it for the
         * whole word, and null means none.
         */
        protected WORD_DIRECTION mCurrWordDirection;

        public Cell(CELL_TYPE type, int left, int top, int width, int height) {
            mType = type;
            mLeft = left;
            mTop = top;
            mWidth = width;
            mHeight = height;
        }

        public Crossword getParentCrossword() {
            return mCrossword;
        }

        public CELL_TYPE getType() {
            return mType;
        }

        public String getContent() {
            return mContent;
        }

        public void setContent(String content) {
            // Empty text is stored as null, so isEmpty and isFilled only need to test for null.
            mContent = (content == null || content.isEmpty()) ? null : content;
        }

        public boolean isEmpty() {
            return mContent == null;
        }

        public boolean isFilled() {
            return mContent != null;
        }

        /** the neighbour the user can write in, or null */
        private Cell editableAt(int row, int col) {
            // Requires the mCrossword link that setupCells sets.
            final Cell c = mCrossword.cellAt(row, col);
            return (c != null && c.mType == CELL_TYPE.EDITABLE) ? c : null;
        }

        public Cell cellLeft() {
            return editableAt(mRow, mCol - 1);
        }

        public Cell cellRight() {
            return editableAt(mRow, mCol + 1);
        }

        public Cell cellUp() {
            return editableAt(mRow - 1, mCol);
        }

        public Cell cellDown() {
            return editableAt(mRow + 1, mCol);
        }

        public boolean cellLeftEditable() {
            return cellLeft() != null;
        }

        public boolean cellRightEditable() {
            return cellRight() != null;
        }

        public boolean cellUpEditable() {
            return cellUp() != null;
        }

        public boolean cellDownEditable() {
            return cellDown() != null;
        }

        /** the run of editable cells in this cell's row that holds this cell */
        public Cell[] getHorizontalWord() {
            return word(0, 1);
        }

        /** the run of editable cells in this cell's column that holds this cell */
        public Cell[] getVerticalWord() {
            return word(1, 0);
        }

        private Cell[] word(int dRow, int dCol) {
            int r = mRow, c = mCol;
            // Walks back while the previous cell is editable, to reach the start of the run; for
            // example, editable cells in columns 2 to 4 with this cell at column 3 start at 2 and
            // give [2, 3, 4].
            while (editableAt(r - dRow, c - dCol) != null) {
                r -= dRow;
                c -= dCol;
            }
            final ArrayList<Cell> word = new ArrayList<>();
            Cell cell = editableAt(r, c);
            // When this cell is not editable itself, no run passes through it and the word is just
            // this cell.
            if (cell == null)
                return new Cell[]{this};
            while (cell != null) {
                word.add(cell);
                r += dRow;
                c += dCol;
                cell = editableAt(r, c);
            }
            return word.toArray(new Cell[0]);
        }

        public WORD_DIRECTION getCurrWordDirection() {
            return mCurrWordDirection;
        }

        /** sets the input direction for all cells of the word in that direction */
        public void setCurrWordDirecton(WORD_DIRECTION direction) {
            // A null direction clears only this cell, while a non-null direction is written to
            // every cell of the word in that direction.
            if (direction == null) {
                mCurrWordDirection = null;
                return;
            }
            final Cell[] word = direction == WORD_DIRECTION.HORIZONTAL ? getHorizontalWord() : getVerticalWord();
            for (Cell cell : word)
                cell.mCurrWordDirection = direction;
        }

        /** direction for a tap on this cell: the one of the word it starts, horizontal when both, null for a single cell */
        public WORD_DIRECTION autochooseWordDirection() {
            // A length below 2 means there is no word in that direction, only the cell itself.
            final int hLen = getHorizontalWord().length;
            final int vLen = getVerticalWord().length;
            if (hLen < 2 && vLen < 2)
                return null;
            // For example, a cell in a horizontal word of 3 with no editable cell above or below
            // gets HORIZONTAL here.
            if (vLen < 2)
                return WORD_DIRECTION.HORIZONTAL;
            if (hLen < 2)
                return WORD_DIRECTION.VERTICAL;
            // With words in both directions, the word this cell starts decides: no editable cell
            // to the left picks horizontal, otherwise no editable cell above picks vertical.
            // Inside both words the current direction is kept, with horizontal as the fallback.
            if (!cellLeftEditable())
                return WORD_DIRECTION.HORIZONTAL;
            if (!cellUpEditable())
                return WORD_DIRECTION.VERTICAL;
            if (mCurrWordDirection != null)
                return mCurrWordDirection;
            return WORD_DIRECTION.HORIZONTAL;
        }

        /**
         * On delete: keeps the direction while there is a cell before this one in it, else switches to the other
         * direction when that has one. Returns the direction to go back in, null when there is none.
         */
        public WORD_DIRECTION autochooseWordDirectionAfterDeleteCurrCell() {
            // Horizontal with an editable cell to the left stays horizontal. Horizontal at the
            // word's start with an editable cell above switches every cell of the vertical word to
            // vertical and returns it. With no editable cell to the left or above, null is
            // returned and the direction stays unchanged.
            if (mCurrWordDirection == WORD_DIRECTION.HORIZONTAL && cellLeftEditable())
                return WORD_DIRECTION.HORIZONTAL;
            if (mCurrWordDirection == WORD_DIRECTION.VERTICAL && cellUpEditable())
                return WORD_DIRECTION.VERTICAL;
            if (mCurrWordDirection != WORD_DIRECTION.HORIZONTAL && cellLeftEditable()) {
                setCurrWordDirecton(WORD_DIRECTION.HORIZONTAL);
                return WORD_DIRECTION.HORIZONTAL;
            }
            if (mCurrWordDirection != WORD_DIRECTION.VERTICAL && cellUpEditable()) {
                setCurrWordDirecton(WORD_DIRECTION.VERTICAL);
                return WORD_DIRECTION.VERTICAL;
            }
            return null;
        }

        /** position of cell in the word this cell is edited in, -1 when not in it */
        public int indexInSelectedWord(Cell cell) {
            if (mCurrWordDirection == null)
                return -1;
            // Uses the word that the current direction selects; for example, a horizontal word
            // over columns 2 to 4 gives index 2 for the cell in column 4.
            final Cell[] word = mCurrWordDirection == WORD_DIRECTION.HORIZONTAL ? getHorizontalWord() : getVerticalWord();
            for (int i = 0; i < word.length; i++) {
                if (word[i] == cell)
                    return i;
            }
            return -1;
        }

        private int scaled(int v) {
            // Falls back to the raw value while the cell is not linked to a crossword.
            return mCrossword == null ? v : mCrossword.scaled(v);
        }

        public int scaledLeft() {
            return scaled(mLeft);
        }

        public int scaledTop() {
            return scaled(mTop);
        }

        public int scaledRight() {
            return scaled(mLeft + mWidth);
        }

        public int scaledBottom() {
            return scaled(mTop + mHeight);
        }

        public int scaledWidth() {
            // Takes the difference of the scaled edges rather than scaling the width, so it
            // matches the edges used for hit tests; for example, left 1 and width 1 at scale 1/2
            // give 1 - 0 = 1, while scaling the width would give 0.
            return scaledRight() - scaledLeft();
        }

        public int scaledHeight() {
            return scaledBottom() - scaledTop();
        }

        public int scaledCenterX() {
            return scaled(mLeft + (mWidth >> 1));
        }

        public int scaledCenterY() {
            return scaled(mTop + (mHeight >> 1));
        }
    }
}
