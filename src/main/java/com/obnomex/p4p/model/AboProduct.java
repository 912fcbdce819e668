/*
 * Models one purchasable subscription or single-issue product for a PdfGroup or PdfDocument and
 * works out its TYPE, description text and consumable flag from the subscription period and the
 * product id prefix. Instances come from the two JSON factories, the single-purchase factory or
 * the public constructor, and the JSON-from-group path and that constructor share the same period
 * switch. Static helpers classify product ids, build and parse date-suffixed entitled
 * single-purchase SKUs, and sort products by period. Instances also write themselves to, and read
 * themselves back from, the P4PCache as a fixed-order binary record.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.C;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AboProduct implements P4PCache.P4PCacheable
{	
	/**
	 * Written first by p4pCacheSerialize, while p4pCacheDeserialize compares against the literal
	 * 1, so both must change together whenever the record layout changes.
	 */
	private static final int P4P_CACHE_VERSION = 1;

	/**
	 * Gives the date suffix of entitled single-purchase SKUs, built by getEntitledProductId and
	 * parsed by getReleaseDateForEntitledProduct.
	 */
	public static final SimpleDateFormat SINGLE_PURCHASE_SKU_DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Turns each y, M and d letter of the shared date pattern into a digit class, so a pattern
	 * such as dd-MM-yyyy becomes a regex that accepts any digits in those places, with the
	 * separators kept literally; String.matches needs the whole product id to fit it.
	 */
	private static final String SINGLE_PURCHASE_DATE_PATTERN = C.SINGLE_PURCHASE_DATE_FORMAT_PATTERN.replace("y","[0-9]").replace("M","[0-9]").replace("d","[0-9]");

	/**
	 * When true, getDescription rebuilds the text on every call from the current description texts
	 * and probe-abo days instead of returning the stored value.
	 */
	public static boolean ALWAYS_REFRESH_DESCRIPTION = false;

	public enum TYPE
	{
		PROBE_ABO,
		SINGLE_PURCHASE,
		COUPON_PURCHASE,
		ABO_30,
		ABO_60,
		ABO_90,
		ABO_180,
		ABO_365,
		ABO_XDAYS,
		INVALID
	};
	
	/**
	 * The product id is the group's single-purchase id with an underscore and the document's
	 * release date in dd-MM-yyyy appended, as getEntitledProductId builds it, and the price stays
	 * NO_PRICE until setPrice is called.
	 */
	public static AboProduct createSinglePurchaseEntitledProduct(PdfDocument aboProductOwner)
	{
		AboProduct product = new AboProduct();
		product.mAvailable = 1;
		product.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
		product.mOwner = aboProductOwner.getGroup();
		product.mOwnerDocument = aboProductOwner;
		product.mPrice = NO_PRICE;
		product.mProductId = aboProductOwner.getGroup().getSinglePurchaseProduct().getEntitledProductId(aboProductOwner.getReleaseDateFull());
		product.mSubscribtionPeriod = 1;
		product.mType = TYPE.SINGLE_PURCHASE;
		product.mIsConsumable = false;
		return product;
	}
	
	/**
	 * getInt and getString throw JSONException when available, subscriptionPeriod or productId is
	 * missing, while sapId falls back to an empty string.
	 */
	public static AboProduct fromJSON(JSONObject productJSON, PdfGroup owner) throws JSONException
	{		
		AboProduct product = new AboProduct();
		product.mOwner = owner;
		product.mAvailable = productJSON.getInt("available");
		product.mSubscribtionPeriod = productJSON.getInt("subscriptionPeriod");
		product.mProductId = productJSON.getString("productId");
		product.mSapId = productJSON.optString("sapId","");
		
		// Periods 1, 30, 60, 90, 180 and 365 map to fixed types, and a period of 1 is
		// non-consumable only when the whole id matches the date pattern.
		switch (product.mSubscribtionPeriod)
		{
			case 1:
				product.mType = TYPE.SINGLE_PURCHASE;
				product.mIsConsumable = !product.mProductId.matches(SINGLE_PURCHASE_DATE_PATTERN);
				product.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
				break;
			case 30:
				product.mType = TYPE.ABO_30;
				product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH,1);
				product.mIsConsumable = true;
				break;
			case 60:
				product.mType = TYPE.ABO_60;
				product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,2);
				product.mIsConsumable = true;
				break;
			case 90:
				product.mType = TYPE.ABO_90;
				product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,3);
				product.mIsConsumable = true;
				break;
			case 180:
				product.mType = TYPE.ABO_180;
				product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,6);
				product.mIsConsumable = true;
				break;
			case 365:
				product.mType = TYPE.ABO_365;
				product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR,1);
				product.mIsConsumable = true;
				break;
			default:
				// Probe-abo ids are checked before the period, so their length of offer comes from
				// the owner group's properties and not from the JSON period.
				if(productIdIsProbeAbo(product.mProductId))
				{
					// probeabo abweichende logic
					int probeToShow = product.mOwner.getProperties().getProbeAboDays();
					
					// One day uses the singular text, more days the plural one, and zero or
					// negative days leave the product INVALID with no description.
					if(probeToShow == 1)
					{
						product.mType = TYPE.PROBE_ABO; 
						product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY,1);
					}
					else if(probeToShow > 0)
					{
						product.mType = TYPE.PROBE_ABO;
						product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS,probeToShow);			
					}
					else
					{
						product.mType = TYPE.INVALID;
					}
					product.mIsConsumable = true;
				}
				else if(productIdIsFreeIssue(product.mProductId))
				{
					// Free-issue ids count as single purchases of any period but have no
					// description text.
					product.mType = TYPE.SINGLE_PURCHASE;
					product.mIsConsumable = false;
					product.mDescription = null;	
				}
				else  if ( product.mSubscribtionPeriod > 0)
				{					
					// Any other positive period, for example 14, gets the generic days text
					// formatted with that number.
					product.mType = TYPE.ABO_XDAYS;
					product.mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS,product.mSubscribtionPeriod);					
				}
				else
				{
					product.mType = TYPE.INVALID;
					product.mDescription = null;	
				}
				product.mIsConsumable = true;
				break;
		}
		return product;
	} 
	
	/**
	 * Documents always get a non-consumable SINGLE_PURCHASE product with period 1, owned by the
	 * parent group when there is one, and any period in the JSON is not read.
	 */
	public static AboProduct fromJSON(JSONObject productJSON, PdfDocument ownerDocument) throws JSONException
	{
		AboProduct product = new AboProduct();
		product.mOwner = ownerDocument.getGroup().getParentGroupOrSelf();
		product.mOwnerDocument = ownerDocument;
		product.mAvailable = productJSON.getInt("available");
		product.mSubscribtionPeriod = 1;
		product.mType = TYPE.SINGLE_PURCHASE;
		product.mIsConsumable = false;
		product.mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
		product.mProductId = productJSON.getString("productId");
		product.mSapId = productJSON.optString("sapId","");
		return product;
	}
	
	/**
	 * Takes the text after the last underscore, so an id like name_dd-MM-yyyy gives that date, and
	 * an id with no underscore is parsed whole; any exception, including a null id, gives null.
	 */
	public static Date getReleaseDateForEntitledProduct(String productId)
	{
		try
		{
			int separatorIndex = productId.lastIndexOf('_');			
			String date = productId.substring(separatorIndex+1);
			return SINGLE_PURCHASE_SKU_DATE_FORMAT.parse(date);			
		}
		catch(Throwable t)
		{
			return null;
		}
	}
	
	public static List<String> getSkus(AboProduct aboProduct)
	{
		Vector<String> skus = new Vector<String>();
		skus.add(aboProduct.getProductId());
		return skus;
	}
	
	/**
	 * Keeps the order of the input list, one product id per product.
	 */
	public static List<String> getSkus(List<AboProduct> aboProducts)
	{
		Vector<String> skus = new Vector<String>();
		for(int i=0;i<aboProducts.size();i++)
		{
			AboProduct aboP = aboProducts.get(i);
			skus.add(aboP.getProductId());
		}
		return skus;
	}
	
	public static boolean productIdIsCoupon(String productId)
	{
		// The character class joins A-Z, a-z and 0-9, so any id of exactly eight letters or
		// digits, such as AB12cd34, counts as a coupon even without the prefix.
		return productId.startsWith(C.get.COUPON_PRODUCT_PREFFIX) || productId.matches("([[A-Z][a-z][0-9]]){8}");
	}
	
	public static boolean productIdIsFreeIssue(String productId)
	{
		// Null counts as not free-issue, unlike the other id checks, which call startsWith
		// directly.
		if(productId == null) return false;
		return productId.startsWith(C.get.FREE_ISSUE_PRODUCT_PREFFIX);
	}
	
	public static boolean productIdIsPrintAbo(String productId)
	{
		return productId.startsWith("PrintAbo.");
	}
	
	public static boolean productIdIsProbeAbo(String productId)
	{
		return productId.startsWith("probeAbo.");
	}
	
	protected boolean mIsConsumable = false;
	
	protected String mProductId;
	/**
	 * The period in days drives the TYPE and description choice, and 1 marks a single purchase.
	 */
	protected int mSubscribtionPeriod;
	protected TYPE mType;
	/**
	 * A count that isAvailable tests for being greater than zero.
	 */
	protected int mAvailable;
	protected String mDescription;
	protected String mSapId = "";
	protected PdfDocument mOwnerDocument;
	protected PdfGroup mOwner;
	
	/**
	 * empty constructor for the factory methods
	 */
	private AboProduct()
	{
		
	}
	
	/**
	 * Sets only the owners, leaving id, type and description unset for the caller to fill in.
	 */
	AboProduct(PdfGroup owner, PdfDocument ownerDocument)
	{
		mOwner = owner;
		mOwnerDocument = ownerDocument;
	}
	
	/**
	 * Runs the same period and prefix classification as fromJSON for a group, but marks the
	 * product available with a count of 1 and keeps sapId empty.
	 */
	public AboProduct(PdfGroup owner, String productId, int subscriptionPeriod)
	{
		mOwner = owner;
		mProductId = productId;
		mAvailable = 1;
		mSubscribtionPeriod = subscriptionPeriod;
		switch(subscriptionPeriod)
		{
			case 1:
				mType = TYPE.SINGLE_PURCHASE;
				mIsConsumable = !productId.matches(SINGLE_PURCHASE_DATE_PATTERN);
				mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
				break;
			case 30:
				mType = TYPE.ABO_30;
				mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH,1);
				mIsConsumable = true;
				break;
			case 60:
				mType = TYPE.ABO_60;
				mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,2);
				mIsConsumable = true;
				break;
			case 90:
				mType = TYPE.ABO_90;
				mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,3);
				mIsConsumable = true;
				break;
			case 180:
				mType = TYPE.ABO_180;
				mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,6);
				mIsConsumable = true;
				break;
			case 365:
				mType = TYPE.ABO_365;
				mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR,1);
				mIsConsumable = true;
				break;
			default:
				if(productIdIsProbeAbo(productId))
				{
					// probeabo abweichende logic
					int probeToShow = mOwner.getProperties().getProbeAboDays();
					
					if(probeToShow == 1)
					{
						mType = TYPE.PROBE_ABO; 
						mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY, 1);
					}
					else if(probeToShow > 0)
					{
						mType = TYPE.PROBE_ABO;
						mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS, probeToShow);			
					}
					else
					{
						mType = TYPE.INVALID;
					}
					mIsConsumable = true;
				}
				else if(productIdIsFreeIssue(productId))
				{
					mType = TYPE.SINGLE_PURCHASE;
					mIsConsumable = false;
					mDescription = null;	
				}
				else  if ( mSubscribtionPeriod > 0)
				{					
					mType = TYPE.ABO_XDAYS;
					mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS,mSubscribtionPeriod);					
				}
				else
				{
					mType = TYPE.INVALID;
					mDescription = null;	
				}
				mIsConsumable = true;
				break;
		}		
	}
	
	public int getAvailable()
	{
		return mAvailable;
	}
	
	public String getDescription()
	{
		// The refresh follows the period switch again, but for a probe abo with zero or negative
		// days the previous description is kept and not cleared.
		if(ALWAYS_REFRESH_DESCRIPTION)
		{
			switch(mSubscribtionPeriod)
			{
				case 1:
					mDescription = C.ABO_PRODUCT_DESC_TEXTS.SINGLE_PURCHASE;
					break;
				case 30:
					mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTH,1);
					break;
				case 60:
					mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,2);
					break;
				case 90:
					mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,3);
					break;
				case 180:
					mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_MONTHS,6);
					break;
				case 365:
					mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_YEAR,1);
					break;
				default:
					if(productIdIsProbeAbo(mProductId))
					{				
						// probeabo abweichende logic
						int probeToShow = mOwner.getProperties().getProbeAboDays();
						
						if(probeToShow == 1)
						{
							mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAY,1);
						}
						else if(probeToShow > 0)
						{
							mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.PROBE_ABO_DAYS,probeToShow);			
						}
					}
					else
					{					
						if ( mSubscribtionPeriod > 0)
							mDescription = String.format(C.ABO_PRODUCT_DESC_TEXTS.ABO_XDAYS,mSubscribtionPeriod);
						else
							mDescription = null;
					}
					break;
			}			
		}
		return mDescription;
	}
	
	public PdfDocument getDocument()
	{
		return mOwnerDocument;
	}
	
	/**
	 * Only SINGLE_PURCHASE products have entitled ids; for an id single and a release date it
	 * returns single_ followed by the date in dd-MM-yyyy, and every other type returns null.
	 */
	public String getEntitledProductId(Date releaseDate)
	{
		if(mType == TYPE.SINGLE_PURCHASE)
		{
			return mProductId + "_" + SINGLE_PURCHASE_SKU_DATE_FORMAT.format(releaseDate);
		}
		else
		{
			return null;
		}
	}
	
	public PdfGroup getGroup()
	{
		return mOwner;
	}
	
	public String getPrice()
	{
		return mPrice;
	}
	
	public String getProductId()
	{
		return mProductId;
	}
	
	public String getSapId()
	{
		return mSapId;
	}
	
	public int getSubscribtionPeriod()
	{
		return mSubscribtionPeriod;
	}
	
	/**
	 * Sorts the given list in place in ascending period order, so periods 365, 1, 30 come out as
	 * 1, 30, 365, and returns that same list.
	 */
	public static List<AboProduct> sortBySubscriptionPeriod(List<AboProduct> toSort)
	{
		Collections.sort(toSort, new Comparator(){
			
			public int compareSubscriptionPeriod(AboProduct earlier, AboProduct later)
			{
				return earlier.getSubscribtionPeriod() - later.getSubscribtionPeriod();
			}

			@Override
			public int compare(Object o, Object o1)
			{
				return compareSubscriptionPeriod((AboProduct) o, (AboProduct) o1);
			}
		});
		
		return toSort;	
	}

	public TYPE getType()
	{
		return mType;
	}
	
	public boolean isAvailable()
	{
		return mAvailable > 0;
	}

	public boolean isConsumable()
	{
		return mIsConsumable;
	}

	public boolean isFreeIssueProduct()
	{
		return productIdIsFreeIssue(mProductId);
	}
	
	/**
	 * Reads the fields in exactly the order p4pCacheSerialize writes them, and throws
	 * CACHED_OLD_STRUCTURE_EX for any other version so the caller can discard the cached entry.
	 */
	@Override
	public void p4pCacheDeserialize(DataInput input) throws Throwable 
	{
		int version = input.readInt();
		if(version != 1) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		// Type is stored by ordinal, so reordering or inserting TYPE constants changes how old
		// records decode unless the cache version changes.
		mType = TYPE.values()[input.readInt()];
		mSubscribtionPeriod = input.readInt();
		mAvailable = input.readInt();
		mIsConsumable = input.readBoolean();
		mProductId = input.readUTF();
		mSapId = input.readUTF();
		mDescription = input.readUTF();
		// Turns the marker written for a missing description back into null.
		if(mDescription.equals("nUlL")) mDescription = null;
		mPrice = input.readUTF();
	}

	/**
	 * writeUTF does not accept null, so product id, sapId and price must be set here, and only the
	 * description has a null marker.
	 */
	@Override
	public void p4pCacheSerialize(DataOutput output) throws IOException 
	{
		output.writeInt(P4P_CACHE_VERSION);
		output.writeInt(mType.ordinal());
		output.writeInt(mSubscribtionPeriod);
		output.writeInt(mAvailable);
		output.writeBoolean(mIsConsumable);
		output.writeUTF(mProductId);
		output.writeUTF(mSapId);
		output.writeUTF(mDescription == null ? "nUlL" : mDescription);
		output.writeUTF(mPrice);
	}
	
	/**
	 * Holds the seven description format strings, copied to Strings once; all but the
	 * single-purchase text are used with String.format and one integer, which is the day, month or
	 * year count.
	 */
	public static class AboDescriptionTexts
	{
		public final String SINGLE_PURCHASE;
		public final String PROBE_ABO_DAY;
		public final String PROBE_ABO_DAYS;
		public final String ABO_XDAYS;
		public final String ABO_MONTH;
		public final String ABO_MONTHS;
		public final String ABO_YEAR;
		
		public AboDescriptionTexts(CharSequence singlePurchase, CharSequence probeAbo, CharSequence probeAboXDays, CharSequence aboX, CharSequence aboMonth, CharSequence aboXMonth,CharSequence aboYear)
		{
			SINGLE_PURCHASE = singlePurchase.toString();
			PROBE_ABO_DAY = probeAbo.toString();
			PROBE_ABO_DAYS = probeAboXDays.toString();
			ABO_XDAYS = aboX.toString();
			ABO_MONTH = aboMonth.toString();
			ABO_MONTHS = aboXMonth.toString();
			ABO_YEAR = aboYear.toString();
		}
	}
	
	public void setPrice(String price)
	{
		mPrice = price;
	}
	
	/**
	 * Placeholder price kept until setPrice is called, and also the value stored for products
	 * built from JSON.
	 */
	public static final String NO_PRICE = "--"; 
	
	protected String mPrice = NO_PRICE;
	
	/**
	 * Uses the default Object form, class name and hash, not product data.
	 */
	@Override
	public String toString() 
	{
		return super.toString();
	}

}
