/*
 * Keeps every entitlement of the app in one encrypted store and answers whether an issue may be
 * opened. Purchases enter through add* (bought here, unsynced, saved at once) or restore*
 * (reported by the payment server or store, synced, not saved by the call), and putAbo/putDoc
 * route probe abos and free issues to their temporary lists and replace duplicates. hasDocAccess
 * checks local doc access, abos, single issues, the temporary sources and last the print abos,
 * whose validity only checkPrintAbos updates from the print abo server. loadData must run first,
 * since mAbos stays null until then; load and save map the lists to three binary sets of the
 * CryptedStorage parent.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Entitlement store: subscriptions (abos), single issues, print abo links and issues kept locally.
 * Stored encrypted. Only what a purchase, a restore from the payment server, a coupon, a probe abo,
 * a print abo or an external abo recorded gives access to an issue.
 */
public class AboModel extends CryptedStorage implements DocAccessFilter {

	/**
	 * Keys of the three binary sets in the CryptedStorage parent; sets already stored would no
	 * longer be found if these values changed.
	 */
	final static private int ITEMS_SET_ID = 1;
	final static private int LOCAL_DOC_ACCESS_SET_ID = 2;
	final static private int UNSYNCED_BUNDLES_SET_ID = 3;

	/**
	 * Type tag written before each item in the items set; load stops and returns false on any
	 * other value.
	 */
	final static private int ITEM_TYPE_ABO = 1;
	final static private int ITEM_TYPE_DOC = 2;
	final static private int ITEM_TYPE_PRINT_ABO = 3;

	/**
	 * One day in milliseconds, used for DocItem end dates and by calcDays; it ignores clock
	 * changes, which calcDays absorbs by rounding.
	 */
	final static private long DAY_MILLIS = 24L * 3600L * 1000L;

	/** subscriptions */
	private Vector<AboItem> mAbos;
	/** probe abos: give access only for their days, issues downloaded meanwhile stay readable */
	private Vector<AboItem> mTmpAbos;
	/** single issues */
	private Vector<DocItem> mSingleDocs;
	/** free issues */
	private Vector<DocItem> mTmpSingleDocs;
	/**
	 * print abos linked on the payment server; they give access only while a recent positive check
	 * by checkPrintAbos holds.
	 */
	private Vector<PrintAboItem> mPrintAbos;
	/** external abos, set again on every restore; not stored */
	private Vector<DocAccessFilter> mTmpAccessFilters;
	/** ids of issues downloaded while a temporary access (probe abo, external abo, print abo) was valid */
	private HashSet<Integer> mLocalDocAccess;
	/** bundle purchases the payment server has not confirmed: bundle id, transaction id, token, store product, price, currency */
	private Vector<String[]> mUnsyncedBundlePurchases;
	/** purchases not yet consumed at the store; not stored (the store reports them again) */
	private Vector<PurchaseTag> mPendingPurchaseTags;

	/**
	 * Everything except mAbos starts empty; mAbos stays null as the marker that loadData has not
	 * read the store yet.
	 */
	public AboModel(String fileName, byte[] encryptionOpt) {
		super(fileName, encryptionOpt);
		mAbos = null;
		mTmpAbos = new Vector<>();
		mSingleDocs = new Vector<>();
		mTmpSingleDocs = new Vector<>();
		mPrintAbos = new Vector<>();
		mTmpAccessFilters = new Vector<>();
		mLocalDocAccess = new HashSet<>();
		mUnsyncedBundlePurchases = new Vector<>();
		mPendingPurchaseTags = new Vector<>();
	}

	/**
	 * Reads the store once: after the first call mAbos is non-null, so later calls do nothing,
	 * even if load returned false.
	 */
	public synchronized void loadData() {
		if (mAbos == null) {
			mAbos = new Vector<>();
			this.load();
		}
	}

	///////////////////////////////  access

	@Override
	public synchronized boolean hasDocAccess(PdfDocument doc) {
		if (doc == null)
			return false;
		// Local doc access is checked first and needs no valid item, so an issue downloaded under
		// a probe, external or print abo stays readable after that access ends.
		if (mLocalDocAccess.contains(doc.getId()))
			return true;
		for (AboItem item : mAbos) {
			if (item.hasDocAccess(doc))
				return true;
		}
		for (DocItem item : mSingleDocs) {
			if (item.hasDocAccess(doc))
				return true;
		}
		if (hasTmpDocAccess(doc))
			return true;
		// The print abo check comes last; it matches the issue's own group or its parent group
		// (the issue's group when no PdfGroup is attached) at the current app time.
		return hasValidPrintAbo(doc.getGroupId(), parentGroupIdOf(doc), now());
	}

	/**
	 * @return true if a probe abo, a free issue or an external abo gives access to the issue
	 */
	public synchronized boolean hasTmpDocAccess(PdfDocument doc) {
		if (doc == null)
			return false;
		for (AboItem item : mTmpAbos) {
			if (item.hasDocAccess(doc))
				return true;
		}
		for (DocItem item : mTmpSingleDocs) {
			if (item.hasDocAccess(doc))
				return true;
		}
		for (DocAccessFilter filter : mTmpAccessFilters) {
			if (filter.hasDocAccess(doc))
				return true;
		}
		return false;
	}

