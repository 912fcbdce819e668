/*
 * Keeps the app's local bookmarks in memory and mirrors them in a directory under the base storage
 * dir: one JSON index listing every bookmark, plus one JPEG thumbnail per bookmark named after its
 * id. get() creates a single shared instance lazily once storage exists, and its constructor loads
 * the index. Bookmarks are added through put or putCustomBookmark, which hand out ids above the
 * highest id seen. Removals delete the thumbnail at once, but only save() rewrites the index; some
 * methods call it themselves, and removeBookmark and put leave it to the caller. Every method that
 * touches the list synchronizes on the instance.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import com.obnomex.p4p.App;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The local bookmarks of all documents: stored as a JSON index plus one JPEG
 * thumbnail per bookmark in the "bookmarks" dir of the base storage dir.
 */
public class BookmarksManager {

	public static final char TYPE_PAGE = 'p';
	public static final char TYPE_SCREEN_CUT = 'c';

	private static final String DIR_NAME = "bookmarks";
	private static final String INDEX_FILE_NAME = "bookmarks.json";
	private static final int THUMB_JPEG_QUALITY = 80;

	/**
	 * Stays null until a get() finds a base storage dir, so a caller that got null can try again
	 * with a later get().
	 */
	private static BookmarksManager smInstance;

	private File mDir;
	private final List<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	/**
	 * Highest id loaded or handed out. New bookmarks take the next value, so ids stay unique only
	 * while the index has been read before adding.
	 */
	private int mLastId = 0;

	protected BookmarksManager(File dir) {
		mDir = dir;
		loadData();
	}

	/** the manager; null while the app has no storage */
	public static synchronized BookmarksManager get() {
		// Because creation happens inside the synchronized method, two threads can't each build a
		// manager and load the index twice.
		if (smInstance == null) {
			App app = App.get();
			File base = app == null ? null : app.getBaseStorageDir();
			if (base == null) {
				return null;
			}
			smInstance = new BookmarksManager(new File(base, DIR_NAME));
		}
		return smInstance;
	}

	public static char[] getSupportedBookmarkTypes() {
		return new char[]{TYPE_PAGE, TYPE_SCREEN_CUT};
	}

