/*
 * Keeps one active store-billing backend in a static singleton and defines the listener callbacks
 * that backends report through. The init methods that take a SKU mapping store it in SkuItem
 * first. Every init then shuts down and drops the current backend and builds the new one,
 * returning false instead of throwing if construction fails. Subscription config JSON maps base
 * SKUs to version suffixes and can replace the regex that strips them. It lives on the instance,
 * so it has to be fed after an init, and a later init discards it.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.amazon.PayLibAmazon;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public abstract class PayLib {

	public static final boolean DBG = false;
	public static final String TAG = "PayLib";
	/**
	 * Key inside the subscription config JSON whose value replaces the suffix regex; it is removed
	 * afterwards so it is never treated as a SKU.
	 */
	private static final String SUBS_DICTIONARY_REGEX_ID = "suffixesRegEx";

	/**
	 * Null until an init succeeds; each init shuts down and clears the old one before building a
	 * replacement.
	 */
	private static PayLib singleton;
	protected Context mCtx;
	/**
	 * Maps a base SKU to the suffix that gives its versioned SKU; null until setSubsConfigJson
	 * parses a config, and its keys also decide isGoogleSubscription.
	 */
	protected JSONObject mSubsPriceSuffixDictionary;
	protected boolean mReplaceDotToCommaInPrice;
	protected String mSubsVersionSuffixRegex;

	/**
	 * Returns false with no backend; the base feedPricesCsv also returns false, so prices are
	 * accepted only by a backend that overrides it.
	 */
	public static boolean feedGooglePrices(String priceJsonString) {
		if (singleton != null)
			return singleton.feedPricesCsv(priceJsonString);
		return false;
	}

	public static PayLib get() {
		return singleton;
	}

	public static SkuMapping getSkuMapping() {
		return SkuItem.skuMapping;
	}

	public static boolean initAmazon(Context context, boolean sandbox) {
		return initAmazon(context, sandbox, null);
	}

	public static boolean initGoogle(Context context, String publicKey, boolean sandbox) {
		return initGoogle(context, publicKey, sandbox, null);
	}

	public static boolean initGoogleApi3(Context context, String publicKey, boolean sandbox) {
		return initGoogleApi3(context, publicKey, sandbox, null);
	}

	public static boolean initGoogleApi3Extended(Context context, String publicKey, SkuMapping skuMapping) {
		SkuItem.skuMapping = skuMapping;
		if (singleton != null) {
			singleton.shutdown();
			singleton = null;
		}
		try {
			singleton = new PayLibGooglePlayApi(context, publicKey);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static boolean initNoPayments(Context context) {
		if (singleton != null) {
			singleton.shutdown();
			singleton = null;
		}
		try {
			singleton = new NoPaymentsPayLib(context);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * On JSON that DictionarySkuMapping cannot build from, the error is logged and the mapping is
	 * cleared rather than kept, so SkuItem names pass through unmapped.
	 */
	public static void setDictionarySkuMapping(String skuMappingJsonStr) {
		try {
			SkuItem.skuMapping = new DictionarySkuMapping(skuMappingJsonStr);
		} catch (Throwable t) {
			Log.e(TAG, "setDictionarySkuMapping failed on skuMappingJsonStr: " + skuMappingJsonStr, t);
			SkuItem.skuMapping = null;
		}
	}

	/**
	 * A null string or no active backend returns false and leaves any earlier config untouched.
	 */
	public static boolean setGoogleSubsConfig(String priceJsonString) {
		if (singleton != null && priceJsonString != null) {
			return singleton.setSubsConfigJson(priceJsonString);
		}
		return false;
	}

	public abstract boolean consumePurchases(List<PurchaseTag> managedItems);

	public abstract boolean consumePurchases(Set<String> managedItems);

	/**
	 * The base class always returns this fixed placeholder.
	 */
	public synchronized String getCurrentUserId() {
		return "NULL_ACCOUNT_UID";
	}

	/**
	 * With the default regex, "gold.v12" becomes "gold". "gold.v1234" stays unchanged, because \b
	 * needs a word boundary right after one to three digits. Only the first match is removed.
	 */
	protected String getGoogleSubscriptionBaseSku(String sku) {
		if (mSubsVersionSuffixRegex != null)
			return sku.replaceFirst(mSubsVersionSuffixRegex, "");
		return sku;
	}

	/**
	 * With the dictionary {"gold":".v2"}, "gold" becomes "gold.v2". SKUs missing from the
	 * dictionary, or any SKU when no config is set, come back unchanged.
	 */
	protected String getGoogleSubscriptionVersionedSku(String sku) {
		if (mSubsPriceSuffixDictionary != null) {
			String skuSuff = mSubsPriceSuffixDictionary.optString(sku, null);
			if (skuSuff != null)
				return sku + skuSuff;
		}
		return sku;
	}

	public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public abstract void loadItemData(PayLibItemDataListener listener, List<String> items, String type);

	public abstract String purchaseItem(Activity context, PayLibPurchaseListener listener, SkuItem item, Object userData);

	public abstract String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object userData);

	protected boolean feedPricesCsv(String priceJsonString) {
		return false;
	}

	public abstract boolean restoreManagedItems(PayLibRestoreListener listener, Object userData);

	public abstract void shutdown();

	/**
	 * Defaults hold until setReplaceDotToCommaInPrice or a config containing the regex key changes
	 * them.
	 */
	protected PayLib(Context context) {
		mReplaceDotToCommaInPrice = true;
		mSubsVersionSuffixRegex = "\\.v[0-9]{1,3}\\b";
		this.mCtx = context;
	}

	/**
	 * True only for SKUs listed in the subscription config; the regex key has already been
	 * removed, so it never counts.
	 */
	public boolean isGoogleSubscription(String sku) {
		if (mSubsPriceSuffixDictionary != null) {
			return mSubsPriceSuffixDictionary.has(sku);
		}
		return false;
	}

	public void setReplaceDotToCommaInPrice(boolean replaceDotToCommaInPrice) {
		mReplaceDotToCommaInPrice = replaceDotToCommaInPrice;
	}

	/**
	 * If the JSON has no regex key, the previous regex stays in effect. If parsing fails, false is
	 * returned and the field keeps its former dictionary.
	 */
	protected boolean setSubsConfigJson(String val) {

		try {
			mSubsPriceSuffixDictionary = new JSONObject(val);
			if (mSubsPriceSuffixDictionary.has(SUBS_DICTIONARY_REGEX_ID)) {
				mSubsVersionSuffixRegex = mSubsPriceSuffixDictionary.getString(SUBS_DICTIONARY_REGEX_ID);
				mSubsPriceSuffixDictionary.remove(SUBS_DICTIONARY_REGEX_ID);
			}
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * The mapping is stored before construction, so it stays set even when creating the backend
	 * fails and false is returned.
	 */
	public static boolean initAmazon(Context context, boolean sandbox, SkuMapping skuMapping) {
		SkuItem.skuMapping = skuMapping;
		if (singleton != null) {
			singleton.shutdown();
			singleton = null;
		}
		try {
			singleton = new PayLibAmazon(context, sandbox);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static boolean initGoogle(Context context, String publicKey, boolean sandbox, SkuMapping skuMapping) {
		SkuItem.skuMapping = skuMapping;
		if (singleton != null) {
			singleton.shutdown();
			singleton = null;
		}
		try {
			singleton = new PayLibGooglePlayApi(context, publicKey);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public static boolean initGoogleApi3(Context context, String publicKey, boolean sandbox, SkuMapping skuMapping) {
		SkuItem.skuMapping = skuMapping;
		if (singleton != null) {
			singleton.shutdown();
			singleton = null;
		}
		try {
			singleton = new PayLibGooglePlayApi(context, publicKey);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	public interface PayLibCancelListener {

		public abstract void payLibCancelResult(String sku, String transactionStoreId, String userNotificationMessage);

	}

	public interface PayLibItemDataListener {

		public abstract void payLibItemDataLoaded(List<SkuItem> items);

	}

	public interface PayLibPurchaseListener {

		public abstract void payLibPurchaseResult(String errorCode, SkuItem item, boolean hasEntitlements, Object userData);

	}

	public interface PayLibRefundListener {

		public abstract void payLibRefundResult(String sku, String transactionStoreId, String userNotificationMessage);

	}

	/**
	 * Receives the outcome of restoreManagedItems: one-time items and subscription periods (with
	 * start and expiry dates) have separate callbacks, and payLibRestoreFinished reports
	 * subscription success and an error count.
	 */
	public interface PayLibRestoreListener {

		public abstract void onRestoreError();

		public abstract void payLibItemRestored(String sku, String transactionStoreId, Object userData, String itemType, String price, String priceCurrency);

		public abstract void payLibRestoreFinished(boolean subsOk, int errorCount);

		public abstract void payLibSubscriptionPeriodRestored(String sku, String transactionStoreId, Object userData, String itemType, Date startDate, Date expiryDate,
				String price, String priceCurrency);

	}

}
