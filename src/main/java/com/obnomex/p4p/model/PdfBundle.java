/*
 * Builds a PDF bundle from one JSON object, copying its metadata, parsing two date strings with
 * fallbacks and turning the "elements" array into PdfBundleItem objects. getItems filters those
 * items against a PdfPlaces and, while doing so, remembers a purchase document and group.
 * getPurchaseDocument and getPurchaseGroup run that filtering lazily with the app's current places
 * when nothing is remembered yet. Two static comparators sort bundles newest release first, or by
 * title.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfBundle {

	/**
	 * Each bundle holds its own formatters because SimpleDateFormat keeps parse state; both use
	 * the default locale and time zone.
	 */
	protected final SimpleDateFormat mSdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	protected final SimpleDateFormat mSdf = new SimpleDateFormat("dd/MM/yy");

	protected int mAvailable;
	protected int mCategoryId;
	protected String mCategory;
	protected String mSlug;
	protected String mCoverUrlSuffix;
	protected String mCoverModified;
	protected Date mCoverModifiedDate;
	protected String mDescription;
	protected String mFormat;
	protected int mId;
	protected String mInfoText;
	protected String mLanguageCode;
	protected String mLanguage;
	protected int mLanguageId;
	protected String mProductId;

	protected String mPublisher;
	protected String mRedAlertText;
	protected String mReleaseDateStr;
	protected String mReleaseDateFullStr;
	protected Date mReleaseDateFull;
	protected String mTitle;
	protected double mWebPrice;

	protected List<PdfBundleItem> mItems;

	public PdfBundle(JSONObject jo) throws JSONException {
		// Missing integer keys fall back to 0 for availability and to -1 for ids, so -1 marks an
		// absent id.
		mAvailable = jo.optInt("available", 0);
		mCategoryId = jo.optInt("categoryId", -1);
		mCategory = jo.optString("category");
		mSlug = jo.optString("slug", "");
		mCoverUrlSuffix = jo.optString("cover");
		String dbMod = mCoverModified = jo.optString("coverModified");
		// If the cover timestamp is missing or malformed the date stays null, so callers of
		// getCoverModifiedDate must handle null.
		try {
			mCoverModifiedDate = mSdfTimestamp.parse(dbMod);
		} catch (Throwable t) {

		}
		mDescription = jo.optString("description");
		mFormat = jo.optString("format");
		mId = jo.optInt("id", -1);
		mInfoText = jo.optString("infoText");
		mLanguageCode = jo.optString("languageCode");
		mLanguage = jo.optString("language");
		mLanguageId = jo.optInt("languageId", -1);
		mProductId = jo.optString("productId");
		mPublisher = jo.optString("publisher");
		mRedAlertText = jo.optString("redAlertText");
		mReleaseDateStr = jo.optString("release_date");
		dbMod = mReleaseDateFullStr = jo.optString("release_date_full");
		// A release date that fails to parse becomes the epoch, which keeps the date non-null for
		// RELEASE_DATE_COMPARATOR and sorts such bundles after dated ones.
		try {
			mReleaseDateFull = mSdf.parse(dbMod);
		} catch (Throwable t) {
			mReleaseDateFull = new Date(0);
		}
		mTitle = jo.optString("title");
		// The price falls back to -1.0 when the key is absent.
		mWebPrice = jo.optDouble("webPrice", -1.0);
		

		// Without an "elements" array mItems stays null; isEmpty reports true and getItems(null)
		// returns null.
		JSONArray arr = jo.optJSONArray("elements");
		if (arr != null) {
			mItems = new ArrayList<PdfBundleItem>();
			for (int i = 0; i < arr.length(); i++) {
				PdfBundleItem item = new PdfBundleItem(arr.getJSONObject(i));
				mItems.add(item);
			}
		}
	}

	public int getAvailable() {
		return mAvailable;
	}

	public String getCategory() {
		return mCategory;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public String getCoverModified() {
		return mCoverModified;
	}

	public Date getCoverModifiedDate() {
		return mCoverModifiedDate;
	}

	public String getCoverUrl(boolean useSmallCover) {
		return C.get.BASE_URL + "/pdf/" + mCoverUrlSuffix;
	}

	public String getCoverUrlSuffix() {
		return mCoverUrlSuffix;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getFormat() {
		return mFormat;
	}

	public int getId() {
		return mId;
	}

	public String getInfoText() {
		return mInfoText;
	}

	public List<PdfBundleItem> getItems(PdfPlaces invalidatePurchase) {

		// A null argument returns the stored list itself and leaves the purchase fields untouched.
		if(invalidatePurchase == null) {
			return mItems;
		}
		
		// the first valid item with both a document and a group is used for purchasing the bundle

		mPurchasePdfDocument = null;
		List<PdfBundleItem> list = new ArrayList<PdfBundleItem>();
		// The null check in the loop condition makes a bundle without items yield an empty list
		// rather than throwing.
		for (int i = 0; mItems != null && i < mItems.size(); i++) {
			PdfBundleItem bi = mItems.get(i);
			if (bi.isValid(invalidatePurchase)) {
				list.add(bi);
				// Once a pair has been recorded, later valid items are only added to the list and
				// do not replace it.
				if ((mPurchasePdfDocument == null) || (mPurchasePdfGroup == null)) {
					if ((bi.mDoc != null) && (bi.mPdfGroup != null)) {
						mPurchasePdfGroup = bi.mPdfGroup;
						mPurchasePdfDocument = bi.mDoc;
					}
				}
			}
		}

		return list;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getLanguageCode() {
		return mLanguageCode;
	}

	public int getLanguageId() {
		return mLanguageId;
	}

	public String getProductId() {
		return mProductId;
	}

	public String getPublisher() {
		return mPublisher;
	}

	protected PdfDocument mPurchasePdfDocument;
	protected PdfGroup mPurchasePdfGroup;

	/**
	 * Any exception from the app state or from validation is swallowed, so this can still return
	 * null.
	 */
	public PdfDocument getPurchaseDocument() {
		if (mPurchasePdfDocument == null) {
			try {
				getItems(App.get().getState().getPdfPlaces());
			} catch (Throwable t) {
			}
		}
		return mPurchasePdfDocument;
	}

	public PdfGroup getPurchaseGroup() {
		if (mPurchasePdfGroup == null) {
			try {
				getItems(App.get().getState().getPdfPlaces());
			} catch (Throwable t) {

			}
		}
		return mPurchasePdfGroup;
	}

	public String getRedAlertText() {
		return mRedAlertText;
	}

	public Date getReleaseDateFull() {
		return mReleaseDateFull;
	}

	public String getReleaseDateFullStr() {
		return mReleaseDateFullStr;
	}

	public String getReleaseDateStr() {
		return mReleaseDateStr;
	}

	public String getSlug() {
		return mSlug;
	}

	public String getTitle() {
		return mTitle;
	}

	public double getWebPrice() {
		return mWebPrice;
	}

	public boolean isEmpty() {
		return mItems == null || mItems.isEmpty();
	}

	public static Comparator<PdfBundle> RELEASE_DATE_COMPARATOR = new Comparator<PdfBundle>() {
		public int compareByReleaseDate(PdfBundle lhs, PdfBundle rhs) {
			// Comparing rhs to lhs reverses the natural order, so later release dates come first;
			// equal dates fall through to the title order.
			int comp = rhs.getReleaseDateFull().compareTo(lhs.getReleaseDateFull());
			if (comp == 0) {
				return NAME_AZ_COMPARATOR.compare(lhs, rhs);
			}
			return comp;
		}

		public int compare(PdfBundle lhs, PdfBundle rhs) {
			return compareByReleaseDate(lhs, rhs);
		}
	};

	public static Comparator<PdfBundle> NAME_AZ_COMPARATOR = new Comparator<PdfBundle>() {
		public int compareByTitle(PdfBundle lhs, PdfBundle rhs) {
			// Collator orders titles by the default locale's rules rather than by raw character
			// codes.
			return Collator.getInstance().compare(lhs.getTitle(), rhs.getTitle());
		}

		public int compare(PdfBundle lhs, PdfBundle rhs) {
			return compareByTitle(lhs, rhs);
		}
	};

}
