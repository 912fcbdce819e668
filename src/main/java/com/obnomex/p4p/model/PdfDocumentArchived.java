/*
 * Builds one document from a new and an old copy of the same PdfDocument, keeping the newer data
 * in each part. It records which parts changed in flags that stay set until markUpdateDone clears
 * them.
 */
package com.obnomex.p4p.model;

import java.util.Calendar;

public class PdfDocumentArchived extends PdfDocument {

	protected boolean mPdfUpdated = false;
	protected boolean mMediaUpdated = false;
	protected boolean mMediaJsonUpdated = false;
	protected boolean mUpdated = false;
		
	public boolean isMediaJsonUpdated() {
		return mMediaJsonUpdated;
	}

	public boolean isMediaUpdated() {
		return mMediaUpdated;
	}

	public boolean isPdfUpdated() {
		return mPdfUpdated;
	}

	public boolean isUpdated() {
		return mUpdated;
	}	

	public PdfDocumentArchived(PdfDocument aNew, PdfDocument aOld) {
		super();
		//merge
		long delta;
		// The PDF timestamp picks the base copy. With new at 1000 ms and old at 900 ms, delta is
		// 100, so aNew is copied and the PDF flags are set. When the times are equal, the new copy
		// wins only if it carries a release date string.
		if ((delta = aNew.mPdfUpdate.getTime() - aOld.mPdfUpdate.getTime()) != 0) {
			mUpdated = true;
			mPdfUpdated = true;
			if (delta > 0) {
				copyFrom(aNew);
			} else {
				copyFrom(aOld);
			}
		} else if (aNew.mReleaseDateFullStr != null){
			copyFrom(aNew);
		} else {
			copyFrom(aOld);
		}
		// Media JSON and media times are then each taken from the newer side on their own. When
		// the times are equal, they keep what copyFrom brought in.
		if ((delta = aNew.mMediaJsonUpdate.getTime() - aOld.mMediaJsonUpdate.getTime()) != 0) {
			mUpdated = true;
			mMediaJsonUpdated = true;
			if (delta > 0) {
				mMediaJsonUpdate = aNew.mMediaJsonUpdate;
			} else {
				mMediaJsonUpdate = aOld.mMediaJsonUpdate;
			}
		}
		if ((delta = aNew.mMediaUpdate.getTime() - aOld.mMediaUpdate.getTime()) != 0) {
			mUpdated = true;
			mMediaUpdated = true;
			if (delta > 0) {
				mMediaUpdate = aNew.mMediaUpdate;
				mMediaSize = aNew.mMediaSize;
			} else {
				mMediaUpdate = aOld.mMediaUpdate;
				mMediaSize = aOld.mMediaSize;
			}
		}
	}
	
	
	public void markUpdateDone() {
		mUpdated = false;
		mPdfUpdated = false;
		mMediaUpdated = false;
		mMediaJsonUpdated = false;
	}
	
	@Override
	public PdfDocumentArchived cloneWithDate(String aDate) {		
		PdfDocumentArchived clone = new PdfDocumentArchived(this);
		clone.mReleaseDateFullStr = aDate;
		try {
			clone.mReleaseDateFull = rsdf.parse(aDate);
			Calendar c = Calendar.getInstance();
			c.setTime(clone.mReleaseDateFull);
			clone.mYear = c.get(Calendar.YEAR);
			clone.mMonth = c.get(Calendar.MONTH);
		}catch(Throwable th){}
		return clone;
	}	
	
	/**
	 * Makes a plain copy, with all update flags left false.
	 */
	public PdfDocumentArchived(PdfDocument aOld) {
		copyFrom(aOld);
	}
}
