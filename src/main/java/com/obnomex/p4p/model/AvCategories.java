/*
 * Parses a JSON array of category names into an array sorted with the shared string comparator.
 * The parsed JSON array is kept so it can be written to the P4P cache as a version int followed by
 * the JSON text.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;

public class AvCategories implements P4PCache.P4PCacheable
{
	private JSONArray mJArray;
	private String[] mNamesArray;
	
	private static final int P4P_CACHE_VERSION = 1;
	
	
	/**
	 * 
	 * @param categoryString a JSON array of category names
	 */
	
	public AvCategories(String categoryString)
	{
		initWithJsonString(categoryString);
	}
	
	private void initWithJsonString(String categoryString)
	{
		
		
		try
		{
			mJArray = new JSONArray(categoryString);
			mNamesArray = new String[mJArray.length()];
			for (int i=0;i<mJArray.length();i++)
			{
				mNamesArray[i] = mJArray.getString(i);
			}
			// Only the names array is sorted; the JSON array keeps the input order, and that order
			// is what the cache stores.
			Arrays.sort(mNamesArray, TextUtils.createStringComparator());
		}
		catch (Throwable e)
		{
			// Any parse failure leaves both arrays empty instead of throwing.
			mNamesArray = new String[0];
			mJArray = new JSONArray();
		}
	}
	
	public AvCategories()
	{
		mNamesArray = new String[0];
		mJArray = new JSONArray();
	}
	
	public String[] getNames() { return mNamesArray; }

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable
	{
		int version = in.readInt();
		// A different version throws, so the entry is not used.
		if (version != P4P_CACHE_VERSION) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		
		initWithJsonString(in.readUTF());
		
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException
	{
		out.writeInt(P4P_CACHE_VERSION);
		// writeUTF accepts at most 65535 encoded bytes, so a longer JSON text makes serializing
		// throw.
		out.writeUTF(mJArray.toString());
		
	}
	
	
	
	
}
