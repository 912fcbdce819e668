/*
 * Shows the saved bookmarks in a grid, opens the reader at a bookmark's page on tap, and offers an
 * edit mode for selecting bookmarks and deleting them in a background task. onCreateView builds
 * the views, a progress dialog and a BookmarkEditMode. onResume calls reload, which pulls fresh
 * data from BookmarksManager into a new BookmarksAdapter. The adapter binds each cell through a
 * BookmarkItemHolder, which reads the selection state from editMode. The progress dialog is handed
 * to the delete task, and its dismissal calls onDismiss, which reloads the grid.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksDeleteTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestBookmarksFragment extends P4PFragment implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {
    /**
     * Replaced on every reload; elements are Bookmark objects, cast when a cell is bound.
     */
    List bookmarks;
    GridView gridView;
    View editButton;
    View editCancelButton;
    View editConfirmButton;
    BookmarkEditMode editMode;
    String pageFormat;
    BookmarksAdapter adapter;
    ProgressDialog progressDialog;
    /**
     * Formats release dates as two-digit day, month and year separated by dots.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.pdftest_act_bookmarks, container, false);

        // Format string applied with String.format to each bookmark's displayed page number in
        // BookmarkItemHolder.bind.
        pageFormat = getString(R.string.pdf_singlePageFormat);

        gridView = (GridView) ret.findViewById(R.id.archGridView);
        gridView.setOnItemClickListener(this);

        editButton = ret.findViewById(R.id.archEditBtn);
        editCancelButton = ret.findViewById(R.id.archEditCancelBtn);
        editConfirmButton = ret.findViewById(R.id.archEditConfirmBtn);

        // Indeterminate and not cancelable, so only code can close it; its dismiss listener is
        // this fragment, so any dismissal triggers a reload.
        progressDialog = new ProgressDialog(this.getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getText(R.string.deleteProgressText));
        progressDialog.setOnDismissListener(this);

        // Confirm and cancel are shown only while editing, and the edit button only outside it;
        // BookmarkEditMode swaps the two groups.
        editMode = new BookmarkEditMode(editButton, editCancelButton, editConfirmButton,
            new View[] {editConfirmButton, editCancelButton},
            new View[] {editButton},
            getText(R.string.deleteComfirmText), progressDialog);

        // No adapter is set here, so the grid stays empty until onResume calls reload.
        BookmarksManager.get().loadData();
        bookmarks = BookmarksManager.get().getAllBookmarks();

        return ret;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        reload(-1);
    }

    /**
     * getItem returns null, so click handling takes the bookmark from the holder in the view's tag
     * instead of from the adapter.
     */
    class BookmarksAdapter extends BaseAdapter {
        private List bookmarks;
        private View headerView; // cached view used only for position 0

        public BookmarksAdapter(List bookmarks) {
            this.bookmarks = bookmarks;
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // Position 0 always gets the same view. If the grid later offers that view as the
            // recycled view for another position, reusing it would rebind the shared cell to
            // another bookmark, so a fresh view is inflated instead.
            if (position == 0) // position 0 always uses its own cached view
            {
                if (headerView == null) {
                    headerView = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_bmarks_item, parent, false);
                    BookmarkItemHolder holder = new BookmarkItemHolder(headerView);
                    headerView.setTag(holder);
                }
                BookmarkItemHolder holder = (BookmarkItemHolder) headerView.getTag();
                holder.bind((Bookmark) bookmarks.get(position));

                return headerView;
            }

            if (v == null || v == headerView)
            {
                v = LayoutInflater.from(getActivity()).inflate(R.layout.pdftest_bmarks_item, parent, false);
                BookmarkItemHolder holder = new BookmarkItemHolder(v);
                v.setTag(holder);
            }

            BookmarkItemHolder holder = (BookmarkItemHolder) v.getTag();
            holder.bind((Bookmark) bookmarks.get(position));

            return v;
        }
    }

    /**
     * Also acts as the thumbnail listener passed to getBitmap, so a thumbnail that arrives later
     * can still reach the cell that asked for it.
     */
    class BookmarkItemHolder implements Bookmark.BookmarkThumbListener {
        Bookmark bookmark;
        ImageView coverImage, delMarkImage;
        TextView pageText;
        TextView issueText;

        BookmarkItemHolder(View v) {
            coverImage = (ImageView) v.findViewById(R.id.archItemCoverImageView);
            delMarkImage = (ImageView) v.findViewById(R.id.archItemDelMarkImageView);
            pageText = (TextView) v.findViewById(R.id.bmarkPageText);
            issueText = (TextView) v.findViewById(R.id.bmarkItemIssueText);
        }

        void bind(Bookmark bm) {
            bookmark = bm;

            // Passes this holder as listener so a thumbnail that is not ready yet can be delivered
            // later through onBookmarkThumbAvailable.
            coverImage.setImageBitmap(bm.getBitmap(this));
            pageText.setText(String.format(pageFormat, bookmark.getDisplayedPageNo()));
            issueText.setText(dateFormat.format(bookmark.getReleaseDate()));
            issueText.setVisibility(View.VISIBLE);

            // Outside edit mode the mark stays INVISIBLE rather than GONE, so the cell keeps the
            // same layout in both modes; while editing, its enabled state shows whether the
            // bookmark is selected.
            if (editMode.isEditing()) {
                delMarkImage.setEnabled(editMode.isSelected(bookmark));
                delMarkImage.setVisibility(View.VISIBLE);
            } else {
                delMarkImage.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean onBookmarkThumbAvailable(Bookmark bookmark) {
            // Reference check: a recycled holder may have been rebound to another bookmark since
            // it asked, so a stale callback is ignored and false is returned.
            if (this.bookmark == bookmark) {
                // Called with a null listener because the thumbnail is expected now; a null result
                // leaves the current image untouched.
                Bitmap bitmap = bookmark.getBitmap(null);

                if (bitmap != null) {
                    coverImage.setImageBitmap(bitmap);
                }

                return true;
            }

            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The holder was stored as the tag in getView, so every cell view has one.
        BookmarkItemHolder holder = (BookmarkItemHolder) view.getTag();

        if (editMode.isEditing())
        {
            editMode.toggleSelection(holder.bookmark);
            // Rebinds the visible cells so their delete marks show the new selection.
            gridView.invalidateViews();
        }
        else
        {
            // Looks up the document by the bookmark's issue id, then opens it at the bookmark's
            // page index with the zoom flags from the document group's properties.
            PdfDocument document = App.get().archive().getDocument(holder.bookmark.getIssueId());
            ((PdfTestActivity)getActivity()).openPdf(document, holder.bookmark.getPageIdx(), false, document.getGroup().getProperties().getFlagPdfPortrait50Zoom(), document.getGroup().getProperties().getFlagPdfLandscape50Zoom());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume means changes made elsewhere, for example in the reader,
        // appear when the user returns.
        reload(0);
    }

    /**
     * Creates a new adapter each time, which also discards the cached position 0 view, so that
     * cell is inflated and bound again from the new list.
     */
    protected void reload(int run) {
        BookmarksManager.get().loadData();
        bookmarks = BookmarksManager.get().getAllBookmarks();
        adapter = new BookmarksAdapter(bookmarks);
        gridView.setAdapter(adapter);
    }

    /**
     * Tracks whether editing is on and which bookmarks are selected, switches the visible buttons,
     * and starts deletion of the selection.
     */
    class BookmarkEditMode implements View.OnClickListener, DialogInterface.OnClickListener {
        private View editButton;
        private View cancelButton;
        private View confirmButton;

        private View[] editViews;
        private View[] normalViews;
        private ProgressDialog progressDialog;
        private AlertDialog confirmDialog;
        private boolean editing = false;

        /**
         * Holds the selected Bookmark objects; membership relies on Bookmark's equals and
         * hashCode, and a repeated toggle removes the entry.
         */
        private HashSet selected = new HashSet();

        public BookmarkEditMode(View editButton, View cancelButton, View confirmButton, View[] editViews, View[] normalViews, CharSequence confirmText, ProgressDialog progressDialog) {
            this.editButton = editButton;
            editButton.setOnClickListener(this);

            this.cancelButton = cancelButton;
            cancelButton.setOnClickListener(this);

            this.confirmButton = confirmButton;
            confirmButton.setOnClickListener(this);

            this.normalViews = normalViews;
            this.editViews = editViews;

            // Both the yes and no buttons report to onClick(DialogInterface, int) below.
            confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(confirmText).setPositiveButton(R.string.yes, this).setNegativeButton(R.string.no, this).create();

            this.progressDialog = progressDialog;
        }

        public boolean isEditing() {
            return editing;
        }

        public boolean isSelected(Object item) {
            return selected.contains(item);
        }

        protected void setEditing(boolean editing) {
            this.editing = editing;
            // Forces every visible cell to rebind, so delete marks appear or disappear with the
            // mode.
            gridView.invalidateViews();
        }

        public boolean toggleSelection(Bookmark item) {
            // remove returns true when the bookmark was selected, making this a toggle. Confirm
            // stays enabled while anything is selected; for example, selecting A and B and then
            // deselecting A leaves one entry and confirm stays on, and deselecting B empties the
            // set and disables it.
            if (selected.remove(item)) {
                // removed
                if (selected.size() == 0) {
                    confirmButton.setEnabled(false);
                    confirmButton.postInvalidate();
                }
                return false;
            } else {
                selected.add(item);
                confirmButton.setEnabled(true);
                confirmButton.postInvalidate();
                return true;
            }
        }

        @Override
        public void onClick(View v) {
            if (v == editButton) {
                // edit button clicked, change our buttons
                for (int i = 0; i < normalViews.length; ++i) {
                    normalViews[i].setVisibility(View.GONE);
                }

                for (int i = 0; i < editViews.length; ++i) {
                    editViews[i].setVisibility(View.VISIBLE);
                }

                // The set is empty on entry because leaving edit mode always clears it, so there
                // is nothing to confirm yet.
                confirmButton.setEnabled(false);
                setEditing(true);
            } else if (v == cancelButton) {
                // cancel button clicked, change our buttons
                for (int i = 0; i < editViews.length; ++i) {
                    editViews[i].setVisibility(View.GONE);
                }

                for (int i = 0; i < normalViews.length; ++i) {
                    normalViews[i].setVisibility(View.VISIBLE);
                }

                setEditing(false);
                selected.clear();
            } else if (v == confirmButton) {
                if (selected.size() > 0) {
                    // Deletion starts only for a non-empty selection, and the task gets the shared
                    // progress dialog.
                    new BookmarksDeleteTask(selected, this.progressDialog).execute(new Void[]{null});
                }

                // Reuses the cancel path to restore normal mode and clear the selection.
                onClick(cancelButton);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts; the negative button just lets the dialog close and
            // stays in edit mode.
            if (which == AlertDialog.BUTTON_POSITIVE) {
                if (selected.size() > 0) {
                    new BookmarksDeleteTask(selected, this.progressDialog).execute(new Void[]{null});
                }

                onClick(cancelButton);
            }
        }
    }

}
