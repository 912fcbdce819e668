/*
 * Parses a JSON object whose "pdfPlaces" array holds groups into a list of top-level PdfGroup
 * objects. It then searches that tree depth-first for groups, issues and products by id. The raw
 * JSON text is kept next to the parsed groups, so the cache stores only that text behind a version
 * number and rebuilds the groups by parsing it again when read.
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
 * The pdf places of the company (places JSON, MainJSON pubPdfPlacesJSON): its groups with their issues.
 *
 * JSON: {"pdfPlaces":[ group, ... ]}, see PdfGroup and PdfDocument for the keys.
 */
public class PdfPlaces implements P4PCache.P4PCacheable {

	/**
	 * Bumping this makes every cached copy written under the old number fail deserialization with
	 * the cache's old-structure exception.
	 */
	private static final int P4P_CACHE_VERSION = 1;

	private String mUnparsedJsonData;
	private List<PdfGroup> mGroups = new ArrayList<PdfGroup>();

	public PdfPlaces() {
	}

	public static PdfPlaces fromJSON(String json) throws JSONException {
		PdfPlaces out = new PdfPlaces();
		out.parse(json);
		return out;
	}

	/**
	 * Groups are built in a local list and both fields are assigned only after the loop, so a
	 * JSONException partway through leaves the previous groups and text unchanged.
	 */
	private void parse(String json) throws JSONException {
		JSONArray places = new JSONObject(json).getJSONArray("pdfPlaces");
		List<PdfGroup> groups = new ArrayList<PdfGroup>();
		for (int i = 0; i < places.length(); i++) {
			groups.add(new PdfGroup(places.getJSONObject(i), null));
		}
		mGroups = groups;
		mUnparsedJsonData = json;
	}

	/**
	 * @return the top level groups (sub groups via PdfGroup.getSubGroups())
	 */
	public List<PdfGroup> getGroups() {
		return mGroups;
	}

	public PdfGroup findGroupById(int groupId) {
		return findGroupById(mGroups, groupId);
	}

	/**
	 * Pre-order search: a group is checked before its sub groups and the first match returns, so
	 * with duplicate ids the earliest group in that order wins.
	 */
	private static PdfGroup findGroupById(List<PdfGroup> groups, int groupId) {
		for (PdfGroup g : groups) {
			if (g.getGroupId() == groupId)
				return g;
			PdfGroup sub = findGroupById(g.getSubGroups(), groupId);
			if (sub != null)
				return sub;
		}
		return null;
	}

	public PdfDocument findDocumentById(int docId) {
		// The flattened list is rebuilt on each call, so lookups cost time in proportion to all
		// issues; with duplicate ids the first in group order wins.
		for (PdfDocument doc : getAllDocs()) {
			if (doc.getId() == docId)
				return doc;
		}
		return null;
	}

	/**
	 * @return the issues of all groups and sub groups
	 */
	public List<PdfDocument> getAllDocs() {
		List<PdfDocument> docs = new ArrayList<PdfDocument>();
		addAllDocs(mGroups, docs);
		return docs;
	}

	private static void addAllDocs(List<PdfGroup> groups, List<PdfDocument> docs) {
		for (PdfGroup g : groups) {
			// A group's own issues are appended before recursing, so the order is parent issues,
			// then each sub group's issues in turn.
			docs.addAll(g.getDocuments());
			addAllDocs(g.getSubGroups(), docs);
		}
	}

	/**
	 * @return the product with this id of any group or issue, or null
	 */
	public AboProduct findAboProduct(String productId) {
		return findAboProduct(mGroups, productId);
	}

	private static AboProduct findAboProduct(List<PdfGroup> groups, String productId) {
		for (PdfGroup g : groups) {
			// For each group the order is its own products, then its issues' products, then its
			// sub groups recursively; the first non-null result ends the search.
			AboProduct p = g.getProductById(productId);
			if (p == null)
				p = g.findDocumentProduct(productId);
			if (p == null)
				p = findAboProduct(g.getSubGroups(), productId);
			if (p != null)
				return p;
		}
		return null;
	}

	///////////////////////////////

	static void writeLongString(DataOutput out, String str) throws IOException {
		byte[] bytes = str.getBytes("UTF-8");
		// An int byte count is used instead of writeUTF, whose encoded length is limited to 65535
		// bytes.
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	static String readLongString(DataInput in) throws IOException {
		byte[] bytes = new byte[in.readInt()];
		// Reads exactly the count written before the bytes; readFully throws EOFException if the
		// stream ends first.
		in.readFully(bytes);
		return new String(bytes, "UTF-8");
	}

	@Override
	public void p4pCacheSerialize(DataOutput out) throws IOException {
		out.writeInt(P4P_CACHE_VERSION);
		writeLongString(out, mUnparsedJsonData);
	}

	@Override
	public void p4pCacheDeserialize(DataInput in) throws Throwable {
		// The version is checked before any data is read, so an old layout is rejected rather than
		// misparsed.
		if (in.readInt() != P4P_CACHE_VERSION) {
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}
		parse(readLongString(in));
	}
}
