/*
 * Stores and looks up reader bookmarks in the cloud store behind CloudManager: page bookmarks,
 * audio/video bookmarks, article bookmarks and the last-read page. A bookmark can live in two
 * forms. One is a key-value entry whose key encodes the document and the page. The other is a
 * cloud file whose metadata carries the same facts. The list methods read both forms and turn each
 * entry into a CloudBookmark through the static factory. init builds the one shared instance that
 * get returns, so setFactory must run before init to affect that instance. Most calls return an
 * empty or default result while CloudManager is not initialized, and uiEvent turns cloud events
 * into an "evBookmarksUpdated" broadcast.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloudBookmarksManager implements EvReceiver {

    public static final String TAG = "CBM";

    /**
     * Last-read keys are "lrp_" followed by the document id, so document 42 uses "lrp_42". The
     * value stored under it is a 1-based page number.
     */
    public static final String LAST_READ_PAGE_KEY_PREFFIX = "lrp_";
    public static final String LAST_READ_PAGE_KEY_FORMAT = LAST_READ_PAGE_KEY_PREFFIX + "%1$s";
    /**
     * Page keys are "bmp_<doc>_<pageNumber>" and use a 1-based page number. Audio/video keys are
     * "av_<doc>_<rawPageIdx>_<avId>" and use the 0-based index. For document 42, first page and
     * item "x", these give "bmp_42_1" and "av_42_0_x".
     */
    public static final String BOOKMARK_KEY_PREFFIX = "bmp_";
    public static final String AV_BOOKMARK_KEY_PREFFIX = "av_";
    public static final String BOOKMARK_KEY_FORMAT = BOOKMARK_KEY_PREFFIX + "%1$s_%2$s";
    public static final String AV_BOOKMARK_KEY_FORMAT = AV_BOOKMARK_KEY_PREFFIX + "%1$s_%2$s_%3$s";
    public static final String LAST_READ_PDF_KEY = "lrpdf";

    public static final String KEY_TYPE = "cbType";
    public static final String KEY_REQUIRE_PDF = "cbRequirePdf";
    public static final String KEY_PDF_GROUP_ID = "cbPdfGroupId";
    public static final String KEY_PDF_DOCUMENT_ID = "cbPdfId";
    public static final String KEY_RELEASE_DATE = "cbReleaseDate";
    public static final String KEY_TIMESTAMP = "cbTimestamp";
    public static final String KEY_RAW_PAGE_NUMBER = "cbRawPageNo";
    public static final String KEY_ARTICLE_ID = "cbArticleId";
    public static final String KEY_PLATFORM = "cbPlatform";
    public static final String KEY_CLOUD_FILE = "cbCloudFile";
    public static final String KEY_CLOUDKV = "cbCloudKV";

    /**
     * These are metadata names read from cloud files. The type decides whether a ready file
     * triggers an update event. The issue id ties a file to a document in getBookmarksForPdf.
     */
    public static final String META_KEY_TYPE = "Type";
    public static final String META_KEY_REQUIRE_PDF = "Requireissue";
    public static final String META_KEY_GROUP_ID = "Groupid";
    public static final String META_KEY_PDF_DOCUMENT_ID = "Issueid";
    public static final String META_KEY_PAGE_ID = "Pageid";
    public static final String META_KEY_TIMESTAMP = "Timestamp";
    public static final String META_KEY_ARTICLE_ID = "Articleid";
    public static final String META_KEY_PLATFORM = "Platform";


    /**
     * This is replaced on each init call. It stays null when init returns early because cloud
     * bookmarks are switched off, so callers of get must allow for null.
     */
    private static CloudBookmarksManager mSingleton;
    /**
     * Both the manager instance and every CloudBookmark built from a stored entry come from this
     * factory.
     */
    private static CloudBookmarksManagerFactory mFactory = new CloudBookmarksManagerFactory();


    protected CloudBookmarksManager() {
        super();
    }

    public static CloudBookmarksManager get() {
        return (mSingleton);
    }

    public static CloudBookmarksManagerFactory getFactory() {
        return (mFactory);
    }

    /**
     * When cloud bookmarks are off, nothing changes. Otherwise any existing instance is shut down
     * before a new one is created: a direct instance inside the app process, and a service-backed
     * one in any other process.
     */
    public static void init(Context context ) {
        if (!C.USES_CLOUD_BOOKMARKS ) return;
        if (mSingleton != null ) mSingleton.shutdown();

        // This check runs after the old instance has been shut down. If it throws, mSingleton
        // still points at that shut-down instance.
        if (!C.USES_CLOUD ) throw(new IllegalStateException( "Cloud bookmark require C.USES_CLOUD = true" ));


        if (GlobalAppMonitor.isInAppProcess( context )) mSingleton = mFactory.createCloudBookmarksManagerInstance( context ); 
        else mSingleton = mFactory.createCloudBookmarksManagerViaServiceInstance( context );
    }



    /**
     * Factory für generierung
     * @param factory
     */
    public static void setFactory( CloudBookmarksManagerFactory factory ) { mFactory = factory; }
    /************************************************************************************
     * Darstellung + Benachrichtigungen
     ************************************************************************************/


    public void shutdown() {}

    /**
     * Listeners receive this manager as the event data.
     */
    protected void fireBookmarksUpdatedEvent() {
        EV.post( "evBookmarksUpdated", this);
    }

    /************************************************************************************
     * Oeffentliche API
     ************************************************************************************/

    public boolean addBookmark( CloudBookmark bookmark ) {
        // ok becomes true once at least one part has been written. A bookmark with neither a file
        // nor a key-value entry yields false, as does an uninitialized CloudManager.
        boolean ok = false;
        if (!CloudManager.isInitialized( )) return ( ok );

        if (bookmark.getCloudFile() != null) {
            CloudManager.get().putFile(bookmark.getCloudFile());
            ok = true;
        }
        if (bookmark.getCloudKV() != null ) {
            CloudManager.get().putKV(bookmark.getCloudKV());
            ok = true;
        }

        return (ok);
    }

    /**
     * Builds the list from scratch on each call, from key-value entries first and then from files.
     * The has… and unset… article lookups and removeAllForPdf all depend on this scan.
     */
    public List<CloudBookmark> getAllBookmarks( boolean exportableOnly ) {
        List<CloudBookmark> bookmarks = new ArrayList<>();
        if (!CloudManager.isInitialized()) return (bookmarks);
        try {
            // Alte Struktur
            List<CloudKV> valueList = CloudManager.get().getValues();
            for (CloudKV val : valueList) {
                CloudBookmark b = mFactory.createCloudBookmark(val);
                // Entries are skipped when the factory returns null or the bookmark lacks a
                // document or a document group.
                if ((b == null) || (b.getPdfDocument() == null) || (b.getPdfDocument().getGroup() == null)) {
                    continue;
                }

                // With exportableOnly, only bookmarks whose PDF has already been downloaded are
                // kept.
                if (exportableOnly) {
                    if (b.isPdfDownloaded()) bookmarks.add(b);
                } else {
                    bookmarks.add(b);
                }
            }
            // Neue Struktur
            List<CloudFile> fileList = CloudManager.get().getFiles();
            for (CloudFile file : fileList) {
                CloudBookmark b = mFactory.createCloudBookmark(file);

                if ((b == null) || (b.getPdfDocument() == null) || (b.getPdfDocument().getGroup() == null)) {
                    continue;
                }

                if (exportableOnly) {
                    if (b.isPdfDownloaded()) bookmarks.add(b);
                } else {
                    bookmarks.add(b);
                }
            }
            // Both sources are merged into one list ordered by the comparator for latest
            // timestamp.
            if (bookmarks.size() > 1) Collections.sort(bookmarks, CloudBookmark.getComparatorByLatestTimestamp());

        } catch (Throwable tr ) { tr.printStackTrace(); }
        return (bookmarks);
    }

    public CloudBookmark getBookmarkById( String id) {
        if (!CloudManager.isInitialized()) return (null);
        try {
            // A key-value entry wins over a file with the same name, so the file is looked up only
            // when no such entry exists.
            CloudKV value = CloudManager.get().getValue(id);
            if (value != null) return ( mFactory.createCloudBookmark(value) );
            CloudFile fileByName = CloudManager.get().getFileByName(id);
            if (fileByName != null) return ( mFactory.createCloudBookmark(fileByName) );
        } catch (Throwable tr ) {
            tr.printStackTrace();
        }
        return (null);
    }

    public SparseArray<List<CloudBookmark>> getBookmarksByPdf( boolean exportableOnly ) {
        // Keys are document ids. Each list keeps the order that getAllBookmarks produced.
        SparseArray<List<CloudBookmark>> bookmarkMap = new SparseArray<>();
        List<CloudBookmark> bookmarks = getAllBookmarks( exportableOnly );
        for (CloudBookmark b : bookmarks) {
            List<CloudBookmark> pdfBookmarks = bookmarkMap.get(b.getPdfDocumentId());
            if (pdfBookmarks == null) {
                pdfBookmarks = new ArrayList<>();
                bookmarkMap.put(b.getPdfDocumentId(), pdfBookmarks);
            }
            pdfBookmarks.add(b);
        }
        return (bookmarkMap);
    }

    public List<CloudBookmark> getBookmarksForPdf( int pdfId ) {
        List<CloudBookmark> bookmarks = new ArrayList<>();
        if (!CloudManager.isInitialized()) return (bookmarks);
        try {
            String pdfIdStr = Integer.toString( pdfId);
            // The trailing underscore keeps document 42 from matching keys of document 420:
            // "bmp_42_" is not a prefix of "bmp_420_3".
            String bookmarkBasePath = BOOKMARK_KEY_PREFFIX + pdfIdStr + "_";
            List<CloudKV> valueList = CloudManager.get().getValues();
            for (CloudKV val : valueList) {
                if ( val.key().startsWith( bookmarkBasePath ) ) {
                    CloudBookmark b = mFactory.createCloudBookmark( val);
                    if ((b != null) &&
                        (b.getPdfDocument() != null) &&
                        (b.getPdfDocument().getGroup() != null)) {
                        bookmarks.add(b);
                    }
                } else if ( val.key().startsWith(AV_BOOKMARK_KEY_PREFFIX)) {
                    // The same underscore rule applies here, so "av_42_" matches "av_42_0_x" but
                    // not "av_420_0_x".
                    String avBookmarkBasePath = AV_BOOKMARK_KEY_PREFFIX+pdfIdStr+"_";
                    if (val.key().startsWith(avBookmarkBasePath)) {
                        CloudBookmark b = mFactory.createCloudBookmark(val);
                        if ((b != null) &&
                            (b.getPdfDocument() != null) &&
                            (b.getPdfDocument().getGroup() != null)) {
                            bookmarks.add(b);
                        }
                    }
                }
            }
            List<CloudFile> fileList = CloudManager.get().getFiles();
            for (CloudFile file : fileList) {
                // The "-1" default means a file with no issue id is matched only when pdfId is -1.
                String bookmarkId = file.getMeta( META_KEY_PDF_DOCUMENT_ID,"-1" );
                if ( pdfIdStr.equals( bookmarkId ) ) {
                    CloudBookmark b =  mFactory.createCloudBookmark( file);
                    if ((b != null) && (b.getPdfDocument() != null) && (b.getPdfDocument().getGroup() != null)) {
                        bookmarks.add( b );
                    }
                }
            }
            // Key-value and file bookmarks for the document are sorted together by latest
            // timestamp.
            if (bookmarks.size() > 1 ) Collections.sort( bookmarks, CloudBookmark.getComparatorByLatestTimestamp() );
        } catch (Throwable tr) { tr.printStackTrace(); }
        return (bookmarks);
    }

    /**
     * Returns 0 when uninitialized or on any error, -1 when no record exists, and otherwise the
     * stored page number minus one. A stored "5" yields 4, so a result of 0 can mean either page
     * index 0 or a failure.
     */
    public int getLastReadRawPageIdx( int pdfDocumentId ) {
        if (!CloudManager.isInitialized()) return (0);
        int lastReadRawPageIdx;
        try {
            String key = String.format( LAST_READ_PAGE_KEY_FORMAT, pdfDocumentId);
            CloudKV cKV = CloudManager.get().getValue( key );
            if ( cKV == null ) return (-1);
            int lastReadPageNr = Integer.parseInt(cKV.val());
            lastReadRawPageIdx = lastReadPageNr - 1; // -1: PageNo -> PageIdx
        } catch ( Throwable tr ) {
            Log.e( TAG, "getLastReadPage", tr);
            return (0);
        }
        return (lastReadRawPageIdx);
    }

    /**
     * Matches on document id and article id among bookmarks of type "text_article", with a full
     * store scan on each call.
     */
    public boolean hasArticleBookmark( final int pdfDocumentId, final String  articleId ) {
        List<CloudBookmark> bookmarks = getAllBookmarks( false );
        if ( bookmarks == null ) return false;
        for ( int i=0; i < bookmarks.size(); i++ ) {
            final CloudBookmark bookmark = bookmarks.get(i);
            if (bookmark.getType().equals( "text_article") ) {
                if (bookmark.getPdfDocumentId() == pdfDocumentId ) {
                    if ( bookmark.getArticleId().equals(articleId) ) return ( true );
                }
            }
        }
        return ( false );
    }

    public boolean hasAvBookmark( final int pdfDocumentId, final int rawPageIdx, final String  avId ) {
        if (!CloudManager.isInitialized()) return (false);
        CloudKV bKV;
        try {
            // The raw 0-based index goes into the key unchanged, unlike hasBookmark, which
            // converts it to a page number.
            final String key = String.format(AV_BOOKMARK_KEY_FORMAT, pdfDocumentId, rawPageIdx, avId );
            bKV = CloudManager.get().getValue( key);
            // An entry marked deleted counts as absent.
            return ( ( bKV != null ) && ( !bKV.isDeleted() ) );
        } catch ( Throwable tr ) {
            Log.e( TAG, "hasAvBookmark", tr);
            return (false);
        }
    }
    public boolean hasBookmark( int pdfDocumentId, int rawPageIdx ) {
        if (!CloudManager.isInitialized()) return (false);
        CloudKV bKV;
        // The index is converted to the 1-based number used in setBookmark keys, so rawPageIdx 0
        // of document 42 is looked up as "bmp_42_1".
        int rawPageNumber = rawPageIdx + 1;
        try {
            String key = String.format( BOOKMARK_KEY_FORMAT, pdfDocumentId, rawPageNumber );
            bKV = CloudManager.get().getValue( key);
            return ( ( bKV != null ) && ( !bKV.isDeleted() ) );
        } catch ( Throwable tr ) {
            Log.e( TAG, "hasBookmark", tr);
            return (false);
        }
    }

    /**
     * Every matching bookmark is deleted one by one. Any error stops the loop silently and can
     * leave some bookmarks in place.
     */
    public void removeAllForPdf( int pdfDocumentId ) {
        if (!CloudManager.isInitialized()) return;
        List<CloudBookmark> bookmarks;
        try { bookmarks = getAllBookmarks( false );
            for ( int i=0; i < bookmarks.size(); i++ ) {
                CloudBookmark bookmark = bookmarks.get(i);
                if ( bookmark.getPdfDocumentId() == pdfDocumentId ) removeBookmark( bookmark );
            }
        } catch ( Throwable tr ) {}
    }

    /**
     * A bookmark may carry a key-value entry, a file, or both, and each part present is deleted.
     */
    public void removeBookmark( CloudBookmark bookmark ) {
        if (!CloudManager.isInitialized( )) return;
        if (bookmark.mCloudKV != null) bookmark.mCloudKV.delete();
        if (bookmark.mCloudFile != null) bookmark.mCloudFile.delete();

    }

    /**
     * The factory's bookmark must carry a cloud file, because that file's local path is used here.
     * Its data is written to that path before addBookmark stores the file and any key-value entry.
     */
    public boolean setArticleBookmark( int pdfDocumentId, int pdfGroupId, Date releaseDate, int pageIdxAtScaleOne, String articleId, String platform ) {
        CloudBookmark cBookmark = getFactory().createCloudBookmarkArticle(platform, pdfDocumentId, pdfGroupId, releaseDate, pageIdxAtScaleOne, articleId);
        cBookmark.saveDataToPath(cBookmark.getCloudFile().getFile().getAbsolutePath());

        return ( addBookmark( cBookmark ) );
    }

    public void setAvBookmark( int pdfDocumentId, int rawPageIdx, String avId ) {
        if (!CloudManager.isInitialized()) return;
        try {
            final String key = String.format( AV_BOOKMARK_KEY_FORMAT, pdfDocumentId, rawPageIdx, avId );
            // The value is the factory timestamp, so setting the same key again overwrites the
            // earlier time.
            CloudManager.get().putKV( key, Long.toString( getFactory().getTimestamp() ) ); // Timestamp
        } catch ( Throwable tr ) {
            Log.e( TAG, "setAvBookmark", tr);
          }
    }
    public void setBookmark( int pdfDocumentId, int rawPageIdx, Date releaseDate, int pageIdxAtScaleOne ) {
        if (!CloudManager.isInitialized()) return;
        int rawPageNumber = rawPageIdx + 1;
        try {
            // Only the document id and page number form the key, and the value is the factory
            // timestamp.
            String key = String.format( BOOKMARK_KEY_FORMAT, pdfDocumentId, rawPageNumber );
            CloudManager.get().putKV( key, Long.toString( getFactory().getTimestamp() ) ); // Timestamp
        } catch ( Throwable tr ) {
            Log.e( TAG, "setBookmark", tr);
        }
    }

    public void setLastReadPage(int pdfDocumentId, int rawPageIdx ) {
        if (!CloudManager.isInitialized( )) return;
        // The page is stored 1-based, which getLastReadRawPageIdx reverses when reading.
        int pageNr = rawPageIdx +1;
        try {
            String key = String.format( LAST_READ_PAGE_KEY_FORMAT, pdfDocumentId);
            CloudManager.get().putKV( key, Integer.toString( pageNr ) ); // PageNr
        } catch (Throwable tr) {
            Log.e( TAG, "setLastReadPage", tr);
        }
    }


    /************************************************************************************
     * CloudManager
     ************************************************************************************/

    public void synchronize() {
        // This checks get() for null rather than isInitialized.
        if (CloudManager.get() != null) CloudManager.get().syncSaveAndUpdate();
    }

    /************************************************************************************
     * Sonstiges
     ************************************************************************************/

    @Override
    public boolean uiEvent( String evt, Object data ) {
        // Every branch still returns true, so the event is reported as handled whatever its name.
        if (evt.equals("evCloudManagerInitialized")) {
            fireBookmarksUpdatedEvent();
        } else if (evt.equals( "evCloudManagerSync")) {
            CloudSync cSync = (CloudSync)data;
            // A sync fires an update only when values or the file index were actually downloaded.
            if ((cSync.valuesDownloaded() ) || (cSync.fileIndexDownloaded())) {
                fireBookmarksUpdatedEvent();
            }
        } else if (evt.equals( "evCloudManagerFileReady" )) {
            CloudFile cFile = (CloudFile)data;
            // Files without type metadata default to "bookmark". Only "cut_out" and "text_cut"
            // files fire an update when ready.
            String cType = cFile.getMeta(META_KEY_TYPE, "bookmark");
            if ((cType.equals( "cut_out" )) || (cType.equals( "text_cut" ))) {
                fireBookmarksUpdatedEvent();
            }
        }

        return (true);
    }

    /**
     * Deletes the first "text_article" bookmark with this document and article id, and returns
     * true. Any further duplicates stay in place.
     */
    public boolean unsetArticleBookmark( int pdfDocId, String articleId ) {
        List<CloudBookmark> bookmarks = getAllBookmarks( false );
        if ( bookmarks == null ) return false;
        for ( int i=0; i < bookmarks.size(); i++ ) {
            CloudBookmark bookmark = bookmarks.get(i);

            if (bookmark.getType().equals( "text_article") ) {
                if (bookmark.getPdfDocumentId() == pdfDocId ) {
                    if ( bookmark.getArticleId().equals(articleId) ) {
                        bookmark.delete();
                        return ( true );
                    }
                }
            }
        }
        return ( false );
    }

    public void unsetAvBookmark( int pdfDocId, int rawPageIdx, String avId ) {
        if (!CloudManager.isInitialized( )) return;

        try {
            // The key is built the same way as in setAvBookmark, so only an entry written with the
            // same raw index is found.
            String key = String.format( AV_BOOKMARK_KEY_FORMAT, pdfDocId, rawPageIdx, avId );
            CloudKV cKV = CloudManager.get().getValue( key );
            // A missing entry leaves nothing to delete, and the call does nothing.
            if ( cKV == null ) return;
            cKV.delete();
        } catch ( Throwable tr ) {
            Log.e("CBM", "unsetAvBookmark", tr);
        }
    }

    public void unsetBookmark( int pdfDocId, int rawPageIdx ) {
        if (!CloudManager.isInitialized( )) return;
        // The same 1-based conversion as in setBookmark, so the key matches the one written there.
        int pageNr = rawPageIdx + 1;
        try {
            String key = String.format( BOOKMARK_KEY_FORMAT, pdfDocId, pageNr );
            CloudKV cKV = CloudManager.get().getValue( key );
            if ( cKV == null ) return;
            cKV.delete();
        } catch ( Throwable tr ) {
            Log.e("CBM","unsetBookmark", tr);
        }
    }

    /**
     * Searches article bookmarks across all documents and ignores which document they belong to.
     */
    public boolean hasArticleBookmark( String articleId ) {
        List<CloudBookmark> bookmarks = getAllBookmarks( false );
        if ( bookmarks == null ) return false;
        for ( int i=0; i < bookmarks.size(); i++ ) {
            CloudBookmark bookmark = bookmarks.get(i);
            if (bookmark.getType().equals( "text_article") ) {
                if ( bookmark.getArticleId().equals(articleId) ) return ( true );
            }
        }
        return ( false );
    }

    /**
     * Deletes the first "text_article" bookmark with this article id in any document. Other
     * matches stay in place.
     */
    public boolean unsetArticleBookmark( String articleId ) {
        List<CloudBookmark> bookmarks = getAllBookmarks( false );
        if ( bookmarks == null ) return false;
        for ( int i=0; i < bookmarks.size(); i++ ) {
            CloudBookmark bookmark = bookmarks.get(i);
            if (bookmark.getType().equals( "text_article") ) {
                if ( bookmark.getArticleId().equals(articleId) ) {
                    bookmark.delete();
                    return ( true );
                }
            }
        }
        return ( false );
    }

}
