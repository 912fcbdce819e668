/*
 * Deletes downloaded issues that a subclass selects as older than the configured number of days,
 * in the background. doInBackground returns null when the feature is off; otherwise it asks
 * getDocsToRemove, revokes local access for the whole list, then for each document deletes its
 * bookmarks, removes it from the archive and deletes its zip directory. onPostExecute posts the
 * done event with the list, or with null when nothing was deleted.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.util.Date;
import java.util.List;

public abstract class OldIssuesAutoDeleteTask extends P4PAsyncTask<Void, Void, List<PdfDocument>> {
	private static final String TAG = "OldIssuesAutoDeleteTask";

	@Override
	protected List<PdfDocument> doInBackground(Void... params) {
		if(!App.get().oldIssuesAutoDeleteEnabled()){
			return null;
		}
		// An exception from getDocsToRemove is logged and leaves the list null, which skips
		// deletion.
		List<PdfDocument> docsToRemove = null;
		try{
			docsToRemove = getDocsToRemove(new Date(), App.get().getOldIssuesAutoDeleteDays());
		}catch(Throwable t){
			Log.e(TAG, "getDocsToRemoveException", t);
		}
		if(docsToRemove != null && !docsToRemove.isEmpty()){
			try {
				ArchiveModel arch = App.get().archive();
				// Access is revoked for all selected documents before any file or record is
				// removed.
				App.get().abo().revokeLocalDocAccess(docsToRemove);
				for (int i = 0; i < docsToRemove.size(); i++) {
					// An exception at any step is logged and ends the loop for the documents after
					// it, while the full selection is still returned.
					final PdfDocument doc = docsToRemove.get(i);
					final ZipDir zd = App.get().getZipDirForDoc(doc);
					deleteBookmarks(doc);
					arch.removeDocument(doc);
					zd.delete();
				}
			} catch (Throwable t) {
				Log.e(TAG, "removingOldIssuesException", t);
			}
		}
		return docsToRemove;
	}

	/**
	 * Each bookmark store is cleared only when its singleton exists.
	 */
	protected void deleteBookmarks(PdfDocument doc) {
		if(CloudBookmarksManager.get() != null){
			CloudBookmarksManager.get().removeAllForPdf(doc.getId());
		}
		if(BookmarksManager.get() != null){
			BookmarksManager.get().removeBookmarksForDoc(doc.getId());
		}
	}

	@Override
	protected void onPostExecute(List<PdfDocument> result) {
		if(result != null && !result.isEmpty()) {
			Log.i(TAG, result.size()+" old issues deleted");
			EV.post("evOldIssuesAutoDeleteTaskDone", result);
		}else{
			Log.i(TAG, "No old issues deleted("+result+")");
			// The event is posted with null when the feature is off, selection failed or nothing
			// was selected.
			EV.post("evOldIssuesAutoDeleteTaskDone", null);
		}
	}

	protected abstract List<PdfDocument> getDocsToRemove(Date now, int deleteOldIssuesAfterDays);
}
