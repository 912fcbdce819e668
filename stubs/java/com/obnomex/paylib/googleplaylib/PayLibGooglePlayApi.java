// Stand-in for paylib's Google Play billing adapter (served by no registry). Billing is unavailable here: nothing is
// owned and nothing can be bought, except what a test records with recordPurchase / recordSubscription.
package com.obnomex.paylib.googleplaylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class PayLibGooglePlayApi extends PayLib {

	public static final String ERROR_BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";

	private static class Purchase {
		SkuItem item;
		Date startDate;
		Date expiryDate;
	}

	/** What the store account owns, by store sku; filled only by tests */
	private static final LinkedHashMap<String, Purchase> smOwned = new LinkedHashMap<String, Purchase>();

	/** Test hook: the store account owns this in-app item from now on. */
	public static synchronized void recordPurchase(String storeSku, String transactionId, String googlePlayToken) {
		record(storeSku, SkuItem.SkuItemType.ENTITLED, transactionId, googlePlayToken, null, null);
	}

	/** Test hook: the store account owns this subscription period from now on. */
	public static synchronized void recordSubscription(String storeSku, String transactionId, String googlePlayToken, Date startDate, Date expiryDate) {
		record(storeSku, SkuItem.SkuItemType.SUBSCRIPTION, transactionId, googlePlayToken, startDate, expiryDate);
	}

	/** Test hook: forget everything recorded. */
	public static synchronized void clearPurchases() {
		smOwned.clear();
		smAttempts.clear();
	}

	private static void record(String storeSku, SkuItem.SkuItemType type, String transactionId, String token, Date start, Date expiry) {
		Purchase p = new Purchase();
		p.item = new SkuItem(storeSku, type, true);
		p.item.setPurchased(true);
		p.item.setTransactionId(transactionId);
		p.item.setGooglePlayToken(token);
		p.item.setOriginalStoreProductId(storeSku);
		p.startDate = start;
		p.expiryDate = expiry;
		smOwned.put(storeSku, p);
	}

	private static synchronized List<Purchase> owned() {
		return new ArrayList<Purchase>(smOwned.values());
	}

	public PayLibGooglePlayApi(Context context, String publicKey) {
		super(context);
	}

	@Override
	public boolean consumePurchases(List<PurchaseTag> managedItems) {
		synchronized (PayLibGooglePlayApi.class) {
			for (PurchaseTag tag : managedItems) {
				for (Purchase p : owned()) {
					// a subscription is not consumed, the account keeps it
					if (p.expiryDate == null && p.item.getGooglePlayToken() != null && p.item.getGooglePlayToken().equals(tag.getGooglePlayToken()))
						smOwned.remove(p.item.getStoreSku());
				}
			}
		}
		return true;
	}

	@Override
	public boolean consumePurchases(Set<String> managedItems) {
		synchronized (PayLibGooglePlayApi.class) {
			for (String sku : managedItems)
				smOwned.remove(new SkuItem(sku, SkuItem.SkuItemType.CONSUMABLE, false).getStoreSku());
		}
		return true;
	}

	/** Test hook: the store skus a purchase was started for, oldest first. */
	public static synchronized List<String> getPurchaseAttempts() {
		return new ArrayList<String>(smAttempts);
	}

	private static final List<String> smAttempts = new ArrayList<String>();

	@Override
	public void loadItemData(PayLibItemDataListener listener, List<String> items, String type) {
		// the store's item of each sku asked (no price known here), as owned where the account owns it, with its name and receipt
		List<SkuItem> result = new ArrayList<SkuItem>();
		for (String name : items) {
			SkuItem item = new SkuItem(name, SkuItem.SkuItemType.CONSUMABLE, true);
			for (Purchase p : owned()) {
				if (p.item.getName().equals(name)) {
					item = new SkuItem(p.item);
					item.setName(p.item.getName());
					item.setGooglePlayToken(p.item.getGooglePlayToken());
					item.setOriginalStoreProductId(p.item.getOriginalStoreProductId());
				}
			}
			result.add(item);
		}
		listener.payLibItemDataLoaded(result);
	}

	@Override
	public String purchaseItem(Activity context, PayLibPurchaseListener listener, SkuItem item, Object userData) {
		return purchaseItem(listener, item, userData);
	}

	@Override
	public String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object userData) {
		synchronized (PayLibGooglePlayApi.class) {
			smAttempts.add(item.getStoreSku());
		}
		Purchase owned = null;
		for (Purchase p : owned()) {
			if (p.item.getStoreSku().equals(item.getStoreSku()))
				owned = p;
		}
		if (owned == null) {
			if (listener != null)
				listener.payLibPurchaseResult(ERROR_BILLING_UNAVAILABLE, item, false, userData);
			return null;
		}
		item.setPurchased(true);
		item.setTransactionId(owned.item.getTransactionId());
		item.setGooglePlayToken(owned.item.getGooglePlayToken());
		item.setOriginalStoreProductId(owned.item.getOriginalStoreProductId());
		if (listener != null)
			listener.payLibPurchaseResult(null, item, true, userData);
		return null;
	}

	@Override
	public boolean restoreManagedItems(PayLibRestoreListener listener, Object userData) {
		// argument order as App's PayLibRestoreListener reads it:
		// (productId, payload, userData, transactionId, [start, expiry,] googlePlayToken, originalStoreProductId)
		for (Purchase p : owned()) {
			SkuItem item = p.item;
			if (p.expiryDate != null)
				listener.payLibSubscriptionPeriodRestored(item.getName(), null, userData, item.getTransactionId(),
						p.startDate, p.expiryDate, item.getGooglePlayToken(), item.getOriginalStoreProductId());
			else
				listener.payLibItemRestored(item.getName(), null, userData, item.getTransactionId(),
						item.getGooglePlayToken(), item.getOriginalStoreProductId());
		}
		listener.payLibRestoreFinished(true, 0);
		return true;
	}

	@Override
	public void shutdown() {
	}

}