	/**
	 * Group-level variant: a print abo on the group or on its parent (the group itself when it has
	 * none) counts at the given date.
	 */
	public synchronized boolean hasValidPrintAbo(PdfGroup group, Date date) {
		if (group == null)
			return false;
		return hasValidPrintAbo(group.getGroupId(), group.getParentGroupIdOrSelfId(), date);
	}

	private boolean hasValidPrintAbo(int groupId, int parentGroupId, Date date) {
		for (PrintAboItem item : mPrintAbos) {
			if ((item.getGroupId() == groupId || item.getGroupId() == parentGroupId) && item.isValidAt(date))
				return true;
		}
		return false;
	}

	@Override
	public synchronized String[] getDocAccessProducts(PdfDocument doc) {
		List<String> products = new ArrayList<>();
		if (doc == null)
			return new String[0];
		// Products are gathered from every stored item that gives access, including temporary and
		// print abos, then from the external filters; duplicates are dropped by exact,
		// case-sensitive match and null products from filters are skipped. Local doc access
		// contributes no product.
		for (Item item : getAllAbos()) {
			if (item.hasDocAccess(doc) && !products.contains(item.getProductId()))
				products.add(item.getProductId());
		}
		for (DocAccessFilter filter : mTmpAccessFilters) {
			if (filter.hasDocAccess(doc)) {
				for (String product : filter.getDocAccessProducts(doc)) {
					if (product != null && !products.contains(product))
						products.add(product);
				}
			}
		}
		return products.toArray(new String[products.size()]);
	}

	/**
	 * Keeps the issue readable after its temporary access ended (it was downloaded meanwhile).
	 */
	public synchronized void addLocalDocAccess(PdfDocument doc) {
		// HashSet.add returns false for an id already present, so the store is written only when
		// the set changes.
		if (mLocalDocAccess.add(doc.getId()))
			save();
	}

	public synchronized void revokeLocalDocAccess(Collection<PdfDocument> docs) {
		boolean changed = false;
		// Saves once after the loop, and only if at least one id was actually removed.
		for (PdfDocument doc : docs) {
			if (mLocalDocAccess.remove(doc.getId()))
				changed = true;
		}
		if (changed)
			save();
	}

	public synchronized void addTmpAccessFilter(DocAccessFilter filter) {
		// Filters are held in memory only and compared with equals, so adding the same filter
		// twice keeps one entry.
		if (!mTmpAccessFilters.contains(filter))
			mTmpAccessFilters.add(filter);
	}

	public synchronized void removeTmpAccessFilter(DocAccessFilter filter) {
		mTmpAccessFilters.remove(filter);
	}

	public synchronized void clearTmpAccessFilters() {
		mTmpAccessFilters.clear();
	}

	///////////////////////////////  items

	public synchronized List<Item> getAllAbos() {
		// Builds a new list on each call in a fixed order: abos, probe abos, single issues, free
		// issues, print abos; save writes the items in this order.
		List<Item> all = new ArrayList<>();
		all.addAll(mAbos);
		all.addAll(mTmpAbos);
		all.addAll(mSingleDocs);
		all.addAll(mTmpSingleDocs);
		all.addAll(mPrintAbos);
		return all;
	}

	public synchronized Vector<Item> getUnsyncedItems() {
		Vector<Item> unsynced = new Vector<>();
		// Collects items whose mSynchronized is false: added on this device and not yet confirmed,
		// or reset by setUnsynced.
		for (Item item : getAllAbos()) {
			if (!item.isSynchronized())
				unsynced.add(item);
		}
		return unsynced;
	}

	public synchronized boolean hasProduct(String productId) {
		for (Item item : getAllAbos()) {
			// Product ids are compared ignoring case, here and in getItem, putAbo, putDoc and
			// findDocItem.
			if (item.getProductId().equalsIgnoreCase(productId))
				return true;
		}
		return false;
	}

	public synchronized Item getItemByTransactionId(String transactionId) {
		// null matches nothing, not even items stored without a transaction id.
		if (transactionId == null)
			return null;
		for (Item item : getAllAbos()) {
			if (transactionId.equals(item.getTransactionId()))
				return item;
		}
		return null;
	}

	/**
	 * @return the item of the product bought for the issue of the given day
	 */
	public synchronized Item getItem(String productId, Date docDate) {
		for (Item item : getAllAbos()) {
			if (!item.getProductId().equalsIgnoreCase(productId))
				continue;
			// With no date the first item of the product in getAllAbos order is returned;
			// otherwise the item's start must fall on the same calendar day, e.g. a DocItem, whose
			// start is its issue's release date.
			if (docDate == null || (item.getStartDate() != null && isSameDay(item.getStartDate(), docDate)))
				return item;
		}
		return null;
	}

