package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product sold for several pdf places at once (entry of productsJSON):
 * {"productId":"...","subscriptionPeriod":1,"available":1,"pdfPlaces":[1,2]}.
 * Buying it for an issue of one of the places also gives the issues of the same day of the other places.
 */
public class BundleProduct {

	protected String mProductId;
	protected int mSubscriptionPeriod;
	protected int mAvailable;
	protected int[] mPdfPlaceIds;

	public BundleProduct(JSONObject jo) throws JSONException {
		mProductId = jo.getString("productId");
		// subscriptionPeriod and available both default to 1 when missing.
		mSubscriptionPeriod = jo.optInt("subscriptionPeriod", 1);
		mAvailable = jo.optInt("available", 1);
		JSONArray places = jo.optJSONArray("pdfPlaces");
		// A missing pdfPlaces gives an empty array, never null. The field is protected so
		// BundleProductsModel can narrow it.
		if (places != null) {
			mPdfPlaceIds = new int[places.length()];
			for (int i = 0; i < places.length(); i++) {
				mPdfPlaceIds[i] = places.getInt(i);
			}
		} else {
			mPdfPlaceIds = new int[0];
		}
	}

	public String getProductId() {
		return mProductId;
	}
}
