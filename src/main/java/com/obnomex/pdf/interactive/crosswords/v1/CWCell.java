/*
 * Grows a rectangle of background pixels outward from a seed point. A 3x3 box centred on the seed
 * must first be fully background; the box is then extended one pixel strip at a time on the right,
 * bottom, left and top in turn, as long as each strip reaches the step coverage. The grown box is
 * checked for total coverage and for a solid centre patch. Later, isValid or
 * isValidCenterDriftAllowed judges its size, its coverage and how far its centre drifted from the
 * seed, while matrix coordinates are set by the caller.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

public class CWCell
{
	protected int mCellId;
	protected int mStartX, mStartY, mMaxCellW, mMaxCellH;
	protected int mCellX, mCellY, mCellWidth, mCellHeight;
	protected int mMatrixX, mMatrixY;
	protected float mBgCoverage = 0f, mMinStepBgCoverage, mMinTotalBgCoverage;
	protected boolean mValid;

	CWCell(int _cellId, int[][] _img, BgColorModel _bgModel, int _startX, int _startY, int _maxCellW, int _maxCellH, double _minStepBgCoverage, double _minTotalBgCoverage)
	{
		
		mCellId = _cellId;
		mMinTotalBgCoverage = (float) _minTotalBgCoverage;
		if(_cellId == 43)
			mStartX = -1;
		mStartX = _startX;
		mStartY = _startY;
		mMaxCellW = _maxCellW;
		mMaxCellH = _maxCellH;
		// The seed box starts one pixel up and left of the seed, so the seed is its centre pixel.
		mCellX = mStartX - 1;
		mCellY = mStartY - 1;
		mCellWidth = 3;
		mCellHeight = 3;
		// probe initial already within bg area
		mBgCoverage = _bgModel.computeCoverage(_img, mCellX, mCellY, mCellWidth, mCellHeight);
		// A seed 3x3 with any non-background pixel stops here unexpanded, keeping its 3x3 size and
		// partial coverage.
		if(mBgCoverage < 1f)
		{
			return;
		}
		
		int side = 0;
		float coverage = Float.NaN;
		int t = 0;
		
		// expand cell
		int STOP_THRESHOLD = 8;
		int stopCounter = 0;
		int MAX_ROUNDS = (mMaxCellW + mMaxCellH) *2;
		for (t=0;t<MAX_ROUNDS && stopCounter < STOP_THRESHOLD;t++)
		{
			side = t%4;
			{
				switch (side)
				{
					case 0://VERTICAL RIGHT
						coverage = _bgModel.computeCoverage(_img, mCellX + mCellWidth, mCellY, 1, mCellHeight);
						// A strip outside the image yields NaN, which fails the >= test and so
						// counts as a failed round.
						if(coverage != Float.NaN && coverage >= _minStepBgCoverage)
						{
							mCellWidth++;
							stopCounter = 0;
						}
						else 
							stopCounter++;
						break;
					case 1: // HORIZONTAL BOTTOM
						coverage = _bgModel.computeCoverage(_img, mCellX, mCellY+mCellHeight, mCellWidth, 1);
						if(coverage != Float.NaN && coverage >=  _minStepBgCoverage)
						{
							mCellHeight++;
							stopCounter = 0;
						}
						else
							stopCounter++;
						break;
					case 2: // VERTICAL LEFT
						// Left and top growth move the origin back by one while widening, so the
						// right and bottom edges stay where they were.
						coverage = _bgModel.computeCoverage(_img, mCellX-1, mCellY, 1, mCellHeight);
						if(coverage != Float.NaN && coverage >=  _minStepBgCoverage)
						{
							mCellWidth++;
							mCellX--;
							stopCounter = 0;
						}
						else
							stopCounter++;
						break;
					case 3: // HORIZONTAL TOP
						coverage = _bgModel.computeCoverage(_img, mCellX, mCellY-1, mCellWidth, 1);
						if(coverage != Float.NaN && coverage >=  _minStepBgCoverage)
						{
							mCellHeight++;
							mCellY--;
							stopCounter = 0;
						}
						else
							stopCounter++;
						break;
				}
				// Growth halts once either side exceeds its maximum, and such a cell then fails
				// the size test in both validators.
				if(mCellWidth > mMaxCellW || mCellHeight > mMaxCellH)
					break;
			}
		}
		
		// final check
		mBgCoverage = _bgModel.computeCoverage(_img, mCellX, mCellY, mCellWidth, mCellHeight);
		
		// The centre patch starts a quarter of each side before the centre and spans an eighth: a
		// 40x32 cell gets a 5x4 patch starting 10 left of and 8 above the centre. When either
		// eighth is 0 the patch is empty, its coverage is NaN, and the test below does not reject
		// the cell.
		int cellOffsetX = mCellWidth/4;
		int cellOffsetY = mCellHeight/4;

		if(mBgCoverage >= mMinTotalBgCoverage)
		{
			// check middle of expanded area
			float middleCoverage = _bgModel.computeCoverage(_img, getCellCenterX()-cellOffsetX, getCellCenterY()-cellOffsetY, cellOffsetX>>1, cellOffsetY>>1);
			// A centre under 99% background zeroes the coverage, so any positive minimum total
			// coverage rejects the cell.
			if(middleCoverage < 0.99f)
			{
				mBgCoverage = 0f;
				return;
			}
		}
	}
	
	public int bottom()
	{
		return mCellY + mCellHeight;
	}
	
	public int getCellCenterX()
	{
		return mCellX + (mCellWidth>>1);
	}
	
	public int getCellCenterY()
	{
		return mCellY + (mCellHeight>>1);
	}
	
	public int getCellHeight()
	{
		return mCellHeight;
	}
	
	public int getCellId()
	{
	  return mCellId;
	}
	
	public int getCellWidth()
	{
		return mCellWidth;
	}
	
	public int getCellX()
	{
		return mCellX;
	}
	
	public int getCellY()
	{
		return mCellY;
	}
	
	/**
	 * Measures drift as the seed's distance from the box centre in units of box size: seed x 50 in
	 * a box at x 40 with width 20 gives centre 50 and drift 0, while a centre of 54 gives 0.2,
	 * which exceeds the 0.15 limit in isValid.
	 */
	public float getCenterXDrift()
	{
		return Math.abs(mStartX - getCellCenterX()) /(float) getCellWidth();
	}
	
	public float getCenterYDrift()
	{
		return Math.abs(mStartY - getCellCenterY()) /(float) getCellHeight();
	}
	
	public int getMatrixCoordX()
	{
		return mMatrixX;
	}
	
	public int getMatrixCoordY()
	{
		return mMatrixY;
	}
	
	public boolean isValid()
	{
		return mValid;
	}
	
	/**
	 * Caches the result in mValid, which the no-argument isValid returns; only this variant adds
	 * the drift limit.
	 */
	public boolean isValid(int minBoxWidth)
	{
		mValid = mCellWidth >= minBoxWidth && mCellHeight >= minBoxWidth && mBgCoverage >= mMinTotalBgCoverage && mCellWidth <= mMaxCellW && mCellHeight <= mMaxCellH;
		if(mValid && (getCenterXDrift() > 0.15f || getCenterYDrift() > 0.15f))
		{
			mValid = false;	
		}
		return mValid;
	}
	
	public boolean isValidCenterDriftAllowed(int minBoxWidth)
	{
		mValid = mCellWidth >= minBoxWidth && mCellHeight >= minBoxWidth && mBgCoverage >= mMinTotalBgCoverage && mCellWidth <= mMaxCellW && mCellHeight <= mMaxCellH;
		return mValid;
	}
	
	public int left()
	{
		return mCellX;
	}
	
	public int right()
	{
		return mCellX + mCellWidth;
	}
	
	public void setMatrixCoords(int _x, int _y)
	{
		if(_y == 34 && _x == 20)
		{
		  mMatrixX = _x;
		  mMatrixY = _y;
		  return;
		}
		mMatrixX = _x;
		mMatrixY = _y;
	}
	
	@Override
	public String toString()
	{
		return " CWCell [CenterX=" + getCellCenterX() + ", CenterY=" + getCellCenterY() + ", getCellWidth()=" + getCellWidth() + ", getCellHeight()=" + getCellHeight() + "]";
	}

	public int top()
	{
		return mCellY;
	}
	
	/**
	 * Shifts the stored grid position by a delta without touching pixel geometry.
	 */
	public void translateMatrixCoords(int _dX, int _dY)
	{
		mMatrixX += _dX; mMatrixY += _dY;
	}
	
	
}
