package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One issue of a bundle (entry of "elements"): {"pdfPlaceId":1,"pdfDocumentId":101}.
 */
public class PdfBundleItem {

	protected int mPdfGroupId;
	protected int mDocId;

	/** found by {@link #isValid(PdfPlaces)} */
	protected PdfGroup mPdfGroup;
	protected PdfDocument mDoc;

	public PdfBundleItem(JSONObject jo) throws JSONException {
		mPdfGroupId = jo.getInt("pdfPlaceId");
		mDocId = jo.getInt("pdfDocumentId");
	}

	/**
	 * Looks the pdf place and the issue up in the places.
	 *
	 * @return true if both are there
	 */
	public boolean isValid(PdfPlaces places) {
		// Looked up again on every call. mPdfGroup stays set even when the issue is not found in
		// it.
		mPdfGroup = places.findGroupById(mPdfGroupId);
		mDoc = mPdfGroup == null ? null : mPdfGroup.getDocumentById(mDocId);
		return mDoc != null;
	}
}
