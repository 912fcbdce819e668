/*
 * Removes a fixed set of bookmarks through the shared BookmarksManager on a background thread,
 * with an optional progress dialog visible from before the work starts until it ends. onPreExecute
 * shows the dialog on the UI thread. doInBackground removes each bookmark and then saves the index
 * once. onPostExecute dismisses the dialog.
 */
package com.obnomex.p4p.bookmarks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deletes bookmarks (and their thumbnails) in the background while the progress dialog is shown;
 * the dialog is dismissed when done.
 */
public class BookmarksDeleteTask extends AsyncTask<Void, Void, Void> {

	private final List<Bookmark> bookmarks;
	private final ProgressDialog progressDialog;

	public BookmarksDeleteTask(Collection bookmarks, ProgressDialog progressDialog) {
		// Copying the collection means later changes to the caller's collection don't change what
		// gets removed.
		this.bookmarks = new ArrayList<Bookmark>(bookmarks);
		this.progressDialog = progressDialog;
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		BookmarksManager manager = BookmarksManager.get();
		if (manager == null) {
			return null;
		}
		for (Bookmark bookmark : bookmarks) {
			manager.removeBookmark(bookmark);
		}
		// removeBookmark does not save on its own, so this single save writes the index once after
		// all removals.
		manager.save();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Throwable t) {
		}
	}
}
