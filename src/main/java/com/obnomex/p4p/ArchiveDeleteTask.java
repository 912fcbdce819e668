/*
 * Removes a batch of PDF documents from the local archive in the background. It sets their
 * visibility, removes them from the archive, revokes local access, then deletes each document's
 * zip directory and clears that document's bookmarks. Progress is shown either by a modal dialog,
 * displayed before the work and dismissed after it, or by a listener told of start and finish;
 * each constructor takes exactly one of the two. When finished it posts the removed documents as
 * an "evArchivDeleteTaskDone" event.
 */
package com.obnomex.p4p;

import android.app.Dialog;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.Collection;
import java.util.Vector;

/**
 * Background AsyncTask to delete docs and their zips in bkg
 */
public class ArchiveDeleteTask extends P4PAsyncTask<Void, Void, Void>
{
    public interface ArchiveDeleteTaskListener
    {
        public void deleteTaskFinished(ArchiveDeleteTask task);
        public void deleteTaskStarted(ArchiveDeleteTask task);
    }

    /**
     * Passed to setDocsVisibility; the shorter constructors default it to false.
     */
    protected boolean               mKeepDocsVisible;
    protected Dialog                mModalDialog = null;
    protected ArchiveDeleteTaskListener mListener = null;
    protected Vector<PdfDocument>   mTargetDocs;

    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, Dialog modalDialog) {
        this(targetDocs, modalDialog, false);
    }

    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, Dialog modalDialog, boolean keepDocsVisible)
    {
        mModalDialog = modalDialog;
        // Copies the caller's collection, so later changes to it do not alter which documents this
        // task processes or posts.
        mTargetDocs = new Vector<PdfDocument>(targetDocs);
        mKeepDocsVisible = keepDocsVisible;
    }

    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, ArchiveDeleteTaskListener listener) {
        this(targetDocs, listener, false);
    }

    public ArchiveDeleteTask(Collection<PdfDocument> targetDocs, ArchiveDeleteTaskListener listener, boolean keepDocsVisible)
    {
        mListener = listener;
        mTargetDocs = new Vector<PdfDocument>(targetDocs);
        mKeepDocsVisible = keepDocsVisible;
    }

    @Override
    protected void onPreExecute()
    {
        if (mModalDialog != null) {
            mModalDialog.show();
        }
        if (mListener != null) {
            mListener.deleteTaskStarted(this);
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // first set the visibility of the target docs
        App.get().archive().setDocsVisibility(mTargetDocs, mKeepDocsVisible);

        // BookmarksManager may not be set up; when it is, its data is reloaded before the
        // per-document bookmark removals below.
        if (BookmarksManager.get() != null) {
            BookmarksManager.get().loadData();
        }

        // then delete the docs from the archive and revoke local access
        App.get().archive().removeDocuments(mTargetDocs);
        App.get().abo().revokeLocalDocAccess(mTargetDocs);
        // Each document is handled inside its own try, so an error on one is swallowed and the
        // remaining documents are still processed.
        for (int q = 0; q < mTargetDocs.size(); q++)
        {
            try {
                PdfDocument curDoc = mTargetDocs.get(q);
                // remove local zip dir
                File srcDir = App.get().getZipDirForDoc(curDoc);
                srcDir.delete();
                if (BookmarksManager.get() != null) {
                    BookmarksManager.get().removeBookmarksForDoc(curDoc.getId());
                }
            } catch (Throwable t) {}
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param)
    {
        if (mModalDialog != null) {
            mModalDialog.dismiss();
        }
        if (mListener != null) {
            mListener.deleteTaskFinished(this);
        }

        // DOCS were removed, pipe them out here
        EV.post("evArchivDeleteTaskDone", mTargetDocs);
    }
}
