/*
 * Chooses which downloaded issues the old-issues auto-delete task removes, and counts downloads to
 * decide when to show a popup about auto-deletion. getDocsToRemove walks the archive sorted by
 * release date and selects issues older than the cutoff, skipping supplements, brochures and any
 * issue with cloud or local bookmarks. shouldDisplayPopupAfterDocumentDownloaded keeps a download
 * counter in preferences that fires once.
 */
package com.obnomex.epaper.model;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.OldIssuesAutoDeleteTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BaseAutoDeleteTask extends OldIssuesAutoDeleteTask {

    private static final String AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER = "prefAutoDeleteIssueDownloaded";
    public static final int AUTO_DELETE_ISSUES_DOWNLOADED_POPUP = 14; // 14 Issues

    @Override
    protected List<PdfDocument> getDocsToRemove(Date today, int minDaysOld) {
        List<PdfDocument> sortedDocs = new ArrayList<>(App.get().archive().getDocuments());
        Collections.sort(sortedDocs, PdfDocument.RELEASE_DATE_COMPARATOR);

        List<PdfDocument> docsToDelete = new ArrayList<>();
        BaseRegionModel region = BaseApp.get().regionModel();

        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.DATE, -minDaysOld);
        Date timePoint = cal.getTime();
        for (PdfDocument doc : sortedDocs) {
            ZipDir zipDir = App.get().getZipDirForDoc(doc);
            if (zipDir.getStatus() != 3 || (region != null
                    && (region.isProspekte(doc.getGroup()) || region.isBeilage(doc.getGroup())))) {
                continue;
            }
            // File exist, check date first by doc, then by file.
            if (doc.getReleaseDateFull() != null && doc.getReleaseDateFull().before(timePoint)) {
                if (!pdfHasBookmarks(doc.getId())) {
                    docsToDelete.add(doc);
                }
                continue;
            }
            // Each PDF file modified before the cutoff adds the document again, so one document
            // can appear more than once.
            File[] listFiles = zipDir.listFiles(String.valueOf(doc.getId()), "pdf");
            for (File file : listFiles) {
                Date issueDate = new Date(file.lastModified());
                if (issueDate.before(timePoint)) {
                    if (!pdfHasBookmarks(doc.getId())) {
                        docsToDelete.add(doc);
                    }
                }
            }
        }
        return docsToDelete;
    }

    /**
     * Cloud bookmarks are checked before local ones; any exception counts as no bookmarks, which
     * leaves the document eligible for deletion.
     */
    private boolean pdfHasBookmarks(int docId) {

        try {
            if (CloudBookmarksManager.get() != null && CloudBookmarksManager.get().getBookmarksForPdf(docId).size() > 0) {
                return true;
            }
            DocBookmarks bookmarks = BookmarksManager.get().getBookmarksByDocId(docId);
            if (bookmarks != null) {
                if (bookmarks.getBookmarks() != null && !bookmarks.getBookmarks().isEmpty()) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }

        return false;
    }

    /**
     * The counter grows by one per call until it reaches 14 and then stays there. E.g. stored 13
     * becomes 14, is saved and returns true; stored 14 computes 15, nothing is saved and false is
     * returned, so the popup fires only once.
     */
    public static boolean shouldDisplayPopupAfterDocumentDownloaded(ZipDir zip) {
        int counter = App.getPreferences().getInt(AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER, 0) + 1;
        if (counter == AUTO_DELETE_ISSUES_DOWNLOADED_POPUP) {
            App.editPreferences().putInt(AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER, counter).commit();
            return true;
        } else if (counter < AUTO_DELETE_ISSUES_DOWNLOADED_POPUP) {
            App.editPreferences().putInt(AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER, counter).commit();
        }
        return false;
    }

}