	/**
	 * @return true if an abo of the product for the group already covers the period
	 */
	public synchronized boolean hasValidAboForPeriod(PdfGroup group, AboProduct product, Date start, Date end) {
		// Only real subscriptions count, not probe abos, and a rejected abo never counts. Both
		// ends are compared by day: an abo from day 1 to day 31 covers a period from day 5 to day
		// 31 but not one from day 5 to day 32.
		for (AboItem item : mAbos) {
			if (item.getGroupId() == group.getGroupId()
					&& item.getProductId().equalsIgnoreCase(product.getProductId())
					&& item.isValid()
					&& !DateUtils.normalizeToDayStart(item.getStartDate()).after(DateUtils.normalizeToDayStart(start))
					&& !DateUtils.normalizeToDayStart(item.getEndDate()).before(DateUtils.normalizeToDayStart(end)))
				return true;
		}
		return false;
	}

	/**
	 * A subscription bought on this device; not yet known to the payment server.
	 */
	public synchronized AboItem addAbo(PdfGroup group, AboProduct product, Date start, Date end, String transactionId,
			String googlePlayToken, String originalStoreProduct, String priceAmount, String priceCurrency) {
		AboItem item = new AboItem(group.getGroupId(), product.getProductId(), product.getSubscribtionPeriod(), start, end,
				transactionId, googlePlayToken, originalStoreProduct);
		item.mPriceAmount = priceAmount;
		item.mPriceCurrency = priceCurrency;
		// Unsynced, so getUnsyncedItems offers it to the payment server and the clear methods keep
		// it; saved at once so the purchase survives a restart before it is synced.
		item.mSynchronized = false;
		putAbo(item);
		save();
		return item;
	}

	/**
	 * A subscription the payment server or the store reported.
	 */
	public synchronized AboItem restoreAbo(PdfGroup group, AboProduct product, Date start, Date end, String transactionId,
			String googlePlayToken, String originalStoreProduct) {
		return restoreAbo(group, product.getProductId(), product.getSubscribtionPeriod(), start, end, transactionId,
				googlePlayToken, originalStoreProduct);
	}

	public synchronized AboItem restoreAbo(PdfGroup group, String productId, int subscriptionPeriod, Date start, Date end,
			String transactionId, String googlePlayToken, String originalStoreProduct) {
		AboItem item = new AboItem(group.getGroupId(), productId, subscriptionPeriod, start, end, transactionId,
				googlePlayToken, originalStoreProduct);
		// Marked synced and, unlike addAbo, not saved here, so the stored file changes only at the
		// next save call.
		item.mSynchronized = true;
		putAbo(item);
		return item;
	}

	private void putAbo(AboItem item) {
		// Probe abos go to mTmpAbos, so they count through hasTmpDocAccess and are left out of
		// hasValidAboForPeriod.
		Vector<AboItem> list = AboProduct.productIdIsProbeAbo(item.getProductId()) ? mTmpAbos : mAbos;
		for (int i = 0; i < list.size(); i++) {
			AboItem other = list.get(i);
			// An entry is replaced when group, product and start day match and the stored entry
			// has no transaction id or the same one; e.g. a restore with the transaction id of a
			// local purchase replaces it and turns it synced, while a different transaction id on
			// the same day is appended as a second entry. The new item replaces the old one
			// entirely, price fields included.
			if (other.getGroupId() == item.getGroupId() && other.getProductId().equalsIgnoreCase(item.getProductId())
					&& isSameDay(other.getStartDate(), item.getStartDate())
					&& (other.getTransactionId() == null || other.getTransactionId().equals(item.getTransactionId()))) {
				list.setElementAt(item, i);
				return;
			}
		}
		list.add(item);
	}

	/**
	 * A single issue bought on this device. An issue already confirmed by the payment server is returned as it is.
	 */
	public synchronized DocItem addSinglePurchase(PdfDocument doc, AboProduct product, String transactionId,
			String googlePlayToken, String originalStoreProduct, String priceAmount, String priceCurrency) {
		// An issue already confirmed and not rejected is returned unchanged and nothing is saved;
		// an unsynced or rejected entry is replaced by the new purchase.
		DocItem existing = findDocItem(doc.getId(), product.getProductId());
		if (existing != null && existing.isSynchronized() && existing.isValid())
			return existing;

		// DocItem sets the end to the release time plus one day, though its hasDocAccess matches
		// by issue id only.
		DocItem item = new DocItem(doc.getGroupId(), doc.getId(), product.getProductId(), doc.getReleaseDateFull(),
				transactionId, googlePlayToken, originalStoreProduct);
		item.mPriceAmount = priceAmount;
		item.mPriceCurrency = priceCurrency;
		item.mSynchronized = false;
		putDoc(item);
		save();
		return item;
	}

