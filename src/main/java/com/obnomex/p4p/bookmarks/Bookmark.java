package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A local bookmark of a pdf page (or a screen cut of it) with its thumbnail.
 */
public class Bookmark {

	public interface BookmarkThumbListener {
		/**
		 * Called on the main thread when the thumbnail was loaded.
		 * @return true if the listener took the thumbnail
		 */
		boolean onBookmarkThumbAvailable(Bookmark bookmark);
	}

	private static final ExecutorService smThumbLoader = Executors.newSingleThreadExecutor();
	private static final Handler smHandler = new Handler(Looper.getMainLooper());

	int id;
	char type;
	int groupId;
	int issueId;
	long releaseDate;
	int pageIdx;
	int bookmarkGroupId;
	File thumbFile;

	private SoftReference<Bitmap> bitmapRef;
	private final List<WeakReference<BookmarkThumbListener>> thumbListeners = new ArrayList<WeakReference<BookmarkThumbListener>>();
	private boolean thumbLoading = false;

	Bookmark(int id, char type, int groupId, int issueId, long releaseDate, int pageIdx) {
		this.id = id;
		this.type = type;
		this.groupId = groupId;
		this.issueId = issueId;
		this.releaseDate = releaseDate;
		this.pageIdx = pageIdx;
	}

	public int getId() {
		return id;
	}

	public char getType() {
		return type;
	}

	public boolean isScreenCut() {
		return type == BookmarksManager.TYPE_SCREEN_CUT;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getIssueId() {
		return issueId;
	}

	public Date getReleaseDate() {
		return new Date(releaseDate);
	}

	/** index of the page, starting with 0 */
	public int getPageIdx() {
		return pageIdx;
	}

	/** number of the page as shown to the user, starting with 1 */
	public int getDisplayedPageNo() {
		return pageIdx + 1;
	}

	/**
	 * Returns the thumbnail if it is loaded. Otherwise it is loaded in the background
	 * and the listener (if not null) is called when it is available.
	 */
	public synchronized Bitmap getBitmap(BookmarkThumbListener listener) {
		Bitmap bitmap = bitmapRef == null ? null : bitmapRef.get();
		if (bitmap != null || thumbFile == null) {
			return bitmap;
		}
		if (listener != null) {
			thumbListeners.add(new WeakReference<BookmarkThumbListener>(listener));
		}
		if (!thumbLoading) {
			thumbLoading = true;
			smThumbLoader.execute(new Runnable() {
				@Override
				public void run() {
					loadThumb();
				}
			});
		}
		return null;
	}

	synchronized void setBitmap(Bitmap bitmap) {
		bitmapRef = bitmap == null ? null : new SoftReference<Bitmap>(bitmap);
	}

	private void loadThumb() {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
		} catch (Throwable t) {
		}
		final List<WeakReference<BookmarkThumbListener>> listeners;
		synchronized (this) {
			thumbLoading = false;
			setBitmap(bitmap);
			listeners = new ArrayList<WeakReference<BookmarkThumbListener>>(thumbListeners);
			thumbListeners.clear();
		}
		if (bitmap == null) {
			return;
		}
		smHandler.post(new Runnable() {
			@Override
			public void run() {
				for (WeakReference<BookmarkThumbListener> ref : listeners) {
					BookmarkThumbListener l = ref.get();
					if (l != null) {
						l.onBookmarkThumbAvailable(Bookmark.this);
					}
				}
			}
		});
	}
}
