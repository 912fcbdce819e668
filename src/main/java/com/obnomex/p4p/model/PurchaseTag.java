package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.paylib.SkuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * What a store purchase is for: the product and the issue it was bought on (or a bundle).
 * Given to the store as the purchase's user data; its string form is the payload the store
 * reports back on a restore, read again by {@link #restore}.
 */
public class PurchaseTag {

	public static final int PURCHASE_TYPE_PRODUCT = 1;
	public static final int PURCHASE_TYPE_BUNDLE = 2;

	/**
	 * Prefix and separator define the payload format. restore accepts only payloads starting with
	 * "p4ptag1|", so changing either makes the payloads of earlier purchases unreadable.
	 */
	private static final String PAYLOAD_PREFFIX = "p4ptag1";
	private static final String PAYLOAD_SEPARATOR = "|";

	protected int mPurchaseType = PURCHASE_TYPE_PRODUCT;
	protected AboProduct mAboProduct;
	protected PdfDocument mDoc;
	protected SkuItem mSkuItem;

	protected String mProductId;
	/**
	 * -1 means none, for pdf place, issue and bundle, and is written as "-1" in the payload.
	 */
	protected int mGroupId = -1;
	protected int mDocId = -1;
	protected Date mDocDate;
	protected int mBundleId = -1;

	protected String mTransactionId;
	protected String mGooglePlayToken;
	protected String mOriginalStoreProductId;
	protected double mPayloadPriceVal;
	protected String mPayloadPriceCurrency;

	private PurchaseTag() {
	}

	/**
	 * A purchase about to be made; the store fills the item (transaction id, token, price).
	 */
	public PurchaseTag(AboProduct product, PdfDocument doc, SkuItem item) {
		this(product, doc);
		mSkuItem = item;
	}

	/**
	 * A purchase the store already owns.
	 */
	public PurchaseTag(AboProduct product, PdfDocument doc, String googlePlayToken, String originalStoreProductId) {
		this(product, doc);
		mGooglePlayToken = googlePlayToken;
		mOriginalStoreProductId = originalStoreProductId;
	}

	/**
	 * product must not be null. The pdf place comes from the issue, else from the product's group;
	 * it stays -1 if there is neither.
	 */
	private PurchaseTag(AboProduct product, PdfDocument doc) {
		mAboProduct = product;
		mDoc = doc;
		mProductId = product.getProductId();
		if (doc != null) {
			mDocId = doc.getId();
			mGroupId = doc.getGroupId();
			mDocDate = doc.getReleaseDateFull();
		} else if (product.getGroup() != null) {
			mGroupId = product.getGroup().getGroupId();
		}
	}

	/**
	 * Rebuilds the tag from the payload of a restored store purchase.
	 *
	 * @return null if the payload is not a purchase tag
	 */
	public static PurchaseTag restore(String transactionId, String googlePlayToken, String originalStoreProductId, String payload) {
		if (payload == null || !payload.startsWith(PAYLOAD_PREFFIX + PAYLOAD_SEPARATOR))
			return null;
		try {
			// Limit -1 keeps trailing empty fields, so a payload ending in an empty currency still
			// yields fields[8]. Example: "p4ptag1|1|abo|5|42||-1|3.99|" gives 9 fields.
			String[] fields = payload.split("\\" + PAYLOAD_SEPARATOR, -1);
			PurchaseTag tag = new PurchaseTag();
			tag.mPurchaseType = Integer.parseInt(fields[1]);
			tag.mProductId = fields[2];
			tag.mGroupId = Integer.parseInt(fields[3]);
			tag.mDocId = Integer.parseInt(fields[4]);
			// Day only, parsed in the default time zone, in the same pattern toString writes.
			tag.mDocDate = fields[5].length() == 0 ? null : new SimpleDateFormat("yyyy-MM-dd").parse(fields[5]);
			tag.mBundleId = Integer.parseInt(fields[6]);
			tag.mPayloadPriceVal = Double.parseDouble(fields[7]);
			tag.mPayloadPriceCurrency = fields[8].length() == 0 ? null : fields[8];
			tag.mTransactionId = transactionId;
			tag.mGooglePlayToken = googlePlayToken;
			tag.mOriginalStoreProductId = originalStoreProductId;
			// Bundles are not looked up, so their product and issue stay null.
			if (tag.mPurchaseType == PURCHASE_TYPE_PRODUCT)
				tag.findProductAndDoc();
			return tag;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Looks up the issue and its product in the current pdf places (or the archive). Without the product the
	 * tag names no issue either.
	 */
	private void findProductAndDoc() {
		// Without app state or pdf places the tag keeps only its ids.
		AppState state = App.get().getState();
		PdfPlaces places = state == null ? null : state.getPdfPlaces();
		if (places == null)
			return;
		PdfDocument doc = places.findDocumentById(mDocId);
		if (doc == null && App.get().archive() != null)
			doc = App.get().archive().getDocument(mDocId);
		if (doc == null)
			return;

		// Product search order: the issue's group, its parent group (or itself), the issue's
		// single purchase product (id compared ignoring case), then any group or issue of the
		// places.
		AboProduct product = null;
		PdfGroup group = doc.getGroup();
		if (group != null) {
			product = group.getProductById(mProductId);
			if (product == null)
				product = group.getParentGroupOrSelf().getProductById(mProductId);
		}
		if (product == null && doc.getSinglePurchaseProduct() != null
				&& doc.getSinglePurchaseProduct().getProductId().equalsIgnoreCase(mProductId))
			product = doc.getSinglePurchaseProduct();
		if (product == null)
			product = places.findAboProduct(mProductId);
		// Product and issue are set together or not at all.
		if (product != null) {
			mAboProduct = product;
			mDoc = doc;
		}
	}

	public AboProduct getAboProduct() {
		return mAboProduct;
	}

	public PdfDocument getDoc() {
		return mDoc;
	}

	public Date getDocDate() {
		// The date of the live issue is preferred over the day read from the payload.
		return mDoc != null ? mDoc.getReleaseDateFull() : mDocDate;
	}

	/**
	 * @return the pdf place the product belongs to
	 */
	public PdfGroup getPdfGroup() {
		if (mAboProduct != null && mAboProduct.getGroup() != null)
			return mAboProduct.getGroup();
		if (mDoc != null && mDoc.getGroup() != null)
			return mDoc.getGroup().getParentGroupOrSelf();
		return null;
	}

	public String getTransactionId() {
		return mSkuItem != null ? mSkuItem.getTransactionId() : mTransactionId;
	}

	public String getGooglePlayToken() {
		return mSkuItem != null ? mSkuItem.getGooglePlayToken() : mGooglePlayToken;
	}

	public String getOriginalStoreProductId() {
		return mSkuItem != null ? mSkuItem.getOriginalStoreProductId() : mOriginalStoreProductId;
	}

	public String getPriceAmount() {
		// Without a store item, a null currency means the payload carried no price. The amount is
		// then null, not "0.0".
		if (mSkuItem == null && mPayloadPriceCurrency == null)
			return null;
		return Double.toString(getPayloadPriceVal());
	}

	public String getPriceCurrency() {
		return getPayloadPriceCurrency();
	}

	public int getPayloadPurchaseType() {
		return mPurchaseType;
	}

	public int getPayloadBundleId() {
		return mBundleId;
	}

	public double getPayloadPriceVal() {
		return mSkuItem != null ? mSkuItem.getPriceVal() : mPayloadPriceVal;
	}

	public String getPayloadPriceCurrency() {
		return mSkuItem != null ? mSkuItem.getCurrencyCode() : mPayloadPriceCurrency;
	}

	public boolean isConsumable() {
		if (mAboProduct != null)
			return mAboProduct.isConsumable();
		// Without a product, only bundles count as consumable.
		return mPurchaseType == PURCHASE_TYPE_BUNDLE;
	}

	/**
	 * @return the payload: type, product, pdf place, issue, issue day, bundle, price and currency
	 */
	@Override
	public String toString() {
		Date docDate = getDocDate();
		String currency = getPayloadPriceCurrency();
		// The field order must match the indexes restore reads: 1 type, 2 product, 3 pdf place, 4
		// issue, 5 day, 6 bundle, 7 price, 8 currency. Product id and currency are written as they
		// are, so a "|" in them would shift the later fields.
		return PAYLOAD_PREFFIX
				+ PAYLOAD_SEPARATOR + mPurchaseType
				+ PAYLOAD_SEPARATOR + (mProductId == null ? "" : mProductId)
				+ PAYLOAD_SEPARATOR + mGroupId
				+ PAYLOAD_SEPARATOR + mDocId
				+ PAYLOAD_SEPARATOR + (docDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(docDate))
				+ PAYLOAD_SEPARATOR + mBundleId
				+ PAYLOAD_SEPARATOR + getPayloadPriceVal()
				+ PAYLOAD_SEPARATOR + (currency == null ? "" : currency);
	}
}