	public synchronized DocItem restoreSinglePurchase(PdfDocument doc, AboProduct product, String transactionId,
			String googlePlayToken, String originalStoreProduct) {
		return restoreSinglePurchase(doc, product.getProductId(), transactionId, googlePlayToken, originalStoreProduct);
	}

	public synchronized DocItem restoreSinglePurchase(PdfDocument doc, String productId, String transactionId,
			String googlePlayToken, String originalStoreProduct) {
		return restoreSinglePurchase(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull(), productId, transactionId,
				googlePlayToken, originalStoreProduct);
	}

	/**
	 * An issue bought earlier that is no longer in the pdf places.
	 */
	public synchronized DocItem restoreSinglePurchase(PdfGroup group, int issueId, Date releaseDate, String productId,
			String transactionId, String googlePlayToken, String originalStoreProduct) {
		return restoreSinglePurchase(group.getGroupId(), issueId, releaseDate, productId, transactionId, googlePlayToken,
				originalStoreProduct);
	}

	private DocItem restoreSinglePurchase(int groupId, int issueId, Date releaseDate, String productId,
			String transactionId, String googlePlayToken, String originalStoreProduct) {
		DocItem item = new DocItem(groupId, issueId, productId, releaseDate, transactionId, googlePlayToken,
				originalStoreProduct);
		item.mSynchronized = true;
		putDoc(item);
		return item;
	}

	private DocItem findDocItem(int issueId, String productId) {
		for (DocItem item : mSingleDocs) {
			if (item.getIssueId() == issueId && item.getProductId().equalsIgnoreCase(productId))
				return item;
		}
		for (DocItem item : mTmpSingleDocs) {
			if (item.getIssueId() == issueId && item.getProductId().equalsIgnoreCase(productId))
				return item;
		}
		return null;
	}

	private void putDoc(DocItem item) {
		// Free issues go to mTmpSingleDocs; within a list there is one entry per issue id and
		// product.
		Vector<DocItem> list = AboProduct.productIdIsFreeIssue(item.getProductId()) ? mTmpSingleDocs : mSingleDocs;
		for (int i = 0; i < list.size(); i++) {
			DocItem other = list.get(i);
			if (other.getIssueId() == item.getIssueId() && other.getProductId().equalsIgnoreCase(item.getProductId())) {
				list.setElementAt(item, i);
				return;
			}
		}
		list.add(item);
	}

	public synchronized void addUnsyncedBundlePurchase(PdfBundle bundle, String transactionId, String googlePlayToken,
			String originalStoreProduct, String price, String currency) {
		// The six strings are stored in this order, and load reads back exactly six per purchase,
		// so the array length must stay six.
		mUnsyncedBundlePurchases.add(new String[] { Integer.toString(bundle.getId()), transactionId, googlePlayToken,
				originalStoreProduct, price, currency });
		save();
	}

	/**
	 * Removes the abos the payment server confirmed; abos it does not know yet stay.
	 */
	public synchronized void clearAbos() {
		removeSynchronized(mAbos);
	}

	public synchronized void clearTmpAbos() {
		removeSynchronized(mTmpAbos);
	}

	public synchronized void clearSingleDocs() {
		removeSynchronized(mSingleDocs);
	}

	public synchronized void clearTmpSingleDocs() {
		removeSynchronized(mTmpSingleDocs);
	}

