package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.P4PFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the tmgs result list fragments (search, topic monitor, bookmarks): item clicks, paging and the delete mode
 */
public abstract class TMGSFragment extends P4PFragment {

    protected boolean mDeleteModeActive = false;
    /**
     * Items also match by unique id, not only by identity, because a rebuilt list brings new
     * objects for the same entries.
     */
    protected Set<TMGSItem> mMarkedForDelete = new HashSet<>();

    /**
     * Hides the soft keyboard of the fragment, if it has one
     */
    public abstract void hideKeyboard();

    /**
     * Called when the list shows its "load more" item
     *
     * @param currentDataSourceSize number of items the list shows
     */
    public abstract void onLoadMoreTriggered(int currentDataSourceSize);

    public boolean isDeleteModeActive() {
        return mDeleteModeActive;
    }

    public boolean itemMarkedForDelete(TMGSItem item) {
        if (item == null) return false;
        for (TMGSItem marked : mMarkedForDelete) {
            if (marked == item || marked.getUniqueId() == item.getUniqueId())
                return true;
        }
        return false;
    }

    /**
     * Marking adds nothing if an item with the same id is already marked. Unmarking removes every
     * entry with that id.
     */
    public void setItemMarkedForDelete(TMGSItem item, boolean markedForDelete) {
        if (markedForDelete) {
            if (!itemMarkedForDelete(item))
                mMarkedForDelete.add(item);
        } else {
            List<TMGSItem> remove = new ArrayList<>();
            for (TMGSItem marked : mMarkedForDelete) {
                if (marked == item || marked.getUniqueId() == item.getUniqueId())
                    remove.add(marked);
            }
            mMarkedForDelete.removeAll(remove);
        }
    }

    /**
     * Keeps only the marked items that are still in the list (as the list's item objects)
     *
     * @return true if the marked items changed
     */
    protected boolean updateMarkedItems(Collection<TMGSItem> items) {
        Set<TMGSItem> stillMarked = new HashSet<>();
        if (items != null) {
            for (TMGSItem item : items) {
                if (itemMarkedForDelete(item))
                    stillMarked.add(item);
            }
        }
        boolean changed = stillMarked.size() != mMarkedForDelete.size();
        mMarkedForDelete.clear();
        mMarkedForDelete.addAll(stillMarked);
        return changed;
    }

    public void onArticleClicked(TMGSArticle article) {
        if (article == null) return;
        TMGSManager.get().getAppCallback().articleClicked(this, article);
    }

    public void onBookmarkClicked(TMGSBookmark bookmark) {
        if (bookmark == null) return;
        TMGSManager.get().getAppCallback().onBookmarkClicked(this, bookmark);
    }
}
