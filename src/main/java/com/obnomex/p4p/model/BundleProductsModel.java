package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bundle products of productsJSON (a JSON array of {@link BundleProduct}).
 * The cache keeps the unparsed JSON.
 */
public class BundleProductsModel implements P4PCache.P4PCacheable {

	private static final int P4P_CACHE_VERSION = 1;

	private String mUnparsedData;
	private List<BundleProduct> mProducts = new ArrayList<BundleProduct>();

	/**
	 * @param invalidatePlaces if given, only the pdf places it contains are kept in the products,
	 *                         and products without any of them are dropped
	 */
	public static BundleProductsModel fromJSON(String aData, PdfPlaces invalidatePlaces) throws JSONException {
		BundleProductsModel out = new BundleProductsModel();
		out.parse(aData, invalidatePlaces);
		return out;
	}

	private void parse(String aData, PdfPlaces invalidatePlaces) throws JSONException {
		JSONArray array = new JSONArray(aData);
		List<BundleProduct> products = new ArrayList<BundleProduct>();
		for (int i = 0; i < array.length(); i++) {
			BundleProduct product = new BundleProduct(array.getJSONObject(i));
			// Filtering happens only here. mUnparsedData keeps the unfiltered JSON, and
			// deserializing passes null, so products read from the cache keep all their places.
			if (invalidatePlaces != null) {
				List<Integer> known = new ArrayList<Integer>();
				for (int placeId : product.mPdfPlaceIds) {
					// A place counts as known when findGroupById finds it. Example: [1,2,7] with 2
					// unknown becomes [1,7].
					if (invalidatePlaces.findGroupById(placeId) != null)
						known.add(placeId);
				}
				// A product with no known place is dropped. So is one with an empty or missing
				// pdfPlaces list.
				if (known.isEmpty())
					continue;
				product.mPdfPlaceIds = new int[known.size()];
				for (int j = 0; j < known.size(); j++) {
					product.mPdfPlaceIds[j] = known.get(j);
				}
			}
			products.add(product);
		}
		// The list is assigned after the whole array parsed, so a JSONException changes nothing.
		mProducts = products;
		mUnparsedData = aData;
	}

	/**
	 * @return the unparsed JSON (what the cache stores)
	 */
	public String a() {
		return mUnparsedData;
	}

	public List<BundleProduct> getAllProducts() {
		return mProducts;
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		int version = in.readInt();
		if (version != P4P_CACHE_VERSION) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		parse(in.readUTF(), null);
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException {
		out.writeInt(P4P_CACHE_VERSION);
		// writeUTF rejects JSON over 65535 encoded bytes.
		out.writeUTF(mUnparsedData);
	}
}