	private static void removeSynchronized(Vector<? extends Item> items) {
		// Walks backwards so removing an element does not shift the next one past the index.
		// Unsynced purchases stay to be sent to the payment server; none of the clear methods
		// save.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).isSynchronized())
				items.removeElementAt(i);
		}
	}

	///////////////////////////////  print abos

	public synchronized List<PrintAboItem> getPrintAbos() {
		// Returns the list held by the store itself, so changes made by the caller act on the
		// store directly.
		return mPrintAbos;
	}

	public synchronized void clearPrintAbos() {
		// Removes all print abos, synced or not, unlike the other clear methods; nothing is saved.
		mPrintAbos.clear();
	}

	public synchronized PrintAboItem getPrintAboByProduct(String productId) {
		return getPrintAboByProduct(productId, mPrintAbos);
	}

	/**
	 * @return the print abo of the same customer code and e-mail (and pdf place, if the product names one)
	 */
	public PrintAboItem getPrintAboByProduct(String productId, List<? extends Item> items) {
		// codes[0] must equal the code and codes[1] the e-mail; a third entry, when present, must
		// equal the group id as decimal text. No codes means no match.
		String[] codes = Platform.getPrintAboCodesFromProduct(productId);
		if (codes == null)
			return null;
		// Not synchronized: the caller's list is read as given, and items of other types are
		// skipped.
		for (Item item : items) {
			if (!(item instanceof PrintAboItem))
				continue;
			PrintAboItem printAbo = (PrintAboItem) item;
			if (printAbo.mCode.equals(codes[0]) && printAbo.mEmail.equals(codes[1])
					&& (codes.length < 3 || codes[2].equals(Integer.toString(printAbo.getGroupId()))))
				return printAbo;
		}
		return null;
	}

	/**
	 * A print subscription linked on the payment server. It gives access once {@link #checkPrintAbos} confirmed it.
	 */
	public synchronized PrintAboItem restorePrintAbo(PdfGroup group, String code, String email, Date linkDate) {
		PdfDocument latest = group.getLatestDoc();
		// Stores the id of the group's latest issue at link time, or 0 when the group has none.
		PrintAboItem item = new PrintAboItem(group.getGroupId(), latest == null ? 0 : latest.getId(), code, email, linkDate);
		item.mObjectIds = group.getProperties().getPrintAboIds();
		item.mCountry = group.getProperties().getPrintAboCountry();
		// Appended without a duplicate check; mValid starts false, so the item gives no access
		// until checkPrintAbos gets a positive answer.
		item.mSynchronized = true;
		mPrintAbos.add(item);
		return item;
	}

	/**
	 * Asks the print abo server whether the linked print subscriptions are still running,
	 * each at most every {@link C#PRINT_ABO_CHECK_INTERVAL_MS}. Runs the requests on the calling thread.
	 */
	public void checkPrintAbos(AppState state) {
		List<PrintAboItem> printAbos;
		synchronized (this) {
			// A copy is taken under the lock so the network requests below run without holding it;
			// other synchronized methods stay usable meanwhile, and the items are updated under
			// the lock again.
			printAbos = new ArrayList<>(mPrintAbos);
		}
		boolean changed = false;
		long now = now().getTime();
		for (PrintAboItem item : printAbos) {
			// Items checked within the interval are skipped; a new item has mLastCheck 0 and is
			// checked on the first call.
			if (now - item.mLastCheck < C.get.PRINT_ABO_CHECK_INTERVAL_MS)
				continue;

			PdfGroup group = null;
			if (state != null && state.getPdfPlaces() != null)
				group = state.getPdfPlaces().findGroupById(item.getGroupId());
			// Object ids and country are refreshed from the current pdf places when the group is
			// found; otherwise the stored values are used.
			if (group != null) {
				item.mObjectIds = group.getProperties().getPrintAboIds();
				item.mCountry = group.getProperties().getPrintAboCountry();
			}
			// Country CH selects the CH server, any other value, null included, the DE server.
			String address = "CH".equalsIgnoreCase(item.mCountry) ? C.get.PRINT_ABO_CH_URL : C.get.PRINT_ABO_DE_URL;
			if (address == null || address.length() == 0 || item.mObjectIds == null)
				continue;

			String appId = Settings.get().getAppId();
			Boolean valid = null;
			// The first positive answer makes the item valid; a negative answer sets false but the
			// remaining ids are still asked and a later positive one wins; ids without an answer
			// are ignored. With ids a and b, a answering false and b unreachable gives false.
			for (String objectId : item.mObjectIds) {
				Platform.PlatformResult<Platform.PrintAboResult> result = Platform.printAbo(item.mCode,
						appId == null ? "" : appId, objectId, group, address);
				if (!result.comStatus)
					continue;
				if (result.result.status) {
					valid = Boolean.TRUE;
					break;
				}
				valid = Boolean.FALSE;
			}
			// mLastCheck is left unchanged when no id answered, so the check interval does not
			// delay the retry.
			if (valid == null)
				continue; // no answer: try again next time

			synchronized (this) {
				// A negative answer ends access at once through mValid; mLastValidCheck moves only
				// on a positive answer, so the validity window counts from the last confirmation.
				item.mLastCheck = now;
				item.mValid = valid;
				if (valid)
					item.mLastValidCheck = now;
			}
			changed = true;
		}
		// Saved once for all items changed in this call.
		if (changed)
			save();
	}

	///////////////////////////////  pending purchases

	public synchronized List<PurchaseTag> getPendingPurchaseTags() {
		return new ArrayList<>(mPendingPurchaseTags);
	}

	public synchronized void removePending(PurchaseTag tag) {
		mPendingPurchaseTags.remove(tag);
	}

	/**
	 * Pending tags live in memory only and are cleared outright; load and save never touch them.
	 */
	public synchronized void cleaPendingPurchaseTags() {
		mPendingPurchaseTags.clear();
	}

	///////////////////////////////  dates

	public static class BuyDates {
		public final Date START_DATE;
		public final Date END_DATE;
		public final int DAYS;

		BuyDates(Date start, Date end, int days) {
			START_DATE = start;
			END_DATE = end;
			DAYS = days;
		}
	}

	/**
	 * Period of a purchase made now: it starts with the day of the issue it was bought on (or today,
	 * if the issue is not out yet) and lasts the days of the product (the probe abo days of the group for a probe abo).
	 */
	public static BuyDates calcDateAndDays(AboProduct product, Date now, PdfDocument doc) {
		// Start is now unless the issue was already released, then its release time; either is cut
		// to day start. E.g. an issue released two days ago at 6:00 gives a start at 0:00 of that
		// day.
		Date start = now;
		if (doc != null && doc.getReleaseDateFull() != null && now.after(doc.getReleaseDateFull()))
			start = doc.getReleaseDateFull();
		start = DateUtils.normalizeToDayStart(start);

		int days = product.getSubscribtionPeriod();
		// Probe abos take the group's probe days instead of the product period; any value below 1
		// becomes 1, so the period is never empty. A 30 day product gives an end 30 days after the
		// start.
		if (product.getType() == AboProduct.TYPE.PROBE_ABO && product.getGroup() != null)
			days = product.getGroup().getProperties().getProbeAboDays();
		if (days < 1)
			days = 1;

		return new BuyDates(start, DateUtils.addDay(start, days), days);
	}

	public static int calcDays(Date start, Date end) {
		if (start == null || end == null)
			return 0;
		// Rounds to whole days so a 23 or 25 hour day across a clock change still counts as one:
		// 23 hours gives 0.96, rounded to 1. Null dates give 0.
		return (int) Math.round((end.getTime() - start.getTime()) / (double) DAY_MILLIS);
	}

	private static boolean isSameDay(Date a, Date b) {
		// Two nulls count as the same day, a single null as different.
		if (a == null || b == null)
			return a == b;
		return DateUtils.normalizeToDayStart(a).equals(DateUtils.normalizeToDayStart(b));
	}

	private static Date now() {
		// Falls back to the device clock when no App instance exists.
		return App.get() == null ? new Date() : App.get().getTime();
	}

	private static int parentGroupIdOf(PdfDocument doc) {
		PdfGroup group = doc.getGroup();
		// Without a PdfGroup object the issue's own group id stands in for the parent.
		return group == null ? doc.getGroupId() : group.getParentGroupIdOrSelfId();
	}

	///////////////////////////////  storage

	@Override
	public synchronized boolean load() {
		// When the parent cannot load, the in-memory lists keep their content and false is
		// returned.
		if (!super.load())
			return false;

		// Stored lists are cleared before reading; the external filters and pending purchase tags
		// are not, as they are never stored.
		mAbos.clear();
		mTmpAbos.clear();
		mSingleDocs.clear();
		mTmpSingleDocs.clear();
		mPrintAbos.clear();
		mLocalDocAccess.clear();
		mUnsyncedBundlePurchases.clear();

		// Each set is read in its own try, so a broken local access or bundle set is skipped
		// without blocking the items.
		try {
			byte[] bin = getBin(LOCAL_DOC_ACCESS_SET_ID);
			if (bin != null) {
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(bin));
				int num = din.readInt();
				for (int n = 0; n < num; n++) {
					mLocalDocAccess.add(din.readInt());
				}
			}
		} catch (Throwable e) {
		}

		try {
			byte[] bin = getBin(UNSYNCED_BUNDLES_SET_ID);
			if (bin != null) {
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(bin));
				int num = din.readInt();
				for (int n = 0; n < num; n++) {
					String[] purchase = new String[6];
					for (int i = 0; i < purchase.length; i++) {
						purchase[i] = readString(din);
					}
					mUnsyncedBundlePurchases.add(purchase);
				}
			}
		} catch (Throwable e) {
		}

		byte[] bin = getBin(ITEMS_SET_ID);
		if (bin == null)
			return true; // nothing bought yet
		try {
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(bin));
			int count = din.readInt();
			// Items go through putAbo and putDoc, which route them to their list and merge
			// duplicates; print abos are appended as stored.
			for (int i = 0; i < count; i++) {
				int type = din.readInt();
				if (type == ITEM_TYPE_ABO) {
					AboItem item = new AboItem();
					item.read(din);
					putAbo(item);
				} else if (type == ITEM_TYPE_DOC) {
					DocItem item = new DocItem();
					item.read(din);
					putDoc(item);
				} else if (type == ITEM_TYPE_PRINT_ABO) {
					PrintAboItem item = new PrintAboItem();
					item.read(din);
					mPrintAbos.add(item);
				} else {
					// An unknown type tag ends reading with false; items read before it stay in
					// the lists.
					return false;
				}
			}
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	@Override
	public synchronized boolean save() {
		try {
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			DataOutputStream dot = new DataOutputStream(bot);
			// Each set is a count followed by its entries; the layout must match what load reads.
			dot.writeInt(mLocalDocAccess.size());
			for (int id : mLocalDocAccess) {
				dot.writeInt(id);
			}
			setBin(LOCAL_DOC_ACCESS_SET_ID, bot.toByteArray());

			bot = new ByteArrayOutputStream();
			dot = new DataOutputStream(bot);
			dot.writeInt(mUnsyncedBundlePurchases.size());
			for (String[] purchase : mUnsyncedBundlePurchases) {
				for (String s : purchase) {
					writeString(dot, s);
				}
			}
			setBin(UNSYNCED_BUNDLES_SET_ID, bot.toByteArray());

			List<Item> items = getAllAbos();
			bot = new ByteArrayOutputStream();
			dot = new DataOutputStream(bot);
			dot.writeInt(items.size());
			for (Item item : items) {
				// Anything that is neither AboItem nor DocItem is tagged as print abo.
				dot.writeInt(item instanceof AboItem ? ITEM_TYPE_ABO : item instanceof DocItem ? ITEM_TYPE_DOC : ITEM_TYPE_PRINT_ABO);
				item.write(dot);
			}
			setBin(ITEMS_SET_ID, bot.toByteArray());
		} catch (Throwable e) {
			// A failure while building any set, e.g. writeUTF on a string over 65535 encoded
			// bytes, returns false without calling the parent's save.
			return false;
		}
		return super.save();
	}

	static String readString(DataInput in) throws IOException {
		// A boolean flag precedes the text so null survives a round trip, which plain writeUTF
		// cannot store.
		return in.readBoolean() ? in.readUTF() : null;
	}

	static void writeString(DataOutput out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	///////////////////////////////  item classes

	public static abstract class Item {
		protected int mGroupId;
		protected String mProductId;
		protected Date mStartDate;
		protected Date mEndDate;
		protected String mTransactionId;
		protected String mGooglePlayToken;
		protected String mOriginalStoreProduct;
		protected String mPriceAmount;
		protected String mPriceCurrency;
		/** known to the payment server */
		protected boolean mSynchronized;
		/** the payment server did not verify the purchase */
		protected boolean mRejected;

		/**
		 * Used by load, which fills the fields through read.
		 */
		Item() {
		}

		Item(int groupId, String productId, Date start, Date end, String transactionId, String googlePlayToken,
				String originalStoreProduct) {
			mGroupId = groupId;
			mProductId = productId;
			mStartDate = start;
			mEndDate = end;
			mTransactionId = transactionId;
			mGooglePlayToken = googlePlayToken;
			mOriginalStoreProduct = originalStoreProduct;
		}

		public abstract boolean hasDocAccess(PdfDocument doc);

		public int getGroupId() {
			return mGroupId;
		}

		public String getProductId() {
			return mProductId;
		}

		public Date getStartDate() {
			return mStartDate;
		}

		public Date getEndDate() {
			return mEndDate;
		}

		public String getTransactionId() {
			return mTransactionId;
		}

		public String getGooglePlayToken() {
			return mGooglePlayToken;
		}

		public String getOriginalStoreProduct() {
			return mOriginalStoreProduct;
		}

		public String getPriceAmount() {
			return mPriceAmount;
		}

		public String getPriceCurrency() {
			return mPriceCurrency;
		}

		public boolean isSynchronized() {
			return mSynchronized;
		}

		public boolean isValid() {
			return !mRejected;
		}

		public void setUnsynced() {
			mSynchronized = false;
		}

		/**
		 * The payment server answered. With payment validation a purchase it did not verify gives no access.
		 */
		public void confirmSync(Platform.PaymentsBuyResult result) {
			mSynchronized = true;
			// Without payment validation the item is never rejected, even if it was before; with
			// it, an unverified result removes all access of the item through isValid.
			mRejected = C.usesPaymentValidation() && !result.verified();
		}

		boolean coversGroupOf(PdfDocument doc) {
			// Matches the issue's group or its parent, so an abo on a parent place covers its sub
			// places.
			return doc.getGroupId() == mGroupId || parentGroupIdOf(doc) == mGroupId;
		}

		/**
		 * The field order here is the storage format; write must mirror it and subclasses append
		 * their fields after it. -1 stands for a null date.
		 */
		void read(DataInput in) throws IOException {
			mGroupId = in.readInt();
			mProductId = in.readUTF();
			long start = in.readLong();
			mStartDate = start == -1 ? null : new Date(start);
			long end = in.readLong();
			mEndDate = end == -1 ? null : new Date(end);
			mTransactionId = readString(in);
			mGooglePlayToken = readString(in);
			mOriginalStoreProduct = readString(in);
			mPriceAmount = readString(in);
			mPriceCurrency = readString(in);
			mSynchronized = in.readBoolean();
			mRejected = in.readBoolean();
		}

		void write(DataOutput out) throws IOException {
			out.writeInt(mGroupId);
			out.writeUTF(mProductId);
			out.writeLong(mStartDate == null ? -1 : mStartDate.getTime());
			out.writeLong(mEndDate == null ? -1 : mEndDate.getTime());
			writeString(out, mTransactionId);
			writeString(out, mGooglePlayToken);
			writeString(out, mOriginalStoreProduct);
			writeString(out, mPriceAmount);
			writeString(out, mPriceCurrency);
			out.writeBoolean(mSynchronized);
			out.writeBoolean(mRejected);
		}
	}

	/**
	 * Subscription of a pdf place (and its sub places): every issue released from the start day until before the end.
	 */
	public static class AboItem extends Item {
		protected int mProdPeriod;

		AboItem() {
		}

		AboItem(int groupId, String productId, int prodPeriod, Date start, Date end, String transactionId,
				String googlePlayToken, String originalStoreProduct) {
			super(groupId, productId, start, end, transactionId, googlePlayToken, originalStoreProduct);
			mProdPeriod = prodPeriod;
		}

		public int getProdPeriod() {
			return mProdPeriod;
		}

		@Override
		public boolean hasDocAccess(PdfDocument doc) {
			// Rejected items and items without both dates give nothing. The start is cut to day
			// start and the end is exclusive: an abo started at 10:00 covers an issue released at
			// 6:00 that day, but not one released exactly at the end time.
			if (!isValid() || mStartDate == null || mEndDate == null || !coversGroupOf(doc))
				return false;
			Date release = doc.getReleaseDateFull();
			return release != null && !release.before(DateUtils.normalizeToDayStart(mStartDate)) && release.before(mEndDate);
		}

		@Override
		void read(DataInput in) throws IOException {
			super.read(in);
			mProdPeriod = in.readInt();
		}

		@Override
		void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeInt(mProdPeriod);
		}
	}

	/**
	 * One issue.
	 */
	public static class DocItem extends Item {
		protected int mIssueId;

		DocItem() {
		}

		DocItem(int groupId, int issueId, String productId, Date releaseDate, String transactionId,
				String googlePlayToken, String originalStoreProduct) {
			// The end is the release time plus 24 hours, e.g. a release at 0:00 gives 0:00 of the
			// next day.
			super(groupId, productId, releaseDate, releaseDate == null ? null : new Date(releaseDate.getTime() + DAY_MILLIS),
					transactionId, googlePlayToken, originalStoreProduct);
			mIssueId = issueId;
		}

		public int getIssueId() {
			return mIssueId;
		}

		@Override
		public boolean hasDocAccess(PdfDocument doc) {
			// Only the issue id counts; group and dates are not checked.
			return isValid() && doc.getId() == mIssueId;
		}

		@Override
		void read(DataInput in) throws IOException {
			super.read(in);
			mIssueId = in.readInt();
		}

		@Override
		void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeInt(mIssueId);
		}
	}

	/**
	 * Print subscription linked to the app (product "PrintAbo.&lt;code&gt;.&lt;email&gt;.&lt;pdfPlace&gt;").
	 * Gives access to the issues of its pdf place while the print abo server confirmed it within
	 * {@link C#PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS}.
	 */
	public static class PrintAboItem extends Item {
		protected int mIssueId;
		protected String mCode;
		protected String mEmail;
		protected String mCountry;
		protected String[] mObjectIds;
		protected long mLastCheck;
		protected long mLastValidCheck;
		protected boolean mValid;

		PrintAboItem() {
		}

		PrintAboItem(int groupId, int issueId, String code, String email, Date linkDate) {
			// Product and transaction id both derive from code, e-mail and group, the latter with
			// the restored prefix, so getItemByTransactionId can find the link; there is no end
			// date.
			super(groupId, Platform.genPrintAboProductId(code, email, groupId), linkDate, null,
					C.get.RESTORED_ABO_TRANSACTION_PREFFIX + Platform.genPrintAboProductId(code, email, groupId), null, null);
			mIssueId = issueId;
			mCode = code;
			mEmail = email;
		}

		public int getIssueId() {
			return mIssueId;
		}

		/**
		 * Unlike Item.confirmSync, only the sync flag is set; mRejected is left as it is.
		 */
		public void confirmSync() {
			mSynchronized = true;
		}

		public boolean isValidAt(Date date) {
			// Needs a positive last answer within the maximum interval; mLastValidCheck 0 means
			// never confirmed.
			return mValid && mLastValidCheck > 0
					&& date.getTime() - mLastValidCheck <= C.get.PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;
		}

		@Override
		public boolean hasDocAccess(PdfDocument doc) {
			// Uses the current app time, so access lapses once the last confirmation ages past the
			// maximum interval, even without a new check.
			return coversGroupOf(doc) && isValidAt(now());
		}

		@Override
		void read(DataInput in) throws IOException {
			super.read(in);
			mIssueId = in.readInt();
			mCode = in.readUTF();
			mEmail = in.readUTF();
			mCountry = readString(in);
			int num = in.readInt();
			// A stored count of -1 restores null and the loop does not run.
			mObjectIds = num < 0 ? null : new String[num];
			for (int i = 0; i < num; i++) {
				mObjectIds[i] = in.readUTF();
			}
			mLastCheck = in.readLong();
			mLastValidCheck = in.readLong();
			mValid = in.readBoolean();
		}

		@Override
		void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeInt(mIssueId);
			out.writeUTF(mCode);
			out.writeUTF(mEmail);
			writeString(out, mCountry);
			out.writeInt(mObjectIds == null ? -1 : mObjectIds.length);
			if (mObjectIds != null) {
				for (String id : mObjectIds) {
					out.writeUTF(id);
				}
			}
			out.writeLong(mLastCheck);
			out.writeLong(mLastValidCheck);
			out.writeBoolean(mValid);
		}
	}
}
