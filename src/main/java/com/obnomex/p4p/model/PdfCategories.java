/*
 * Keeps the list of PDF categories read from a JSON array or from the binary cache, and indexes
 * each one three ways: the list in arrival order, a SparseArray by id and a HashMap by name. Both
 * fromJSON and p4pCacheDeserialize fill all three together, so the indexes stay in step. Query
 * methods turn category ids into PdfDocument lists by resolving each stored PDF id through a
 * PdfPlaces. The overloads without a PdfPlaces take it from App's current state and return an
 * empty list when there is none.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfCategories implements P4PCache.P4PCacheable {

	private static final String DBG_TAG = PdfCategories.class.getSimpleName();
	private static final boolean DBG = false;
	private static final int P4P_CACHE_VERSION = 1;
	private List<PdfCategory> mCategories = new ArrayList<PdfCategory>();
	private SparseArray<PdfCategory> mCategoriesById = new SparseArray<PdfCategory>();
	/**
	 * On a duplicate id or name, the later category replaces the earlier one in these maps, while
	 * mCategories keeps both.
	 */
	private HashMap<String,PdfCategory> mCategoriesByName = new HashMap<String, PdfCategories.PdfCategory>();
	
	/**
	 * One category holds its id, its name and the ids of the PDFs it contains. The cache form is
	 * id, UTF name, PDF count, then each PDF id, and both cache methods must keep that order.
	 */
	public static class PdfCategory implements P4PCache.P4PCacheable{
				
		private int mId;
		private String mName;
		private int[] mPdfs;
		
		protected PdfCategory(){
			
		}
		protected PdfCategory(JSONObject aJSON) throws JSONException{
			mId = aJSON.getInt("id");
			mName = aJSON.getString("name");
			// A missing pdfDocuments array gives an empty id array rather than null, so the loops
			// over it and the cache writer never see null.
			JSONArray aPdfs = aJSON.optJSONArray("pdfDocuments");			
			if (aPdfs != null){
				mPdfs = new int[aPdfs.length()];
				for (int i=0; i<aPdfs.length(); i++){
					mPdfs[i] = aPdfs.getInt(i);
				}
			}else{
				mPdfs = new int[0];
			}
			
		}				
		static int idOf(PdfCategory aP) {
			return aP.mId;
		}
		static String nameOf(PdfCategory aP) {
			return aP.mName;
		}
		
		static int[] pdfIdsOf(PdfCategory aP) {
			return aP.mPdfs;
		}
		public int getId(){
			return mId;
		}
		
		public String getName(){
			return mName;
		}
		
		public int[] getPdfIds(){
			return mPdfs;
		}
		@Override
		public void p4pCacheDeserialize(DataInput aDi) throws IOException {
			mId = aDi.readInt();
			mName = aDi.readUTF();
			int lPdfsC = aDi.readInt();
			mPdfs = new int[lPdfsC];
			for (int i=0; i<lPdfsC; i++){
				mPdfs[i] = aDi.readInt();
			}
			
		}
		@Override
		public void p4pCacheSerialize(DataOutput aDo) throws IOException {
			aDo.writeInt(mId);
			aDo.writeUTF(mName);
			aDo.writeInt(mPdfs.length);
			for (int i=0; i<mPdfs.length; i++){
				aDo.writeInt(mPdfs[i]);
			}
			
		}
		
	}
	
	public static PdfCategories fromJSON(String aData) throws JSONException {
		PdfCategories out = new PdfCategories();
		JSONArray array = new JSONArray(aData);
		for (int i = 0; i < array.length(); i++) {
			JSONObject objCat = array.getJSONObject(i);
			PdfCategory cat = new PdfCategory(objCat);
			out.mCategories.add(cat);
			out.mCategoriesById.put(PdfCategory.idOf(cat), cat);
			out.mCategoriesByName.put(PdfCategory.nameOf(cat), cat);
		}		
		
		return out;
	}
	
	public List<PdfCategory> getAll(){
		return mCategories;
	}
	
	public HashMap<String,PdfCategory> getCategoriesByName(){
		return mCategoriesByName;
	}
	
	public PdfCategory getCategory(int aCategoryId){
		return mCategoriesById.get(aCategoryId);
	}
	
	/**
	 * Builds the union of the given categories, adding each resolvable document once, in category
	 * order and then PDF order. Each id must name a loaded category. The out.contains check makes
	 * the work grow with the square of the result size.
	 */
	public List<PdfDocument> getPdfsByCategories(PdfPlaces aPp, int[] aCategoryIds){
		List<PdfDocument> out = new ArrayList<PdfDocument>();
		for (int i=0; i<aCategoryIds.length; i++){
			PdfCategory p = mCategoriesById.get(aCategoryIds[i]);
			for (int j=0; j<PdfCategory.pdfIdsOf(p).length; j++){
				PdfDocument doc = aPp.findDocumentById(PdfCategory.pdfIdsOf(p)[j]);
				if (doc != null && !out.contains(doc)) out.add(doc);
			}
		}
		return out;
	}

	public List<PdfDocument> getPdfsByCategories(int[] aCategoryIds){
		if (App.get().getState() == null){
			return new ArrayList<PdfDocument>();
		}
		return getPdfsByCategories(App.get().getState().getPdfPlaces(), aCategoryIds);
	}
	
	public PdfCategory getCategory(String aCatName) {
		try {
			return mCategoriesByName.get(aCatName);
		}catch (Exception ex){}
		return null;
	}	
	
	
	/**
	 * Builds the intersection: a document is returned only if doc.hasCategories accepts the whole
	 * id array. aCategoryIds must hold at least one id, and every id must name a loaded category.
	 * Example: ids {3, 7} whose categories hold 10 and 4 PDFs scan only the 4 PDF ids of category
	 * 7.
	 */
	public List<PdfDocument> getPdfsByCategory(PdfPlaces aPp, int[] aCategoryIds){
		List<PdfDocument> out = new ArrayList<PdfDocument>();		
		PdfCategory pMax = null;
		
		// start from the category with the fewest documents
		for (int i=0; i<aCategoryIds.length; i++){
			PdfCategory p = mCategoriesById.get(aCategoryIds[i]);
			// The strict < keeps the first of several equally small categories.
			if (pMax == null || PdfCategory.pdfIdsOf(p).length < PdfCategory.pdfIdsOf(pMax).length){
				pMax = p;
			}
		}
		for (int j=0; j<PdfCategory.pdfIdsOf(pMax).length; j++){
			PdfDocument doc = aPp.findDocumentById(PdfCategory.pdfIdsOf(pMax)[j]);
			if (doc != null && doc.hasCategories(aCategoryIds)) out.add(doc);
		}
		return out;
	}	
	
	public List<PdfDocument> getPdfsByCategory(int aCategoryId){
		if (App.get().getState() == null) {
			return new ArrayList<PdfDocument>();
		}
		return getPdfsByCategory(App.get().getState().getPdfPlaces(), aCategoryId);
	}
	
	public List<PdfDocument> getPdfsByCategory(int[] aCategoryIds){
		if (App.get().getState() == null){
			return new ArrayList<PdfDocument>();
		}
		return getPdfsByCategory(App.get().getState().getPdfPlaces(), aCategoryIds);
	}
	
	/**
	 * Returns the category's documents in stored order, skipping ids that PdfPlaces cannot
	 * resolve, with no de-duplication.
	 */
	public List<PdfDocument> getPdfsByCategory(PdfPlaces aPp, int aCategoryId){
		List<PdfDocument> out = new ArrayList<PdfDocument>();
						
		PdfCategory p = mCategoriesById.get(aCategoryId);
		for (int j=0; j<PdfCategory.pdfIdsOf(p).length; j++){
			PdfDocument doc = aPp.findDocumentById(PdfCategory.pdfIdsOf(p)[j]);
			if (doc != null){
				out.add(doc);
			}
		}
		return out;
	}		
	
	@Override
	public void p4pCacheDeserialize(DataInput aDi) throws Throwable {
		int v = aDi.readInt();
		if (v != P4P_CACHE_VERSION) {
			throw P4PCache.CACHED_OLD_STRUCTURE_EX;
		}
		
		int lc = aDi.readInt();
		for (int i=0; i<lc; i++){
			PdfCategory newCat = new PdfCategory();
			newCat.p4pCacheDeserialize(aDi);
			mCategories.add(newCat);
			mCategoriesById.put(newCat.getId(), newCat);
			mCategoriesByName.put(PdfCategory.nameOf(newCat), newCat);
		}		
	}	
	
	@Override
	public void p4pCacheSerialize(DataOutput aDo) throws IOException {
		// Writes the version, the count and then each category, in the order p4pCacheDeserialize
		// reads them.
		aDo.writeInt(P4P_CACHE_VERSION);
		aDo.writeInt(mCategories.size());
		for (int i=0; i<mCategories.size(); i++){
			mCategories.get(i).p4pCacheSerialize(aDo);
		}
	}
}
