/*
 * Android service that exposes the CloudBookmarksManager singleton through the
 * ICloudBookmarksServiceInterface binder, so code in another process can add and query bookmarks
 * and last-read pages. Each binder method fetches the manager anew. When the manager is null, the
 * method returns null, 0 or false, or does nothing. Otherwise it forwards its arguments unchanged,
 * except that release dates arrive as millisecond longs and become Date objects. onCreate makes
 * sure a manager exists before the first call arrives.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Date;

/**
 * Serves the CloudBookmarksManager of the app's main process to other processes of the app
 * (CloudBookmarksManagerViaService binds to it). Runs in the main process.
 */
public class CloudBookmarksService extends Service {

	/**
	 * Calls from other processes arrive on this process's binder threads, so several of these
	 * methods can run at the same time.
	 */
	private final ICloudBookmarksServiceInterface.Stub mBinder = new ICloudBookmarksServiceInterface.Stub() {

		@Override
		public String addCustomBookmark(String json) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			// The JSON is parsed even when no manager exists. An unparsable bookmark, a missing
			// manager and a rejected add all give the caller null.
			CloudBookmark bookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(json);
			if (m == null || bookmark == null || !m.addBookmark(bookmark))
				return null;

			// the caller writes the bookmark's data (text / cut out) to this path
			if (bookmark.getCloudFile() == null)
				return null;
			return bookmark.getCloudFile().getFile().getAbsolutePath();
		}

		@Override
		public int getLastReadRawPageIdx(int pdfDocumentId) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			// 0 is returned when no manager exists, so the caller can't tell that case apart from
			// a stored index of 0.
			return m != null ? m.getLastReadRawPageIdx(pdfDocumentId) : 0;
		}

		@Override
		public void setLastReadPage(int pdfDocumentId, int rawPageIdx) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			if (m != null)
				m.setLastReadPage(pdfDocumentId, rawPageIdx);
		}

		@Override
		public boolean hasBookmark(int pdfDocumentId, int rawPageIdx) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			return m != null && m.hasBookmark(pdfDocumentId, rawPageIdx);
		}

		@Override
		public void setBookmark(int pdfDocumentId, int rawPageIdx, long releaseDate, int pageIdxAtScaleOne) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			// The long from the binder call is milliseconds since the epoch; it becomes the Date
			// the manager takes.
			if (m != null)
				m.setBookmark(pdfDocumentId, rawPageIdx, new Date(releaseDate), pageIdxAtScaleOne);
		}

		@Override
		public void unsetBookmark(int pdfDocumentId, int rawPageIdx) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			if (m != null)
				m.unsetBookmark(pdfDocumentId, rawPageIdx);
		}

		@Override
		public boolean hasAvBookmark(int pdfDocumentId, int rawPageIdx, String avId) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			return m != null && m.hasAvBookmark(pdfDocumentId, rawPageIdx, avId);
		}

		@Override
		public void setAvBookmark(int pdfDocumentId, int rawPageIdx, String avId) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			if (m != null)
				m.setAvBookmark(pdfDocumentId, rawPageIdx, avId);
		}

		@Override
		public void unsetAvBookmark(int pdfDocumentId, int rawPageIdx, String avId) {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			if (m != null)
				m.unsetAvBookmark(pdfDocumentId, rawPageIdx, avId);
		}

		@Override
		public void synchronize() {
			CloudBookmarksManager m = CloudBookmarksManager.get();
			if (m != null)
				m.synchronize();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		// started by a bind from another process before the main process set up its manager
		if (CloudBookmarksManager.get() == null)
			CloudBookmarksManager.init(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every client that binds receives this same stub instance.
		return mBinder;
	}
}
