/*
 * Keeps the locally stored PDF documents, plus sets of hidden group ids and hidden document ids,
 * in binary blobs in the encrypted storage base class, and merges the stored documents with a
 * second document list into PdfDocumentArchived entries. loadData must run first: it creates the
 * document list and calls load, which reads the blobs, falls back to a migration source, and
 * clears the merge cache. Merged results are stored per group id. They are dropped by noCache
 * calls and by every add, remove or load. save encodes the sets and documents back into blobs,
 * then lets the base class persist them.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchiveModel extends CryptedStorage implements GroupVisibilityFilter {
	
	/**
	 * Blob keys in the base storage. load and save tie each key to one fixed layout, so changing a
	 * value leaves data already written under the old key unread.
	 */
	final static private int DOC_SET_ID = 1;
	final static private int INVISIBLE_PDFGROUPS_SET_ID = 2;
	final static private int INVISIBLE_PDFDOCUMENTS_SET_ID = 3;
	/**
	 * Never written here; save only removes any blob still stored under this key.
	 */
	final static private int DOWNLOAD_REPORTS_SET_ID = 4;
	
	
	/**
	 * Sub-group entries live here too, as negated ids, so clearing this set also makes every
	 * sub-group visible.
	 */
	private HashSet<Integer> mInvisibleGroupIdsSet;
	private HashSet<Integer> mInvisibleDocIdsSet;
	
	/**
	 * Holds the ids of mDocs so lookups can stop before the linear scans; load, add and remove
	 * update it alongside mDocs.
	 */
	private HashSet<Integer> mDocsIdSet;
	
	/**
	 * Cache key for the merged list built from all groups at once.
	 */
	private final static int ALL_GROUPS_GID = -1;
		
	/**
	 * Null until loadData runs; addDocument inserts so that later release dates come first.
	 */
	private Vector<PdfDocument> mDocs;
	
	/**
	 * Maps a group id, or ALL_GROUPS_GID, to the last merged list built for it.
	 */
	private Hashtable<Integer, List<PdfDocumentArchived>> mMergedCache;
	
	
	public ArchiveModel(String fileName, byte[] encryptionOpt) {
		super(fileName, encryptionOpt);
		// A null list is how loadData tells that nothing has been loaded yet.
		mDocs = null;
		mDocsIdSet = new HashSet<>();
		mInvisibleGroupIdsSet = new HashSet<>();
		mInvisibleDocIdsSet = new HashSet<>();
		mMergedCache = new Hashtable<>();
	}
	
	/**
	 * Runs load at most once, because the non-null list acts as the loaded flag; load itself needs
	 * the list to exist, since it calls clear on it.
	 */
	public synchronized void loadData() {
		if (mDocs == null) {
			mDocs = new Vector<>();
			this.load();
		}
	}
	
	public synchronized void destroyAllCache() {
		mMergedCache.clear();
	}
	
	/**
	 * Skips hidden groups, builds each archived group from this model, and drops groups whose
	 * archived form is empty.
	 */
	public List<PdfGroupArchived> getAllPdfGroupsArchived(Collection<PdfGroup> pdfGroups, DocAccessFilter filterOpt) {
		List<PdfGroupArchived> result = new ArrayList<>();
		for (PdfGroup g : pdfGroups) {
			if (!this.isGroupVisible(g)) 
				continue;
			PdfGroupArchived archived = PdfGroupArchived.makeFrom(g, this, filterOpt);
			if (!archived.isEmpty()) {
				result.add(archived);
			}
		}
		return result;
	}

	/**
	 * The stored copy is found by id, not by reference; without one the document is wrapped alone.
	 */
	public synchronized PdfDocumentArchived getArchivedDoc(PdfDocument doc) {
		if (doc == null)
			return null;
		final PdfDocument localDoc = getDocument(doc.getId());
		if (localDoc==null) 
			return new PdfDocumentArchived(doc);
		return new PdfDocumentArchived(doc, localDoc);
	}

	/**
	 * Merges the stored documents with a list that holds doc only if an entry with its id is
	 * stored, then picks the entry with doc's id. For example, if id 12 is stored, the stored copy
	 * pairs with doc and that pair is returned. If id 12 is not stored, or the filter rejects it,
	 * doc comes back unchanged. The merge also replaces the all-groups cache entry.
	 */
	public PdfDocument getArchivedDocument(PdfDocument doc, DocAccessFilter filterOpt) {
		final List<PdfDocument> list = new ArrayList<PdfDocument>();
		if (this.hasDocument(doc))
			list.add(doc);
		final List<PdfDocumentArchived> merged = getDocumentsMerged(list, false, filterOpt);
		for (PdfDocument docArchived : merged) {
			if (docArchived.getId()==doc.getId())
				return docArchived;
		}
		return doc;
	}
	
	public synchronized PdfDocument getDocument(int id) {
		// The id set rejects unknown ids before the linear scan.
		if (mDocsIdSet.contains(id)) {
			for (int n=0;n<mDocs.size();n++) {
				if ( mDocs.get(n).getId() == id ) {
					PdfDocument doc = mDocs.get(n); 
					return doc;
				}
			}
		}
		return null;
	}
	
	public synchronized int getDocumentIdx(PdfDocument toFind) {
		return getDocumentIdx(toFind.getId());
	}

	/**
	 * Returns -1 when the id is not stored.
	 */
	public synchronized int getDocumentIdx(int docId) {
		if (mDocsIdSet.contains(docId)) {
			for (int n=0;n<mDocs.size();n++) {
				if ( mDocs.get(n).getId() == docId ) {
					return n;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Returns the live list, not a copy, and null before loadData; changes made through it bypass
	 * the id set and the cache.
	 */
	public List<PdfDocument> getDocuments() {
		return mDocs;
	}
	
	/**
	 * Concatenates the per-group results in the order of groups, so each group's list is also
	 * cached under that group's id.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(Collection<PdfGroup> groups, List<PdfDocument> additionalDocsList, boolean noCache, DocAccessFilter filterOpt) {
		List<PdfDocumentArchived> res = new ArrayList<>();
		for (PdfGroup g : groups) {
			List<PdfDocumentArchived> l = getDocumentsMerged(g, additionalDocsList, noCache, filterOpt);
			res.addAll(l);
		}
		return res;
	}
		
	
	
	/**
	 * Merges every stored and additional document, regardless of group or visibility, and stores
	 * the result under ALL_GROUPS_GID.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(List<PdfDocument> additionalDocsList, boolean noCache, DocAccessFilter filterOpt) {
		// noCache drops the old entry, so the merge is rebuilt and stored again.
		if(noCache) {
			mMergedCache.remove(ALL_GROUPS_GID);
		}else {
			if (mMergedCache.contains(ALL_GROUPS_GID)) {
				return mMergedCache.get(ALL_GROUPS_GID);
			}
		}
		Vector<PdfDocument> l = new Vector<>();
		if(filterOpt==null) {
			l.addAll(mDocs);
			l.addAll(additionalDocsList);
		}
		else {
			for (PdfDocument d : mDocs) {
				if (filterOpt.hasDocAccess(d))
					l.add(d);
			}
			for (PdfDocument d: additionalDocsList) {
				if (filterOpt.hasDocAccess(d))
					l.add(d);
			}
			
		}
	
		List<PdfDocumentArchived> res = mergeDocs(l);
		mMergedCache.put(ALL_GROUPS_GID, res);
		return res;
	}


	
	/**
	 * Same as the all-groups merge, but keeps only documents whose group id equals g's.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMerged(PdfGroup g, List<PdfDocument> additionalDocsList, boolean noCache, DocAccessFilter filterOpt) {
		if(noCache) {
			mMergedCache.remove(g.getGroupId());
		}else {
			if (mMergedCache.contains(g.getGroupId())) {
				return mMergedCache.get(g.getGroupId());
			}
		}
		List<PdfDocument> l = new ArrayList<>();
		if(filterOpt==null) {
			for (PdfDocument doc : mDocs) { 
				if ( (doc.getGroupId() == g.getGroupId()) ) {
					l.add(doc);
				}
			}
		
			for (PdfDocument d : additionalDocsList) { 
				if ( (d.getGroupId() == g.getGroupId()) ) {
					l.add(d);
				}
			}
		}
		else {
			for (PdfDocument doc : mDocs) { 
				if ( (doc.getGroupId() == g.getGroupId()) && filterOpt.hasDocAccess(doc) ) {
					l.add(doc);
				}
			}
		
			for (PdfDocument d : additionalDocsList) { 
				if ( (d.getGroupId() == g.getGroupId()) && filterOpt.hasDocAccess(d) ) {
					l.add(d);
				}
			}
		}
		
		List<PdfDocumentArchived> res = mergeDocs(l);
		mMergedCache.put(g.getGroupId(), res);
		return res;
	}
	
	/**
	 * A null g selects documents from every group and leaves the cache untouched. Hidden documents
	 * are removed before the optional access filter runs.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibility(PdfGroup g, List<PdfDocument> additionalDocsList, boolean noCache, DocAccessFilter filterOpt) {
		if (g!=null) {
			if(noCache) {
				mMergedCache.remove(g.getGroupId());
			}else {
				if (mMergedCache.contains(g.getGroupId())) {
					return mMergedCache.get(g.getGroupId());
				}
			}
		}
		List<PdfDocument> l = new ArrayList<>();
		if (filterOpt==null) {
			for (PdfDocument doc : mDocs) { 
				if ( g==null || (doc.getGroupId() == g.getGroupId()) ) {
					if (isDocumentVisible(doc)) {
						l.add(doc);
					}
				}
			}
			for (PdfDocument d : additionalDocsList) { 
				if ( g==null || (d.getGroupId() == g.getGroupId()) ) {
					if (isDocumentVisible(d)) {
						l.add(d);
					}
				}
			}
		}
		else {
			for (PdfDocument doc : mDocs) { 
				if ( g==null || (doc.getGroupId() == g.getGroupId()) ) {
					if (isDocumentVisible(doc)) {
						if (filterOpt.hasDocAccess(doc)) {
							l.add(doc);
						}
					}
				}
			}
			for (PdfDocument d : additionalDocsList) { 
				if ( g==null || ( (d.getGroupId() == g.getGroupId())) ) {
					if (isDocumentVisible(d)) {
						if (filterOpt.hasDocAccess(d)) {
							l.add(d);
						}
					}
				}
			}
		}
		
		List<PdfDocumentArchived> res = mergeDocs(l);
		if(g != null) {
			mMergedCache.put(g.getGroupId(), res);
		}
		return res;
	}
	
	/**
	 * Same selection as the visibility variant, but the result follows the order of
	 * additionalDocsList; stored documents are paired into it by id.
	 */
	public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibilityAndJsonOrder(PdfGroup g, List<PdfDocument> additionalDocsList, boolean noCache, DocAccessFilter filterOpt) {
		if (g!=null) {
			if(noCache) {
				mMergedCache.remove(g.getGroupId());
			}else {
				if (mMergedCache.contains(g.getGroupId())) {
					return mMergedCache.get(g.getGroupId());
				}
			}
		}
		// Keyed by document id, so a stored id that appears twice keeps only its later entry.
		SparseArray<PdfDocument> issuesFromTxt = new SparseArray<>();
		List<PdfDocument> issuesFromXml = new ArrayList<>();
		if (filterOpt==null) {
			for (PdfDocument doc : mDocs) { 
				if ( g==null || (doc.getGroupId() == g.getGroupId()) ) {
					if (isDocumentVisible(doc)) {
						issuesFromTxt.put(doc.getId(), doc);
					}
				}
			}
			for (PdfDocument d : additionalDocsList) { 
				if ( g==null || (d.getGroupId() == g.getGroupId()) ) {
					if (isDocumentVisible(d)) {
						issuesFromXml.add(d);
					}
				}
			}
		}
		else {
			for (PdfDocument doc : mDocs) { 
				if ( g==null || (doc.getGroupId() == g.getGroupId()) ) {
					if (isDocumentVisible(doc)) {
						if (filterOpt.hasDocAccess(doc)) {
							issuesFromTxt.put(doc.getId(), doc);
						}
					}
				}
			}
			for (PdfDocument d : additionalDocsList) { 
				if ( g==null || ( (d.getGroupId() == g.getGroupId())) ) {
					if (isDocumentVisible(d)) {
						if (filterOpt.hasDocAccess(d)) {
							issuesFromXml.add(d);
						}
					}
				}
			}
		}

		List<PdfDocumentArchived> res = mergeDocs(issuesFromXml, issuesFromTxt);
		if(g != null) {
			mMergedCache.put(g.getGroupId(), res);
		}
		return res;
	}
	
	/**
	 * Sorts docs in place with the id comparator, then walks it once, pairing neighbours with
	 * equal ids. For ids [3,5,5,7]: 3 and the first 5 differ, so 3 goes in alone; 5 and 5 form a
	 * pair and 7 becomes the candidate; the loop ends and 7 goes in alone. The result is 3, (5,5),
	 * 7. With three equal ids, the third stays unpaired.
	 */
	public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> docs) {
		Collections.sort(docs, PdfDocument.DOCUMENT_ID_COMPARATOR);
		
		Vector<PdfDocumentArchived> res = new Vector<>();

		Iterator<PdfDocument> iter = docs.iterator();
		if (iter.hasNext()) {
			PdfDocument tmp = iter.next();
			while (iter.hasNext()) {
				PdfDocument doc = iter.next();
				if (tmp.getId() == doc.getId()) {
					// After a pair, the next element becomes the new candidate; a null marks that
					// the list ended right after the pair.
					res.add(new PdfDocumentArchived(tmp, doc));
					if (iter.hasNext())
						tmp = iter.next();
					else
						tmp = null; // because if one left this will not
									// be handled
				} else {
					/*
					 * no match so we only have one element
					 */
					res.add(new PdfDocumentArchived(tmp));

					tmp = doc; // keep it because it might have
								// a match !!
				}
			}

			// The last candidate has no partner left to compare with.
			if (tmp != null) {
				res.add(new PdfDocumentArchived(tmp));
			}
		}
		return res;
		
	}

	/**
	 * Keeps the order of nonArchivedDocs and attaches the stored copy with the same id where one
	 * exists. Stored copies left unmatched are appended at the end, sorted by id comparator. For
	 * example, list [9,4] with stored {2,4,6} gives 9 alone, (4,4), then 2 and 6. archivedDocsCopy
	 * is emptied of matched entries as a side effect.
	 */
	public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> nonArchivedDocs, SparseArray<PdfDocument> archivedDocsCopy) {
		List<PdfDocumentArchived> res = new ArrayList<>(nonArchivedDocs.size());
		
		for (int i=0;i<nonArchivedDocs.size();i++) {
			PdfDocument doc = nonArchivedDocs.get(i);
			final PdfDocument archivedCopy = archivedDocsCopy.get(doc.getId());
			
			if (archivedCopy==null) {
				res.add(new PdfDocumentArchived(doc));
			} else {
				res.add(new PdfDocumentArchived(doc, archivedCopy));
				// Removing matched copies leaves only unmatched stored documents for the tail.
				archivedDocsCopy.remove(archivedCopy.getId());
			}
		}
		
		if (archivedDocsCopy.size()>0) { //nonarchived doesnt have it anymore
			if (archivedDocsCopy.size()>1) {
				List<PdfDocument> tmp = new ArrayList<>(archivedDocsCopy.size());
				for (int i=0;i<archivedDocsCopy.size();i++) {
					tmp.add(new PdfDocumentArchived(archivedDocsCopy.valueAt(i)));
				}
				Collections.sort(tmp, PdfDocument.DOCUMENT_ID_COMPARATOR);
				res.addAll((List) tmp);
			} else {
				res.add(new PdfDocumentArchived(archivedDocsCopy.valueAt(0)));
			}
		}
		return res;
		
	}


	/**
	 * Needs mDocs to exist, which loadData ensures. On success the cache, the document list and
	 * the hidden group set are rebuilt from the blobs.
	 */
	@Override
	public synchronized boolean load() {
		boolean loadSuccess = super.load();

		if (!loadSuccess) { // failed -> maybe migration needed
			// A failed base load is retried once from the migration source; if both fail, the
			// in-memory state stays unchanged.
			loadSuccess = loadFrom(DataMigration20160914.get().loadOldArchiveModelCryptedStorage());
			
		}
		if (!loadSuccess)
			return false;
		
		destroyAllCache();
		
		mDocs.clear();
		mInvisibleGroupIdsSet.clear();
		
		try {
			// Layout: an int count followed by that many int ids. Reading stops at the first
			// failure, so a missing or short blob leaves the set empty or partly filled.
			byte[] bin = getBin(INVISIBLE_PDFGROUPS_SET_ID);
			DataInputStream din = new DataInputStream( new ByteArrayInputStream(bin) );
			int num = din.readInt();
			for (int n=0;n<num;n++) {
				int id = din.readInt();
				mInvisibleGroupIdsSet.add(id);
			}
		} catch (Throwable e) {
			// normal possible to be !!
		}
	
		try {
			byte[] bin = getBin(INVISIBLE_PDFDOCUMENTS_SET_ID);
			DataInputStream din = new DataInputStream( new ByteArrayInputStream(bin) );
			int num = din.readInt();
			for (int n=0;n<num;n++) {
				int id = din.readInt();
				mInvisibleDocIdsSet.add(id);
			}
		} catch (Throwable e) {
			// normal possible to be !!
		}
		
		// With no document blob, the list stays empty and the load still counts as successful.
		byte[] bin = getBin(DOC_SET_ID);
		if (bin==null)
			return true; //no documents stored
		DataInputStream ois = new DataInputStream( new ByteArrayInputStream(bin) );
		try {
			int count = ois.readInt();
			for (int i=0;i<count;i++) {
				// Each document reads its own record from the shared stream, so the records must
				// be read in the order save wrote them.
				PdfDocument doc = PdfDocument.deserialize(ois);
				mDocs.add(doc);
				
				mDocsIdSet.add(doc.getId());
			}
		} catch (Throwable e) {
			// Documents read before the failure stay in mDocs.
			return false;
		}
		
		return true;
	}
	
	@Override
	public synchronized boolean save() {
		// Any report blob still under this key is dropped on every save.
		boolean bin = isSetBin(DOWNLOAD_REPORTS_SET_ID);
		if(bin) {
			unsetBin(DOWNLOAD_REPORTS_SET_ID);
		}
				
		try {
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			DataOutputStream dot = new DataOutputStream(bot);
			// Writes the same layout load reads: the count, then each id. Failures while writing
			// the two visibility sets are ignored.
			dot.writeInt(mInvisibleGroupIdsSet.size());
			for (int id : mInvisibleGroupIdsSet) {
				dot.writeInt(id);
			}
			setBin(INVISIBLE_PDFGROUPS_SET_ID, bot.toByteArray());
		} catch (Throwable e) {
		}

		try {
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			DataOutputStream dot = new DataOutputStream(bot);
			dot.writeInt(mInvisibleDocIdsSet.size());
			for (int id : mInvisibleDocIdsSet) {
				dot.writeInt( id );
			}
			setBin(INVISIBLE_PDFDOCUMENTS_SET_ID, bot.toByteArray());
		} catch (Throwable e) {
		}
	
		try {
			ByteArrayOutputStream bot = new ByteArrayOutputStream();
			DataOutputStream oot = new DataOutputStream(bot);
			oot.writeInt(mDocs.size());
			for (int i=0;i<mDocs.size();i++) {
				mDocs.get(i).serialize(oot);
			}
			byte[] docsBin = bot.toByteArray();
			setBin(DOC_SET_ID, docsBin);
		} catch (Throwable e) {
			// If encoding the documents fails, the base class does not persist anything from this
			// call.
			return false;
		}
		return super.save();
	}
	
	@Override
	public boolean isGroupVisible(PdfGroup g) {
		return !mInvisibleGroupIdsSet.contains(g.getGroupId());
	}
	
	// sub group visibility is stored as the negated group id
	@Override
	public boolean isSubGroupVisible(PdfGroup g) {
		// Example: hiding sub-groups of group 7 stores -7, which never collides with the entry 7
		// for the group itself.
		return !mInvisibleGroupIdsSet.contains(-g.getGroupId());
	}
	
	public boolean isDocumentVisible(PdfDocument doc) {
		return !mInvisibleDocIdsSet.contains(doc.getId());
	}
	
	/**
	 * Changes memory only; callers must call save to persist.
	 */
	public void setGroupVisibility(PdfGroup g, boolean visible) {
		if (visible) 
			mInvisibleGroupIdsSet.remove(g.getGroupId());
		else 
			mInvisibleGroupIdsSet.add(g.getGroupId());
	}
	
	/**
	 * Does nothing unless the group itself was hidden. In that case it also clears the group's own
	 * sub-group entry. Only when save is true does it clear its sub-groups' negated entries and
	 * persist.
	 */
	public void setGroupVisible(PdfGroup g, boolean save) {
		if (mInvisibleGroupIdsSet.remove(g.getGroupId())) {
			mInvisibleGroupIdsSet.remove(-g.getGroupId());
			List subGroups = g.getSubGroups();
			if (subGroups != null && save) {
				for (PdfGroup sub : (List<PdfGroup>) subGroups) {
					mInvisibleGroupIdsSet.remove(-sub.getGroupId());
				}
				save();
			}
		}
	}
	
	public void setSubGroupVisibility(PdfGroup g, boolean visible) {
		if (visible) 
			mInvisibleGroupIdsSet.remove(-g.getGroupId());
		else 
			mInvisibleGroupIdsSet.add(-g.getGroupId());
	}
	
	
	public void setDocVisibility(PdfDocument doc, boolean visible) {
		if (visible)
			mInvisibleDocIdsSet.remove(doc.getId());
		else 
			mInvisibleDocIdsSet.add(doc.getId());
	}
	
	/**
	 * Like setDocVisibility for each document; nothing is saved.
	 */
	public void setDocsVisibility(Collection<PdfDocument> docs, boolean visible) {
		for (PdfDocument d : docs) {
			if (visible)
				mInvisibleDocIdsSet.remove(d.getId());
			else
				mInvisibleDocIdsSet.add(d.getId());
		}
	}
	
	/**
	 * Also clears every sub-group entry, since they share the set. Saving happens only if
	 * something was hidden and save is true.
	 */
	public void setAllGroupsVisible(boolean save) {
		boolean wasUsed = !mInvisibleGroupIdsSet.isEmpty();
		mInvisibleGroupIdsSet.clear();
		if (wasUsed && save) {
			save();
		}
	}
	
	public void setAllDocsVisible(boolean save) {
		boolean wasUsed = !mInvisibleDocIdsSet.isEmpty();
		mInvisibleDocIdsSet.clear();
		if (wasUsed && save) {
			save();
		}
	}
	
	public synchronized boolean hasDocument(PdfDocument doc) {
		if (doc==null)
			return false;
		return mDocsIdSet.contains(doc.getId());
	}

	public synchronized boolean hasDocumentById(int docId) {
		return mDocsIdSet.contains(docId);
	}

	/**
	 * Clears the cache, then returns the index of doc in the list. If the id is already stored, it
	 * returns the existing index, overwriting that entry in place when replace is set; position
	 * and visibility stay unchanged. Nothing is saved here.
	 */
	public synchronized int addDocument(PdfDocument doc, boolean replace) {
		destroyAllCache();
		
		if (mDocsIdSet.contains(doc.getId())) {
			for (int n=0;n<mDocs.size();n++) {
				if (mDocs.get(n).getId()==doc.getId()) {
					if (replace) {
						mDocs.setElementAt(doc, n);
					} 
					return n;
				}
			}
		}
		int idx=0;
		// Skips entries released after doc. With dates [Mar, Feb, Jan] and a new Feb entry, it
		// passes Mar and stops at the old Feb, inserting at index 1.
		while ((idx<mDocs.size()) && doc.getReleaseDateFull().before(mDocs.get(idx).getReleaseDateFull()) ) {
			idx++;
		}
		mDocs.insertElementAt(doc, idx);
		
		mDocsIdSet.add(doc.getId());
		
		// A re-added document that had been hidden becomes visible again.
		setDocVisibility(doc, true);
		
		return idx;
	}
	
	public synchronized boolean removeDocument(PdfDocument doc) {
		// Membership is decided by id, so any instance with a stored id removes the stored entry.
		if (!hasDocument(doc))
			return false;
		destroyAllCache();
		mDocsIdSet.remove((Object) doc.getId());
		for (int i=0;i<mDocs.size();i++) {
			if (mDocs.get(i).getId()==doc.getId()) {
				mDocs.removeElementAt(i);
				// Persists right away, unlike addDocument.
				save();
				return true;
			}
		}
		return false;
	}

	/**
	 * Ids that are not stored are skipped silently; an empty collection returns false without
	 * saving.
	 */
	public synchronized boolean removeDocuments(Collection<PdfDocument> docs) {
		if (docs.isEmpty())
			return false;
		destroyAllCache();
		for (PdfDocument doc : docs) {
			final int id = doc.getId();
			mDocsIdSet.remove(id);
			Iterator<PdfDocument> iter=mDocs.iterator();
			while (iter.hasNext()) {
				if (iter.next().getId()==id) {
					iter.remove();
					break;
				}
			}
		}
		return save();
	}
}
