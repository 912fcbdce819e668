/*
 * Keeps the bookmarks of one document issue, identified by group id, issue id and release date, in
 * memory and passes each change on to the shared BookmarksManager, usually followed by
 * manager.save(). Three structures are kept: an ordered list of all bookmarks, lists keyed by
 * bookmark type character, and a set of page indices that carry a non-screen-cut bookmark, which
 * hasBookmark(int) uses. Each mutator updates only some of these structures, so a bookmark's
 * visibility depends on the method that added it.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DocBookmarks {

	/**
	 * addBookmark inserts at the head, while putBookmark and putScreenCutBookmark append at the
	 * tail.
	 */
	LinkedList bookmarks = new LinkedList();
	/**
	 * Keys are boxed Character values that the constructor fills in advance, so get returns null
	 * only for unsupported types.
	 */
	Hashtable bookmarksByType = new Hashtable();
	/**
	 * Holds boxed Integer page indices; screen cuts are never recorded here.
	 */
	HashSet bookmarkedPages = new HashSet();
	BookmarksManager manager;
	int groupId;
	int issueId;
	Date releaseDate;
	
	public DocBookmarks(BookmarksManager manager, int groupId, int issueId, Date releaseDate){
		this.manager = manager;
		this.groupId = groupId;
		this.issueId = issueId;
		this.releaseDate = releaseDate;

		// Pre-creating an empty list for every supported type lets later calls add to the list
		// without a null check.
		char[] types = BookmarksManager.getSupportedBookmarkTypes();
        for (int i = 0; i < types.length; i++) {
			bookmarksByType.put(types[i], new LinkedList());
		}
	}

	public void addBookmark(Bookmark bookmark) {
		// Screen cuts are left out so that hasBookmark(int) reports only real page bookmarks.
		if(!bookmark.isScreenCut()) {
			bookmarkedPages.add(bookmark.getPageIdx());
		}
		bookmarks.add(0, bookmark);
		manager.save();
	}

	/**
	 * Searches only the per-type list, which is filled by putBookmark(Bookmark, int, int) and not
	 * by addBookmark.
	 */
	public Bookmark getBookmarkById(char bookmarkType, int bookmarkId) {
		List bms = getBookmarksByType(bookmarkType);
		if (bms == null)
			return null;

		for (Iterator iterator = bms.iterator(); iterator.hasNext(); ) {
			Bookmark b = (Bookmark) iterator.next();
			if (b.getId() == bookmarkId) {
				return b;
			}
		}
		return null;
	}

	public List getBookmarks() {
		return bookmarks;
	}

	public List getBookmarksByType(char type) {
		return (List) bookmarksByType.get(type);
	}

	/**
	 * Linear scan of the full list that returns null rather than an empty list when nothing
	 * matches, so callers must check for null.
	 */
	public List getBookmarksForPage(int pageIdx) {
		final List pageBookmarks = new ArrayList();
		for (Iterator iterator = bookmarks.iterator(); iterator.hasNext();) {
			Bookmark bm = (Bookmark) iterator.next();
			if (bm.getPageIdx() == pageIdx) {
				pageBookmarks.add(bm);
			}
		}

		if (pageBookmarks.isEmpty())
			return null;
		else
			return pageBookmarks;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getIssueId() {
		return issueId;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	public boolean hasBookmark(char bookmarkType, int bookmarkId) {
		return (getBookmarkById(bookmarkType, bookmarkId) != null);
	}

	/**
	 * The manager builds the bookmark from the bitmap; on a null result no local state changes.
	 */
	public Bookmark putBookmark(Bitmap b, int pageIdx) {
		Bookmark bookmark = manager.putBookmark(b, groupId, issueId, releaseDate.getTime(), pageIdx);
		if (bookmark == null) {
			return null;
		} else {
			bookmarkedPages.add(pageIdx);
			bookmarks.add(bookmark);
			manager.save();
			return bookmark;
		}
	}
	/**
	 * Same flow as putBookmark, but the page is not added to bookmarkedPages.
	 */
	public Bookmark putScreenCutBookmark(Bitmap b, int pageIdx) {
		Bookmark bookmark = manager.putScreenCut(b, groupId, issueId, releaseDate.getTime(), pageIdx);
		if (bookmark == null) {
			return null;
		} else {
			bookmarks.add(bookmark);
			manager.save();
			return bookmark;
		}
	}

	/**
	 * Drops every non-screen-cut bookmark on the page from both the manager and the list, while
	 * screen cuts on that page stay; iterator.remove avoids a ConcurrentModificationException.
	 */
	public void removeBookmark(int pageIdx) {
		bookmarkedPages.remove(pageIdx);

		for (Iterator iterator = bookmarks.iterator(); iterator.hasNext();) {
			Bookmark bookmark = (Bookmark) iterator.next();
			if (bookmark.getPageIdx() == pageIdx && !bookmark.isScreenCut()) {
				manager.removeBookmark(bookmark);
				iterator.remove();
			}
		}
		manager.save();
	}

	public void removeFromManager(Bookmark bookmark) {
		manager.removeBookmark(bookmark);
		manager.save();
	}

	public boolean hasBookmark(int pageIdx) {
		return bookmarkedPages.contains(pageIdx);
	}

	/**
	 * Updates only the type list and does not save; an unsupported type gives a null list and a
	 * NullPointerException.
	 */
	public void putBookmark(Bookmark bookmark, int groupId, int pageIdx) {
		manager.putCustomBookmark(bookmark, groupId, this.groupId, this.issueId, this.releaseDate.getTime(), pageIdx);
		((LinkedList)bookmarksByType.get(bookmark.getType())).add(bookmark);
	}

	/**
	 * Saves through removeFromManager and then clears the bookmark from both local lists;
	 * bookmarkedPages is left unchanged.
	 */
	public void removeBookmark(Bookmark removeBookmark) {
		removeFromManager(removeBookmark);
		bookmarks.remove(removeBookmark);
		((LinkedList)bookmarksByType.get(removeBookmark.getType())).remove(removeBookmark);
	}
}
