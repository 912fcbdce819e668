/*
 * Connects the on-screen crossword grid to the soft keyboard by laying a hidden text field over
 * the selected cell and turning each keystroke into cell edits. activateKeyboardForCell picks the
 * cell, word direction, optional direction-switch arrow and the cell typing will jump to, then
 * moves and focuses the field. onTextChanged writes the typed letter and re-enters
 * activateKeyboardForCell for the next cell, or steps back on delete. The current cell, direction
 * and next cell are shared state; deactivateKeyboardForCell clears them, and the delayed focus and
 * scroll tasks check mCurrCell first so they do nothing once it has been cleared.
 */
package com.obnomex.pdf.interactive.android;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.interactive.crosswords.Crossword;

public class CrosswordUIHelper implements TextWatcher, EvReceiver{
	/**
	 * Single hidden input reused for every cell; only its layout params change between cells.
	 */
	private final HiddenEditText mEdit;
	private final FrameLayout.LayoutParams mEditLp;
	private final ViewGroup mParentViewGroup;
	private float mCurrParentScrollX;
	private float mCurrParentScrollY;
	private Crossword.Cell mCurrCell;
	private Crossword mCurrentCrossword;
	/**
	 * Cell that typing advances to after a character is entered; null means the word has no empty
	 * editable cell left in the current direction.
	 */
	private Crossword.Cell mNextCell;
	private Crossword.WORD_DIRECTION mCurrDirection;
	/**
	 * Direction the user may switch to by tapping the neighbouring cell; null when no switch is
	 * offered. Read at the start of activateKeyboardForCell.
	 */
	private Crossword.WORD_DIRECTION mCurrChangeDirectionArrow = null;
	private Crossword.Cell[] mCurrWord;
	private int[] mRawPageIdx;
	private InteractiveObjectsManager.InteractivePage mIPage;

	public CrosswordUIHelper(ViewGroup parentVg){
		mParentViewGroup = parentVg;
		// Top-left gravity makes the margins set later act as absolute offsets; the 100x100 size
		// is replaced on the first activation.
		mEditLp = new FrameLayout.LayoutParams(100, 100, Gravity.TOP | Gravity.LEFT);
		mEdit = new HiddenEditText(parentVg.getContext());
		mEdit.setGravity(Gravity.BOTTOM);
		mEdit.setLayoutParams(mEditLp);
		mEdit.setFocusable(true);
		mEdit.setFocusableInTouchMode(true);
		parentVg.addView(mEdit);
		mEdit.addTextChangedListener(this);
		// Redraws the grid when a page's interactive objects finish loading; see uiEvent.
		EV.register("interactiveObjsLoadedForPage",this);
	}

