/*
 * Describes one store product: its names, type, display texts, price and purchase state. An item
 * holds a global SKU, a store SKU or both. A missing name is computed on request through the
 * shared static mapping that PayLib's init methods set. When no mapping exists, the other name is
 * returned instead. Price setters keep the display string and parse a numeric value and currency
 * from it.
 */
package com.obnomex.paylib;

import com.obnomex.util.CurrencyUtil;

public class SkuItem {

	public static enum SkuItemType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	/**
	 * Shared by every item and set by PayLib; null means getName and getStoreSku fall back to
	 * whichever name is present.
	 */
	static SkuMapping skuMapping;
	public static final String UNKNOWN_PRICE = "--";
	public static final String UNKNOWN_TITLE = "--";
	public static final String UNKNOWN_DESC = "--";
	protected String mSKU;
	protected String mTitle;
	protected String mDescription;
	protected SkuItemType mItemType;
	protected Object mObject;
	protected String mOriginalStoreProductId;

	/**
	 * Shows "--" until a price setter runs; mPriceVal stays 0 until then.
	 */
	protected String mPrice = UNKNOWN_PRICE;
	protected double mPriceVal;
	protected String mCurrencySign;
	protected String mCurrencyCode;
	protected boolean mPurchased = false;
	protected String mTransactionId;
	/**
	 * Google Play service related token
	 */
	protected String mGooglePlayToken;
	protected String mStoreSku;

	/**
	 * @param aLocalName if other than true then sku is taken as globalSku
	 */
	public SkuItem(String sku, SkuItemType type, boolean aLocalName) {
		// Only one of the two names is set here; the other is derived lazily by getName or
		// getStoreSku.
		if (aLocalName)
			mStoreSku = sku;
		else
			mSKU = sku;
		mItemType = type;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}

	public String getCurrencySign() {
		return mCurrencySign;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getGooglePlayToken() {
		return mGooglePlayToken;
	}

	public SkuItemType getItemType() {
		return mItemType;
	}

	/**
	 * The global sku
	 */
	public String getName() {
		// The mapped global SKU is cached in mSKU. If the mapping returns null, the store SKU is
		// returned and the lookup is tried again on the next call.
		if (mSKU == null && skuMapping != null) {
			mSKU = skuMapping.mapToPlatformSku(mStoreSku);
		}
		return mSKU != null ? mSKU : mStoreSku;
	}

	public Object getObject() {
		return mObject;
	}

	public String getOriginalStoreProductId() {
		return mOriginalStoreProductId;
	}

	public String getPrice() {
		return mPrice;
	}

	public double getPriceVal() {
		return mPriceVal;
	}

	/**
	 * The store specific local sku
	 */
	public String getStoreSku() {
		// The mapping's result is cached and returned directly, so a null from the mapping comes
		// back as null instead of falling back to mSKU.
		if (mStoreSku == null && skuMapping != null) {
			return mStoreSku = skuMapping.mapToStoreSku(mSKU);
		}
		return mStoreSku != null ? mStoreSku : mSKU;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getTransactionId() {
		return mTransactionId;
	}

	public boolean isPurchased() {
		return mPurchased;
	}

	/**
	 * Switches only between CONSUMABLE and ENTITLED; a SUBSCRIPTION item keeps its type either
	 * way.
	 */
	public void setConsumable(boolean cons) {
		if (cons) {
			if (mItemType == SkuItemType.ENTITLED) {
				mItemType = SkuItemType.CONSUMABLE;
			}
		} else {
			if (mItemType == SkuItemType.CONSUMABLE) {
				mItemType = SkuItemType.ENTITLED;
			}
		}
	}

	public void setDescription(String desc) {
		mDescription = desc;
	}

	public void setGooglePlayToken(String googlePlayToken) {
		mGooglePlayToken = googlePlayToken;
	}

	public void setItemType(SkuItemType type) {
		mItemType = type;
	}

	public void setName(String name) {
		mSKU = name;
	}

	public void setObject(Object object) {
		mObject = object;
	}

	public void setOriginalStoreProductId(String originalStoreProductId) {
		mOriginalStoreProductId = originalStoreProductId;
	}

	/**
	 * If parsePriceWithSymbol returns null, only the display string changes, and the value and
	 * currency keep their earlier values.
	 */
	public void setPrice(String price) {
		mPrice = price;
		CurrencyUtil.Price cuPrice = CurrencyUtil.parsePriceWithSymbol(price);
		if (cuPrice != null) {
			mPriceVal = cuPrice.value;
			mCurrencySign = cuPrice.currencySign;
			mCurrencyCode = cuPrice.currencyCode;
		}
	}

	/**
	 * The given code is also used as the currency sign.
	 */
	public void setPriceParsed(String price, String priceCodeAndSign, double value) {
		mPrice = price;
		mCurrencyCode = priceCodeAndSign;
		mCurrencySign = mCurrencyCode;
		mPriceVal = value;
	}

	public void setPurchased(boolean purchased) {
		mPurchased = purchased;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTransactionId(String transId) {
		mTransactionId = transId;
	}

	/**
	 * Store SKU, Google Play token and original product id are not copied, so getStoreSku on the
	 * copy derives its name from mSKU through the mapping.
	 */
	public SkuItem(SkuItem original) {
		this.mCurrencyCode = original.mCurrencyCode;
		this.mCurrencySign = original.mCurrencySign;
		this.mDescription = original.mDescription;
		this.mItemType = original.mItemType;
		this.mPrice = original.mPrice;
		this.mPriceVal = original.mPriceVal;
		this.mPurchased = original.mPurchased;
		this.mSKU = original.mSKU;
		this.mTitle = original.mTitle;
		this.mTransactionId = original.mTransactionId;
		this.mObject = original.mObject;
	}

	/**
	 * Falls back to the store's currency code and micros when the display string cannot be parsed
	 * or yields code "---". For example, micros "1990000" give 1.99, and micros that do not parse
	 * give 0.
	 */
	public void setPrice(String price, String priceCurrency, String priceMicros) {
		mPrice = price;
		CurrencyUtil.Price cuPrice = CurrencyUtil.parsePriceWithSymbol(price);
		if (cuPrice != null) {
			mPriceVal = cuPrice.value;
			mCurrencySign = cuPrice.currencySign;
			mCurrencyCode = cuPrice.currencyCode;
		}
		if (cuPrice == null || mCurrencyCode.equals("---")) {
			mCurrencyCode = priceCurrency;
			mCurrencySign = mCurrencyCode;
			try {
				mPriceVal = Double.parseDouble(priceMicros) / 1000000d;
			} catch (Throwable t) {
				mPriceVal = 0;
			}
		}
	}

}
