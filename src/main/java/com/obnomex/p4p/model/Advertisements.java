/*
 * Parses a JSON array of advert objects into Advert instances and keeps the exact source string
 * next to them. The cache never stores parsed fields: serializing writes the format version and
 * the raw string, and deserializing checks the version and runs the same parse again. Advert
 * parsing and cache loading therefore share one code path.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kiosk adverts (advertisementsJSON):
 * [{"id":1,"pdfPlaceId":1,"imageUrl":"...","targetUrl":"..."}, ...]; an advert without pdfPlaceId is shown everywhere.
 * The cache keeps the unparsed JSON.
 */
public class Advertisements implements P4PCache.P4PCacheable {

	private static final int P4P_CACHE_VERSION = 1;

	private String mUnparsedData;
	private List<Advert> mAdverts = new ArrayList<Advert>();

	public static class Advert {

		private int mId;
		private int mPdfPlaceId;
		private String mImageUrl;
		private String mTargetUrl;

		protected Advert(JSONObject aJSON) throws JSONException {
			mId = aJSON.getInt("id");
			// A missing pdfPlaceId becomes -1, while a missing id or imageUrl makes getInt or
			// getString throw JSONException and aborts the whole parse.
			mPdfPlaceId = aJSON.optInt("pdfPlaceId", -1);
			mImageUrl = aJSON.getString("imageUrl");
			mTargetUrl = aJSON.optString("targetUrl", null);
		}

		public int getId() {
			return mId;
		}
	}

	public static Advertisements fromJSON(String aData) throws JSONException {
		Advertisements out = new Advertisements();
		out.parse(aData);
		return out;
	}

	private void parse(String aData) throws JSONException {
		JSONArray array = new JSONArray(aData);
		// Entries go into a local list, and both fields are assigned only after every entry
		// parsed, so a JSONException leaves the previous adverts and raw string in place.
		List<Advert> adverts = new ArrayList<Advert>();
		for (int i = 0; i < array.length(); i++) {
			adverts.add(new Advert(array.getJSONObject(i)));
		}
		mAdverts = adverts;
		mUnparsedData = aData;
	}

	/**
	 * @return the unparsed JSON (what the cache stores)
	 */
	public String a() {
		return mUnparsedData;
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		int version = in.readInt();
		// Data written under any other version is rejected with the shared exception before any
		// string is read or parsed.
		if (version != P4P_CACHE_VERSION) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		parse(in.readUTF());
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException {
		out.writeInt(P4P_CACHE_VERSION);
		out.writeUTF(mUnparsedData);
	}
}