	/** (Re)loads the bookmarks from the storage */
	public synchronized void loadData() {
		// Clearing first makes a reload replace the list instead of appending to it. A missing
		// index leaves the manager empty with ids starting at 1. If parsing fails partway, the
		// entries read before the failure stay.
		mBookmarks.clear();
		mLastId = 0;
		File index = new File(mDir, INDEX_FILE_NAME);
		if (!index.isFile()) {
			return;
		}
		try {
			JSONArray arr = new JSONArray(readFile(index));
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				// Only the first character of the stored type string is kept. bookmarkGroupId is
				// read with optInt, so entries written without it get 0.
				Bookmark bm = new Bookmark(o.getInt("id"), o.getString("type").charAt(0),
						o.getInt("groupId"), o.getInt("issueId"), o.getLong("releaseDate"), o.getInt("pageIdx"));
				bm.bookmarkGroupId = o.optInt("bookmarkGroupId");
				bm.thumbFile = getThumbFile(bm.id);
				mBookmarks.add(bm);
				// Keeps the maximum, not the last id: ids 3, 7, 5 leave mLastId at 7, so the next
				// put uses 8.
				mLastId = Math.max(mLastId, bm.id);
			}
		} catch (Throwable t) {
		}
	}

	/** Writes the bookmarks to the storage */
	public synchronized void save() {
		try {
			JSONArray arr = new JSONArray();
			for (Bookmark bm : mBookmarks) {
				JSONObject o = new JSONObject();
				o.put("id", bm.id);
				o.put("type", String.valueOf(bm.type));
				o.put("groupId", bm.groupId);
				o.put("issueId", bm.issueId);
				o.put("releaseDate", bm.releaseDate);
				o.put("pageIdx", bm.pageIdx);
				o.put("bookmarkGroupId", bm.bookmarkGroupId);
				arr.put(o);
			}
			// Creates the directory for the very first save, before any thumbnail has been
			// written.
			mDir.mkdirs();
			// The text goes to a temporary file that is then renamed over the index, so a failure
			// while writing leaves the previous index in place.
			File tmp = new File(mDir, INDEX_FILE_NAME + ".tmp");
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				fos.write(arr.toString().getBytes("UTF-8"));
			} finally {
				fos.close();
			}
			tmp.renameTo(new File(mDir, INDEX_FILE_NAME));
		} catch (Throwable t) {
		}
	}

	public synchronized List getAllBookmarks() {
		// Returns a copy, so callers can iterate or change it without holding the lock.
		return new ArrayList<Bookmark>(mBookmarks);
	}

	/** the bookmarks of a document; null if it has none */
	public synchronized DocBookmarks getBookmarksByDocId(int docId) {
		// Builds a new DocBookmarks on each call from the bookmarks whose issueId matches. Group
		// id and release date come from the first match. A bookmark joins bookmarksByType only
		// when the map already holds a list for its type. Only bookmarks that are not screen cuts
		// add their page to bookmarkedPages.
		DocBookmarks doc = null;
		for (Bookmark bm : mBookmarks) {
			if (bm.issueId != docId) {
				continue;
			}
			if (doc == null) {
				doc = new DocBookmarks(this, bm.groupId, docId, bm.getReleaseDate());
			}
			doc.bookmarks.add(bm);
			List byType = (List) doc.bookmarksByType.get(bm.type);
			if (byType != null) {
				byType.add(bm);
			}
			if (!bm.isScreenCut()) {
				doc.bookmarkedPages.add(bm.pageIdx);
			}
		}
		return doc;
	}

	/** Adds a page bookmark; null if its thumbnail could not be stored */
	public Bookmark putBookmark(Bitmap b, int groupId, int issueId, long releaseDate, int pageIdx) {
		return put(TYPE_PAGE, b, groupId, issueId, releaseDate, pageIdx);
	}

	/** Adds a screen cut of a page; null if the cut could not be stored */
	public Bookmark putScreenCut(Bitmap b, int groupId, int issueId, long releaseDate, int pageIdx) {
		return put(TYPE_SCREEN_CUT, b, groupId, issueId, releaseDate, pageIdx);
	}

	/** Adds a bookmark created outside, keeping its type, and saves */
	public synchronized void putCustomBookmark(Bookmark bookmark, int bookmarkGroupId, int groupId, int issueId, long releaseDate, int pageIdx) {
		// An id of 0 or below gets the next free id. A positive id is kept and raises mLastId if
		// it is higher: with mLastId 5 and id 9, mLastId becomes 9.
		if (bookmark.id <= 0) {
			bookmark.id = ++mLastId;
		}
		mLastId = Math.max(mLastId, bookmark.id);
		bookmark.bookmarkGroupId = bookmarkGroupId;
		bookmark.groupId = groupId;
		bookmark.issueId = issueId;
		bookmark.releaseDate = releaseDate;
		bookmark.pageIdx = pageIdx;
		bookmark.thumbFile = getThumbFile(bookmark.id);
		// A bookmark already in the list (by Bookmark's equals) only has its fields updated before
		// the save.
		if (!mBookmarks.contains(bookmark)) {
			mBookmarks.add(bookmark);
		}
		save();
	}

	/** Removes a bookmark and its thumbnail (call save() afterwards) */
	public synchronized void removeBookmark(Bookmark bookmark) {
		// The thumbnail is deleted only if the bookmark was in the list, so an unknown bookmark
		// leaves the files untouched.
		if (mBookmarks.remove(bookmark)) {
			getThumbFile(bookmark.id).delete();
		}
	}

	/** Removes all bookmarks of a document and saves */
	public synchronized void removeBookmarksForDoc(int docId) {
		boolean removed = false;
		// Removing through the iterator allows deletion while looping. The index is saved only if
		// at least one bookmark matched.
		for (Iterator<Bookmark> it = mBookmarks.iterator(); it.hasNext(); ) {
			Bookmark bm = it.next();
			if (bm.issueId == docId) {
				it.remove();
				getThumbFile(bm.id).delete();
				removed = true;
			}
		}
		if (removed) {
			save();
		}
	}

	private synchronized Bookmark put(char type, Bitmap b, int groupId, int issueId, long releaseDate, int pageIdx) {
		// The id is taken as mLastId + 1 but reserved only at the end, so a failed thumbnail write
		// returns null without using it up. With a null bitmap, no file is written, yet thumbFile
		// still names the id's path. The index is not saved here.
		Bookmark bm = new Bookmark(mLastId + 1, type, groupId, issueId, releaseDate, pageIdx);
		bm.thumbFile = getThumbFile(bm.id);
		if (b != null) {
			try {
				mDir.mkdirs();
				FileOutputStream fos = new FileOutputStream(bm.thumbFile);
				try {
					if (!b.compress(Bitmap.CompressFormat.JPEG, THUMB_JPEG_QUALITY, fos)) {
						return null;
					}
				} finally {
					fos.close();
				}
			} catch (Throwable t) {
				bm.thumbFile.delete();
				return null;
			}
			bm.setBitmap(b);
		}
		mLastId = bm.id;
		mBookmarks.add(bm);
		return bm;
	}

	private File getThumbFile(int id) {
		return new File(mDir, id + ".jpg");
	}

	private static String readFile(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int read;
			// Copies in 8 KB chunks until read reports end of stream, then decodes the whole
			// content as UTF-8.
			while ((read = in.read(buf)) > 0) {
				out.write(buf, 0, read);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
