/*
 * Parses a JSON array of bundles into PdfBundle objects and keeps the raw text beside them, so the
 * cache stores only that text and reading it back runs the same parse again.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bundles of bundlesJSONUrl (a JSON array of {@link PdfBundle}). The cache keeps the unparsed JSON.
 */
public class PdfBundles implements P4PCache.P4PCacheable {

	private static final int P4P_CACHE_VERSION = 1;

	private String mUnparsedData;
	private List<PdfBundle> mBundles = new ArrayList<PdfBundle>();

	public static PdfBundles fromJSON(String aData) throws JSONException {
		PdfBundles out = new PdfBundles();
		out.parse(aData);
		return out;
	}

	private void parse(String aData) throws JSONException {
		JSONArray array = new JSONArray(aData);
		List<PdfBundle> bundles = new ArrayList<PdfBundle>();
		for (int i = 0; i < array.length(); i++) {
			bundles.add(new PdfBundle(array.getJSONObject(i)));
		}
		// Both fields change only after the whole array has parsed, so a JSONException leaves the
		// earlier bundles and text as they were.
		mBundles = bundles;
		mUnparsedData = aData;
	}

	public String getUnparsedJsonData() {
		return mUnparsedData;
	}

	public PdfBundle getBundleById(int id) {
		for (PdfBundle bundle : mBundles) {
			if (bundle.getId() == id)
				return bundle;
		}
		return null;
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		int version = in.readInt();
		// A different version makes the cache treat the entry as an old structure instead of
		// parsing it.
		if (version != P4P_CACHE_VERSION) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		parse(in.readUTF());
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException {
		out.writeInt(P4P_CACHE_VERSION);
		out.writeUTF(mUnparsedData);
	}
}
