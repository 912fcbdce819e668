/*
 * Parses a JSON array of categories, each with an id, a name and a list of pdf place ids, into
 * Category objects. Unlike the raw-string caching of the other models, the cache stores a binary
 * layout built field by field. Category.read must consume exactly what Category.write emits, in
 * the same order, for loading to stay aligned.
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
 * Kiosk categories of the pdf places (categoriesJSON): [{"id":1,"name":"...","pdfPlaces":[1,2]}, ...]
 */
public class Categories implements P4PCache.P4PCacheable {

	private static final int P4P_CACHE_VERSION = 1;

	private List<Category> mCategories = new ArrayList<Category>();

	public static class Category {

		private int mId;
		private String mName;
		private int[] mPdfPlaceIds;

		/**
		 * Only cache deserialization uses this constructor, and read fills every field afterwards.
		 */
		protected Category() {
		}

		protected Category(JSONObject aJSON) throws JSONException {
			mId = aJSON.getInt("id");
			mName = aJSON.getString("name");
			// A missing pdfPlaces gives an empty array rather than null, so write can always take
			// its length.
			JSONArray places = aJSON.optJSONArray("pdfPlaces");
			if (places != null) {
				mPdfPlaceIds = new int[places.length()];
				for (int i = 0; i < places.length(); i++) {
					mPdfPlaceIds[i] = places.getInt(i);
				}
			} else {
				mPdfPlaceIds = new int[0];
			}
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		/**
		 * A stored count of 0 gives an empty place array, matching what the JSON constructor
		 * builds when pdfPlaces is absent.
		 */
		void read(DataInput aDi) throws IOException {
			mId = aDi.readInt();
			mName = aDi.readUTF();
			int count = aDi.readInt();
			mPdfPlaceIds = new int[count];
			for (int i = 0; i < count; i++) {
				mPdfPlaceIds[i] = aDi.readInt();
			}
		}

		void write(DataOutput aDo) throws IOException {
			aDo.writeInt(mId);
			aDo.writeUTF(mName);
			aDo.writeInt(mPdfPlaceIds.length);
			for (int i = 0; i < mPdfPlaceIds.length; i++) {
				aDo.writeInt(mPdfPlaceIds[i]);
			}
		}
	}

	public Categories() {
	}

	/**
	 * An entry without id or name throws JSONException out of this method, so no partly filled
	 * Categories is returned.
	 */
	public static Categories fromJSON(String aData) throws JSONException {
		Categories out = new Categories();
		JSONArray array = new JSONArray(aData);
		for (int i = 0; i < array.length(); i++) {
			out.add(new Category(array.getJSONObject(i)));
		}
		return out;
	}

	private void add(Category cat) {
		mCategories.add(cat);
	}

	@Override
	public void p4pCacheDeserialize(DataInput aDi) throws Throwable {
		int v = aDi.readInt();
		if (v != P4P_CACHE_VERSION) {
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}
		// Categories are appended to the existing list, so deserializing into an instance that
		// already holds entries keeps those entries.
		int count = aDi.readInt();
		for (int i = 0; i < count; i++) {
			Category cat = new Category();
			cat.read(aDi);
			add(cat);
		}
	}

	@Override
	public void p4pCacheSerialize(DataOutput aDo) throws IOException {
		aDo.writeInt(P4P_CACHE_VERSION);
		// The layout is version, category count, then per category its id, UTF name, place count
		// and place ids; for example, places [1,2] are written as the ints 2, 1, 2.
		aDo.writeInt(mCategories.size());
		for (int i = 0; i < mCategories.size(); i++) {
			mCategories.get(i).write(aDo);
		}
	}
}