	public void activateKeyboardForCell(Crossword.Cell c, boolean moveInAnyCase, Crossword.WORD_DIRECTION asHorizontalOrVertical) {
        // A tap on the cell below (or right of) the current cell while the arrow offers that
        // direction re-selects the current cell in that direction instead of moving.
        if(moveInAnyCase && mCurrCell != null && c == mCurrCell.cellDown() && mCurrChangeDirectionArrow == Crossword.WORD_DIRECTION.VERTICAL) {
            activateKeyboardForCell(mCurrCell, moveInAnyCase, Crossword.WORD_DIRECTION.VERTICAL);
            return;
        }
        else if(moveInAnyCase && mCurrCell != null && c == mCurrCell.cellRight() && mCurrChangeDirectionArrow == Crossword.WORD_DIRECTION.HORIZONTAL) {
            activateKeyboardForCell(mCurrCell, moveInAnyCase, Crossword.WORD_DIRECTION.HORIZONTAL);
            return;
        }
		mCurrCell = c;

        // Direction and word are only recomputed for user taps; automatic advances (moveInAnyCase
        // false) keep the previous direction.
        if(moveInAnyCase) {
            if(asHorizontalOrVertical != null) {
                mCurrDirection = asHorizontalOrVertical;
            }
            else {
                mCurrDirection = mCurrCell.autochooseWordDirection();
            }

            if(mCurrDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
                mCurrWord = mCurrCell.getHorizontalWord();
                mCurrCell.setCurrWordDirecton(mCurrDirection);
            }
            else if(mCurrDirection == Crossword.WORD_DIRECTION.VERTICAL) {
                mCurrWord = mCurrCell.getVerticalWord();
                mCurrCell.setCurrWordDirecton(mCurrDirection);
            }
            else {
                mCurrWord = null;
                mCurrCell.setCurrWordDirecton(null);
            }

        //for automatic switching edit direction if change for the other edit direction is possible
          if((!mCurrCell.cellUpEditable() && !mCurrCell.cellLeftEditable() || (mCurrCell.cellLeftEditable() && mCurrCell.cellLeft().isEmpty()) && mCurrCell.cellUpEditable() && mCurrCell.cellUp().isEmpty() || (mCurrCell.cellLeftEditable()
                 && mCurrCell.cellLeft().isFilled() && mCurrCell.cellUpEditable() && mCurrCell.cellUp().isFilled()))

                 && mCurrCell.cellRightEditable() && mCurrCell.cellRight().isEmpty() && mCurrCell.cellDownEditable() && mCurrCell.cellDown().isEmpty() && mCurrCell.getHorizontalWord().length > 2 && mCurrCell.getVerticalWord().length > 2) {

              if(mCurrDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
                  asHorizontalOrVertical = Crossword.WORD_DIRECTION.VERTICAL;
              }
              else if(mCurrDirection == Crossword.WORD_DIRECTION.VERTICAL) {
                  asHorizontalOrVertical = Crossword.WORD_DIRECTION.HORIZONTAL;
              }
              else {
                  asHorizontalOrVertical = null;
              }

          }
          else {
              asHorizontalOrVertical = null;
          }
        }
        else {
            asHorizontalOrVertical = null;
        }

        // Walks forward from the current cell past editable cells that already hold content, so
        // typing skips letters that are already filled in.
        if(mCurrCell != null) {
            if (mCurrDirection == Crossword.WORD_DIRECTION.HORIZONTAL) {
                mNextCell = mCurrCell.cellRightEditable() ? mCurrCell.cellRight() : null;
                while(mNextCell != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE  && mNextCell.isFilled()){//überspringt felder für eingabe in eine richtugng, die bereits ein inhalt
                    mNextCell = mNextCell.cellRightEditable() ? mNextCell.cellRight() : null;
                }
            } else if (mCurrDirection == Crossword.WORD_DIRECTION.VERTICAL) {
                mNextCell = mCurrCell.cellDownEditable() ? mCurrCell.cellDown() : null;
                while(mNextCell != null && mNextCell.getType() == Crossword.CELL_TYPE.EDITABLE && mNextCell.isFilled())
                    mNextCell = mNextCell.cellDownEditable() ? mNextCell.cellDown() : null;
            }
        }
        // The arrow is stored before marking so the next tap can be checked against it at the
        // start of this method.
        mCurrChangeDirectionArrow = asHorizontalOrVertical;
        InteractiveObjectsManager.get().markEditedCell(mCurrCell, asHorizontalOrVertical);


        //Listener kurz entfernen, damit append() kein onTextChanged auslöst
        mEdit.removeTextChangedListener(this);

        if(c.getContent() != null) {
            mEdit.append(c.getContent());
		}

		mEdit.addTextChangedListener(this);

		// The field sits exactly over the cell: scaled cell position plus the parent's current
		// scroll offsets from setupCurrentScroll.
		mEditLp.setMargins(Math.round(c.scaledLeft()+mCurrParentScrollX),
		Math.round(c.scaledTop()+mCurrParentScrollY),
		0, 0
                );
		mEditLp.width = c.scaledWidth();

        // Height is twice the cell height but clipped to the space left below the field, e.g.
        // parent 1000, top margin 950, cell 40 gives min(80, 50) = 50.
        int heightDiff = mParentViewGroup.getHeight() - mEditLp.topMargin;
		mEditLp.height = Math.min(c.scaledHeight() * 2, heightDiff);

		mEdit.setLayoutParams(mEditLp);

        // Focus and keyboard are requested after 200 ms; by then the cell may have been
        // deactivated, hence the null check.
        mEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mCurrCell != null) {
                    if (PdfReaderActivity.get().getCurrentFocus() != null) {
                        PdfReaderActivity.get().getCurrentFocus().clearFocus();
                    }
                    mEdit.requestFocus();
                    mEdit.performClick();
                    PdfReaderActivity.get().showKeyboard(mEdit);

                  // Only in the resize-on-keyboard mode is the page scrolled to the cell, 500 ms
                  // later so the resize has taken effect.
                  if(PdfReaderActivity.get().windowSoftInputAdjustResizeCrosswordsPageOnly()) {

                        if(mCurrCell != null) {
                            PdfReaderActivity.get().updateSoftInputMode(true);
                            mParentViewGroup.postInvalidate();
                            mEdit.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mCurrCell != null && mParentViewGroup != null) {
                                        int scrollX = mCurrCell.scaledLeft();
                                        // A crossword on the second page of a spread is offset by
                                        // one scaled page width.
                                        if(mCurrCell.getParentCrossword() != null && mCurrCell.getParentCrossword().isOnPage2()) {
                                            scrollX = mCurrCell.scaledLeft() + mCurrCell.getParentCrossword().scaledPageWidth();
                                        }
                                        mParentViewGroup.scrollTo(scrollX, mCurrCell.scaledTop());

                                    }
                                }
                            }, 500);
                        }
                    }
                }

            }
        }, 200);
	}

	/**
	 * Hides the keyboard and clears cell, direction and next cell, so pending delayed tasks and
	 * onTextChanged stop acting.
	 */
	public void deactivateKeyboardForCell() {
        PdfReaderActivity.get().hideKeyboard(mEdit);
		mCurrCell = null;
		mCurrDirection = null;
		mNextCell = null;
        InteractiveObjectsManager.get().markEditedCell(null, null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void afterTextChanged(Editable s) {}

    //es wird übernommen, dass es immer am ende eine änderung ist
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
        if(mCurrCell == null) return;

		// Only the last character counts, upper-cased, so a multi-character insertion writes just
		// its final letter.
		if(count > 0){
            String newVal = String.valueOf(s.charAt(s.length()-1)).toUpperCase();
            mCurrCell.setContent(newVal);

            boolean isSudoki = mCurrentCrossword != null && mCurrentCrossword.getCrosswordType() == Crossword.CROSSWORD_TYPE.SUDOKU;
            // At the end of a word the keyboard closes, except for sudoku, where it stays open on
            // the same cell.
            if(mNextCell == null && !isSudoki) {
                deactivateKeyboardForCell();
            }
			else {
				if(mNextCell != null)
				activateKeyboardForCell(mNextCell, false, null);
			}

			mParentViewGroup.postInvalidate();
		}
		else{
			Crossword.Cell prevCell;
			// Delete on an empty cell moves back one cell along the current word direction and
			// clears that cell; delete on a filled cell only clears it.
			if(mCurrCell.isEmpty()){

				prevCell = null;

				if(mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.HORIZONTAL){
					prevCell = mCurrCell.cellLeft();
				}
				else if(mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.VERTICAL){
					prevCell = mCurrCell.cellUp();
				}

                if(prevCell == null) {
                    // With no previous cell, the cell may pick a new direction; the previous cell
                    // is then looked up again, and the keyboard closes if there still is none.
                    Crossword.WORD_DIRECTION asHorizontalOrVertical = mCurrCell.autochooseWordDirectionAfterDeleteCurrCell();
                    if(asHorizontalOrVertical != null) {
                        if(mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.HORIZONTAL){
                            prevCell = mCurrCell.cellLeft();
                        }
                        else if(mCurrCell.getCurrWordDirection() == Crossword.WORD_DIRECTION.VERTICAL){
                            prevCell = mCurrCell.cellUp();
                        }

                        if(prevCell == null) {
                            deactivateKeyboardForCell();
                        }
                        else {
                            prevCell.setContent(null);
                            activateKeyboardForCell(prevCell, false, null);
                        }
                    }
                    else {
                        deactivateKeyboardForCell();
                    }
                }
                else {
                    prevCell.setContent(null);
                    activateKeyboardForCell(prevCell, false, null);
                }
			}
			else{
				mCurrCell.autochooseWordDirectionAfterDeleteCurrCell();
				mCurrCell.setContent(null);

			}

		}
		mParentViewGroup.postInvalidate();
	}

    /**
     * Sudoku gets a numeric keyboard, other puzzles a text one; the same flags are added in both
     * cases.
     */
    public void setCurrentCrossword(Crossword c){
        mCurrentCrossword = c;

        int sudokiImektype = (c != null && c.getCrosswordType() == Crossword.CROSSWORD_TYPE.SUDOKU) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
        int newInputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | sudokiImektype;

        mEdit.setInputType(newInputType);
    }
	/**
	 * Must be called with the parent's scroll offsets before activation, otherwise the field is
	 * placed at stale coordinates.
	 */
	public void setupCurrentScroll(float x, float y) {
        mCurrParentScrollX = x;
        mCurrParentScrollY = y;
	}

	/**
	 * Holds one or two raw page indices (one for a single page, two for a spread) shown by the
	 * parent.
	 */
	public void setupPage(int[] rawPageIdx) {
        mRawPageIdx = rawPageIdx;
	}

    @Override
    public boolean uiEvent(String eventType, Object object) {

        if(eventType.equals("interactiveObjsLoadedForPage")){
            mIPage = (InteractiveObjectsManager.InteractivePage)object;

            // Pages other than the shown one(s) are consumed without a redraw; with no page set,
            // every load triggers a redraw.
            if(mRawPageIdx != null &&  mIPage.rawPageIdx != mRawPageIdx[0] && (mRawPageIdx.length == 1 || mIPage.rawPageIdx != mRawPageIdx[1])){
                return true;
            }

            mParentViewGroup.postInvalidate();

            return true;
        }
        else return false;
    }
}
