/*
 * Keeps per-country app data in an encrypted storage keyed by ints, and keeps the decoded model
 * objects in memory as well. Getters look in mCachedObjects first. Otherwise they decode the
 * stored JSON string or binary stream and memoize the result; if decoding fails in any way, they
 * delete the stored entry. put methods change memory only, and save() writes every memory entry
 * back, as JSON text for four types and as P4PCacheable binary for the rest, before the base save
 * runs. Each kind of data has a paired update timestamp, which load() parses and which defaults to
 * epoch zero. init() creates a static singleton, and isLoaded() replaces it when the country
 * changes.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.p4p.Settings;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class P4PCache extends CryptedStorage{
    
    public static final boolean DBG = false;
    public final static Throwable CACHED_OLD_STRUCTURE_EX = new IllegalArgumentException("cached data in older version");
    
    public final static String TAG = P4PCache.class.getSimpleName();
	
	/**
	 * Keys used both by mCachedObjects and by the storage: *_DATA keys hold content and *_UPDATE
	 * keys hold the matching timestamp string. The values must stay distinct, because save()
	 * writes binary entries back under their SparseArray key.
	 */
	public final static int PDF_PLACES_JSON_DATA = 2;
    
	public final static int CATEGORIES_JSON_DATA = 4;
	public final static int PDF_PLACES_JSON_UPDATE = 6;
	public final static int CATEGORIES_JSON_UPDATE = 8;
	public final static int BUNDLE_PRODUCTS_JSON_DATA = 5;
	public final static int BUNDLE_PRODUCTS_JSON_UPDATE = 9;
	
	public final static int PDF_CATEGORIES_JSON_DATA = 12;
	public final static int PDF_CATEGORIES_JSON_UPDATE = 13;
	
	public final static int AV_CATEGORIES_JSON_DATA = 10;
	public final static int AV_CATEGORIES_JSON_UPDATE = 11;
	
	public final static int ADVERTS_JSON_DATA = 3;
	public final static int ADVERTS_JSON_UPDATE = 7;
	
	public final static int MAIN_JSON_DATA = 14;
	
	public final static int BUNDLES_JSON_DATA = 15;
	public final static int BUNDLES_JSON_UPDATE = 16;
	
	/**
	 * Decoded objects keyed by the *_DATA constants, filled either by getters or by put methods;
	 * save() serializes exactly these entries.
	 */
	private SparseArray<P4PCacheable> mCachedObjects = new SparseArray<P4PCacheable>();
	
	// only one country at a time
	private String mFileNameBase;
    /**
     * Kept with mFileNameBase so that isLoaded() can open another country's storage with the same
     * password.
     */
    private byte[] mPass;
    private String mCountryCode;
	private boolean mIsLoaded = false;

    private Date mPdfPlacesUpdate;

    private Date mCategoriesUpdate;

    private Date mPdfCategoriesUpdate;

    private Date mAdvertsUpdate;

    private Date mBundleProductsUpdate;

    private Date mAvCategoriesUpdate;
    
    private Date mBundlesUpdate;
	
	/**
	 * Uses a separate storage name per country code.
	 */
	protected P4PCache(String fileNameBase, String countryCode, byte[] pass) {
		// The storage name is the MD5 of base plus country, so base "cache" with code "de" hashes
		// "cache.de", and each country gets its own storage.
		super(App.get().getApplicationContext(), Settings.calculateMD5(fileNameBase+"."+countryCode), pass);
		mFileNameBase = fileNameBase;
		mPass = pass;
		mCountryCode = countryCode;
	}
	
	private static P4PCache mSingleton = null;
	public static P4PCache get() {
		return mSingleton;
	}
	/**
	 * Must run before get(), which returns null until then; a second call replaces the instance
	 * and drops its memory cache.
	 */
	public static void init(String filenameBase, String countryId, byte[] pass) {
		mSingleton = new P4PCache(filenameBase, countryId, pass);		
	}
	
	
	/**
	 * Clears memory, then sets every update date to epoch zero (putX(null) fails to parse and
	 * unsets its key), and only then lets the base class clear the stored entries.
	 */
	public @Override void clear() {
		mCachedObjects.clear();
		putPdfPlacesUpdate(null);
		putCategoriesUpdate(null);
		putPdfCategoriesUpdate(null);
		putAdvertisementsUpdate(null);
		putBundleProductsUpdate(null);
		putAvCategoriesUpdate(null);
		putPdfBundlesUpdate(null);
		
		super.clear();
	}
	
	public Date getAdvertisementsUpdate() {
		return mAdvertsUpdate;
	}
	
	/**
	 * 
	 * @return null if no adverts
	 */
	public Advertisements getAdvertisments() {
		// Served from memory when already decoded; otherwise the stored JSON string is parsed, and
		// a non-null result is memoized.
		Advertisements cached = (Advertisements) mCachedObjects.get(ADVERTS_JSON_DATA);
		if(cached != null) return cached;
		
		try {
			String json = this.getString(ADVERTS_JSON_DATA);
			if(json == null) { 
				return null;
			}
			Advertisements adv = Advertisements.fromJSON(json);
			if(adv != null) {
				mCachedObjects.put(ADVERTS_JSON_DATA, adv);
			}
			return adv;
		} catch (Throwable e) {
			// Only the data is dropped here; the adverts update timestamp is kept, whereas
			// getAvCategories and getBundles also reset their date.
			this.unsetString(ADVERTS_JSON_DATA); // too old or wrong
		}
		return null;
	}
	public AvCategories getAvCategories() {
		AvCategories partial = (AvCategories) mCachedObjects.get(AV_CATEGORIES_JSON_DATA);
		if(partial != null) return partial;
		
		try {
			// A null stream means nothing is stored and yields null without touching memory. A
			// stream that fails to deserialize is deleted, and its update date goes back to epoch
			// zero.
			DataInputStream is = this.getBinAsStream(AV_CATEGORIES_JSON_DATA);
			if(is == null) { 
				partial = null;
			} else {
				partial = new AvCategories();
				((P4PCacheable) partial).p4pCacheDeserialize(is);
				mCachedObjects.put(AV_CATEGORIES_JSON_DATA, partial);
			}
			return partial;
		} catch (Throwable e) {
			this.unsetBin(AV_CATEGORIES_JSON_DATA); // too old or wrong
			this.putAvCategoriesUpdate(null);
		}
		return null;
	}
	public Date getAvCategoriesUpdateDate() {
		return mAvCategoriesUpdate;
	}
    /**
     * Never reads from memory. Each call re-parses the stored string against invalidatePlaces and
     * overwrites the memory entry, so a model passed to put() but not yet saved is replaced by the
     * stored one. When nothing is stored, it returns null and leaves memory as it is.
     */
    public BundleProductsModel getBundleProducts(PdfPlaces invalidatePlaces) {
		try {
			String json = this.getString(BUNDLE_PRODUCTS_JSON_DATA);
			if(json == null) {
				return null;
			}
			BundleProductsModel bpm = BundleProductsModel.fromJSON(json, invalidatePlaces);
			if(bpm != null) {
				mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, bpm);
			}
			return bpm;
		} catch (Throwable e) {
			this.unsetString(BUNDLE_PRODUCTS_JSON_DATA); // too old or wrong
		}
		return null;
	}
	public Date getBundleProductsUpdate() {
		return mBundleProductsUpdate;
	}
    public PdfBundles getBundles() {
		PdfBundles cached = (PdfBundles) mCachedObjects.get(BUNDLES_JSON_DATA);
		if(cached != null) return cached;
		
		try {
			String json = this.getString(BUNDLES_JSON_DATA);
			if(json == null) {
				return null;
			}
			PdfBundles bundles = PdfBundles.fromJSON(json);
			if(bundles != null) {
				mCachedObjects.put(BUNDLES_JSON_DATA, bundles);
			}
			return bundles;
		} catch (Throwable e) {
			this.unsetString(BUNDLES_JSON_DATA); // too old or wrong
			this.putPdfBundlesUpdate(null);
		}
		return null;
	}
	public Categories getCategories() {
		Categories partial = (Categories) mCachedObjects.get(CATEGORIES_JSON_DATA);
		if(partial != null) return partial;
		
		try {
			// Same flow as getAvCategories: memory, then binary stream, then delete and reset the
			// date on failure.
			DataInputStream is = this.getBinAsStream(CATEGORIES_JSON_DATA);
			if(is == null) { 
				partial = null;
			} else {
				partial = new Categories();
				((P4PCacheable) partial).p4pCacheDeserialize(is);
				mCachedObjects.put(CATEGORIES_JSON_DATA, partial);
			}
			return partial;
		} catch (Throwable e) {
			this.unsetBin(CATEGORIES_JSON_DATA); // too old or wrong
			this.putCategoriesUpdate(null);
		}
		return null;
	}
	public Date getCategoriesUpdateDate() {
		return mCategoriesUpdate;
	}
	public MainJSON getMainJson() {
		MainJSON lj = (MainJSON) mCachedObjects.get(MAIN_JSON_DATA);
		if(lj != null) {
			return lj;
		}
		try {
			String str = this.getString(MAIN_JSON_DATA);
			if(str == null) {
				return null;
			}
			// parse() may return null, in which case nothing is memoized and null is returned.
			lj = MainJSON.parse(str);
			if(lj != null) {
				mCachedObjects.put(MAIN_JSON_DATA, lj);
			}
			return lj;
		} catch (Throwable e) {
			this.unsetString(MAIN_JSON_DATA); // too old or wrong
		}
		return null;
	}
	public Date getPdfBundlesUpdate() {
		return mBundlesUpdate;
	}
	public PdfCategories getPdfCategories() {
		PdfCategories partial = (PdfCategories) mCachedObjects.get(PDF_CATEGORIES_JSON_DATA);
		if(partial != null) return partial;
		
		try {
			// Same memory-then-binary flow; a failed read also resets the PDF categories update
			// date.
			DataInputStream is = this.getBinAsStream(PDF_CATEGORIES_JSON_DATA);
			if(is == null) { 
				partial = null;
			} else {
				partial = new PdfCategories();
				((P4PCacheable) partial).p4pCacheDeserialize(is);
				mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, partial);
			}
			return partial;
		} catch (Throwable e) {
			this.unsetBin(PDF_CATEGORIES_JSON_DATA); // too old or wrong
			this.putPdfCategoriesUpdate(null);
		}
		return null;
	}
	public Date getPdfCategoriesUpdateDate() {
		return mPdfCategoriesUpdate;
	}
	public PdfPlaces getPdfPlaces() {
		PdfPlaces partial = (PdfPlaces) mCachedObjects.get(PDF_PLACES_JSON_DATA);
		if(partial != null) return partial;

		try {
			// Same memory-then-binary flow; put(PdfPlaces) can pre-fill the memory entry, so the
			// stream is read only when nothing was put.
			DataInputStream is = this.getBinAsStream(PDF_PLACES_JSON_DATA);
			if(is == null) { 
				partial = null;
			} else {
				partial = new PdfPlaces();
				((P4PCacheable) partial).p4pCacheDeserialize(is);
				mCachedObjects.put(PDF_PLACES_JSON_DATA, partial);
			}
			return partial;
		} catch (Throwable e) {
			this.unsetBin(PDF_PLACES_JSON_DATA); // too old or wrong
			this.putPdfPlacesUpdate(null);
		}
		return null;
	}
	public Date getPdfPlacesUpdateDate() {
        return mPdfPlacesUpdate;
    }
	
	/**
	 * Not only checks the loaded state, but also switches the singleton to a new storage
	 * when currentCountryId differs from the current country code.
	 */
	public boolean isLoaded(String currentCountryId) {
		// A different non-null country replaces the singleton with a fresh, unloaded cache and
		// returns false. This instance stays unchanged, so callers must call get() again; a null
		// id just reports the current state.
		if( (currentCountryId != null) && !currentCountryId.equals(mCountryCode) ) {
			mSingleton = new P4PCache(mFileNameBase, currentCountryId, mPass);
			return false;
		}
		
		return mIsLoaded;
	}
	@Override
	public synchronized boolean load() {
		
		// When the current storage cannot load, data is taken from the older storage format for
		// the same country, and superl then reflects that migration.
		boolean superl = super.load();
		
		if(!superl) {
			// check if old p4p storage version is available
			DataMigration20160914 dm = DataMigration20160914.get();
			CryptedStorage oldStorage = dm.loadOldP4PCacheCryptedStorage(mCountryCode);
			superl = this.loadFrom(oldStorage);
		}
		
		// Each timestamp is parsed on its own; a missing key or bad format sets epoch zero, which
		// compares older than any later date.
		try {
			mPdfPlacesUpdate = mSdfTimestamp.parse(getString(PDF_PLACES_JSON_UPDATE));
		} catch (Throwable t) {
			mPdfPlacesUpdate = new Date(0);
		}
		try {
			mCategoriesUpdate = mSdfTimestamp.parse(getString(CATEGORIES_JSON_UPDATE));
		} catch (Throwable t) {
			mCategoriesUpdate = new Date(0);
		}
		try {
			mPdfCategoriesUpdate = mSdfTimestamp.parse(getString(PDF_CATEGORIES_JSON_UPDATE));
		} catch (Throwable t) {
			mPdfCategoriesUpdate = new Date(0);
		}
		try {
			mAvCategoriesUpdate = mSdfTimestamp.parse(getString(AV_CATEGORIES_JSON_UPDATE));
		} catch (Throwable t) {
			mAvCategoriesUpdate = new Date(0);
		}
		try {
			mAdvertsUpdate = mSdfTimestamp.parse(getString(ADVERTS_JSON_UPDATE));
		} catch (Throwable t) {
			mAdvertsUpdate = new Date(0);
		}
		try {
			mBundleProductsUpdate = mSdfTimestamp.parse(getString(BUNDLE_PRODUCTS_JSON_UPDATE));
		} catch (Throwable t) {
			mBundleProductsUpdate = new Date(0);
		}
		try {
			mBundlesUpdate = mSdfTimestamp.parse(getString(BUNDLES_JSON_UPDATE));
		} catch (Throwable t) {
			mBundlesUpdate = new Date(0);
		}
		
		// Set even when both loads failed, so isLoaded() then returns true with empty data.
		mIsLoaded = true;
		
		return superl;
	}
	public void put(PdfPlaces p) {
		mCachedObjects.put(PDF_PLACES_JSON_DATA, p);
	}
	/**
	 * Stores the raw string only when it parses with mSdfTimestamp. Null or malformed input resets
	 * the date to epoch zero and removes the stored string; clear() relies on this. The other
	 * putXUpdate methods follow the same rule.
	 */
	public void putAdvertisementsUpdate(String dbUpdate) {
		try {
			mAdvertsUpdate = mSdfTimestamp.parse(dbUpdate);
			setString(ADVERTS_JSON_UPDATE, dbUpdate);
		} catch (Exception e) {
			mAdvertsUpdate = new Date(0);
			unsetString(ADVERTS_JSON_UPDATE);
		}
	}
	public void putAvCategoriesUpdate(String dbUpdate) {
		try {
			mAvCategoriesUpdate = mSdfTimestamp.parse(dbUpdate);
			setString(AV_CATEGORIES_JSON_UPDATE, dbUpdate);
		} catch (Exception e) {
			mAvCategoriesUpdate = new Date(0);
			unsetString(AV_CATEGORIES_JSON_UPDATE);
		}
	}
	public void putBundleProductsUpdate(String bp) {
		try {
			mBundleProductsUpdate = mSdfTimestamp.parse(bp);
			setString(BUNDLE_PRODUCTS_JSON_UPDATE, bp);
		} catch (Exception e) {
			mBundleProductsUpdate = new Date(0);
			unsetString(BUNDLE_PRODUCTS_JSON_UPDATE);
		}
	}
	public void putCategoriesUpdate(String dbUpdate) {
		try {
			mCategoriesUpdate = mSdfTimestamp.parse(dbUpdate);
			setString(CATEGORIES_JSON_UPDATE, dbUpdate);
		} catch (Exception e) {
			mCategoriesUpdate = new Date(0);
			unsetString(CATEGORIES_JSON_UPDATE);
		}
	}
	public void putPdfBundlesUpdate(String update) {
		try {
			mBundlesUpdate = mSdfTimestamp.parse(update);
			setString(BUNDLES_JSON_UPDATE, update);
		} catch (Exception e) {
			mBundlesUpdate = new Date(0);
			unsetString(BUNDLES_JSON_UPDATE);
		}
	}
	public void putPdfCategoriesUpdate(String dbUpdate) {
		try {
			mPdfCategoriesUpdate = mSdfTimestamp.parse(dbUpdate);
			setString(PDF_CATEGORIES_JSON_UPDATE, dbUpdate);
		} catch (Exception e) {
			mPdfCategoriesUpdate = new Date(0);
			unsetString(PDF_CATEGORIES_JSON_UPDATE);
		}
	}
	public void putPdfPlacesUpdate(String dbUpdate) {
    	try {
			mPdfPlacesUpdate = mSdfTimestamp.parse(dbUpdate);
			setString(PDF_PLACES_JSON_UPDATE, dbUpdate);
		} catch (Exception e) {
	    	mPdfPlacesUpdate = new Date(0);
	    	unsetString(PDF_PLACES_JSON_UPDATE);
	    }
    }
	
	
	
	@Override
	public synchronized boolean save() {
		try {
			// The four text types are stored under fixed keys as their unparsed JSON; every other
			// entry goes through p4pCacheSerialize under its own SparseArray key.
			for(int i = 0; i<mCachedObjects.size(); i++) {
				P4PCacheable o = mCachedObjects.valueAt(i);
				if(o instanceof Advertisements) {
					setString(ADVERTS_JSON_DATA, ((Advertisements) o).a());
				} else if(o instanceof BundleProductsModel) {
					setString(BUNDLE_PRODUCTS_JSON_DATA, ((BundleProductsModel) o).a());
				} else if(o instanceof MainJSON) {
					setString(MAIN_JSON_DATA, ((MainJSON) o).getUnparsedData());
				} else if(o instanceof PdfBundles) {
					setString(BUNDLES_JSON_DATA, ((PdfBundles) o).getUnparsedJsonData());
				} else {
					
					// binary
					int key = mCachedObjects.keyAt(i);
					ByteArrayOutputStream bs = new ByteArrayOutputStream();
					o.p4pCacheSerialize(new DataOutputStream(bs));
					setBin(key, bs.toByteArray());
				}
			}
			
			// Any exception ends the loop and returns false; entries written before the failure
			// are not rolled back here.
			return super.save();
			
		} catch (Throwable e) {
			return false;
		}
	}

	public void put(MainJSON mj)	{
		// A MainJSON that reports it cannot be cached is not stored, so getMainJson() keeps
		// returning the earlier entry.
		if(mj.canBeSavedToCache()) {
			mCachedObjects.put(MAIN_JSON_DATA, mj);
		}
	}
	
	public void put(Categories c) {
		mCachedObjects.put(CATEGORIES_JSON_DATA, c);
	}
	public void put(PdfCategories pc) {
		mCachedObjects.put(PDF_CATEGORIES_JSON_DATA, pc);
	}
	public void put(AvCategories ac) {
		mCachedObjects.put(AV_CATEGORIES_JSON_DATA, ac);
	}
	public void put(Advertisements adverts) {
		mCachedObjects.put(ADVERTS_JSON_DATA, adverts);
	}
	public void put(BundleProductsModel bundleProducts) {
		mCachedObjects.put(BUNDLE_PRODUCTS_JSON_DATA, bundleProducts);
	}
	public void put(PdfBundles bundles) {
		mCachedObjects.put(BUNDLES_JSON_DATA, bundles);
	}
	
	
	/**
	 * Format of every *_UPDATE string: four-digit year, month, day, then 24-hour time to the
	 * second.
	 */
	SimpleDateFormat mSdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	

	
	/**
	 * Binary contract: p4pCacheDeserialize must read fields in exactly the order p4pCacheSerialize
	 * writes them, and any Throwable it throws makes the getter drop the stored entry.
	 */
	public interface P4PCacheable {
		public abstract void p4pCacheSerialize(DataOutput out) throws IOException;
		public abstract void p4pCacheDeserialize(DataInput in) throws Throwable;
	}
	
}
