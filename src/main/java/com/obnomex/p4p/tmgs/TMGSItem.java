/*
 * Models one entry of a mixed list: an article, an article, page or page-cut bookmark, a date
 * separator, or one of two special layout rows, each tagged by ItemType. Constructors choose the
 * kind, and setArticle or setBookmark attach the data and recompute mUniqueId. For article,
 * bookmark and separator entries, the top byte of that 64-bit ID is a per-kind prefix and the
 * lower 56 bits come from the content. Getters look at the bookmark first, then at the article.
 * isBookmarked and toggleBookmark ask TMGSManager for the current bookmark and store the answer in
 * mBookmark.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TMGSItem {

    /**
     * Sorts newest first: it returns -1 when o1 is later. Both items must have a date, which comes
     * from the separator constructor, setArticle or setBookmark.
     */
    public static Comparator<TMGSItem> CMP_BY_DATE_DESC = new Comparator<TMGSItem>() {
        @Override
        public int compare(TMGSItem o1, TMGSItem o2) {
            if (o1.getDate().after(o2.getDate()))
                return -1;

            if (o2.getDate().after(o1.getDate()))
                return 1;

            return 0;
        }
    };

    /**
     * Optional image sources; when the list has entries, getImageUri returns the first one before
     * looking at bookmarks.
     */
    private List<String> mImgSources;


    enum ItemType {
        ARTICLE,
        ARTICLE_BOOKMARK,
        PAGE_BOOKMARK,
        PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS
    }

    /**
     * Keeps the low 56 bits, which hold the content-derived part of an ID.
     */
    protected static final long ID_NO_PREFFIX_MASK = 0x00FFFFFFFFFFFFFFL;
    /**
     * Keeps only the top byte, where each kind's prefix goes.
     */
    protected static final long ID_PREFFIX_ONLY_MASK = 0xFF00000000000000L;

    /**
     * Per-kind prefixes; only their top byte is used, through ID_PREFFIX_ONLY_MASK.
     */
    protected static final long DATE_SEP_ITEM_ID_PREFFIX = 0xB700000000000000L;
    protected static final long PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX = 0xC800000000000000L;
    protected static final long PAGE_BOOKMARK_ITEM_ID_PREFFIX = 0xC700000000000000L;
    protected static final long ARTICLE_ITEM_ID_PREFFIX = 0xA700000000000000L;

    protected ItemType mType;

    protected String mGsId, mTitle, mSubtitle, mTextIntro;
    protected int mIssueId, mGroupId;
    protected Date mDate;
    protected long mUniqueId;

    protected TMGSArticle mArticle;
    protected TMGSBookmark mBookmark;

    //######################################################################

    public TMGSItem(String gsId, String title, String subtitle, String textIntro) {
        // An entry made here has no date and no unique ID until setArticle is called.
        mGsId = gsId;
        mType = ItemType.ARTICLE;
        mTitle = title;
        mSubtitle = subtitle;
        mTextIntro = textIntro;
    }

    protected TMGSItem(Date date) {
        mType = ItemType.DATE_SEPARATOR;
        mDate = date;
        // The top byte of the date's milliseconds is replaced by the separator prefix. Current
        // epoch milliseconds are far below 2^56, so the full date survives, and two separators for
        // the same instant get the same ID.
        mUniqueId = (DATE_SEP_ITEM_ID_PREFFIX & ID_PREFFIX_ONLY_MASK) | (mDate.getTime() & ID_NO_PREFFIX_MASK);
    }

    protected TMGSItem(long spec_layout_id) {
        // Only these two layout IDs are recognized; any other value leaves mType null and
        // mUniqueId 0.
        if (spec_layout_id == R.layout.p4p_tmgs_item_load_more) {
            mType = ItemType.SPEC_LAYOUT_LOAD_MORE;
            // The load-more row takes the current time, so each new instance gets a different ID.
            // The other-results row reuses the layout ID, so its ID is the same every time.
            mUniqueId = System.currentTimeMillis();
        } else if (spec_layout_id == R.layout.p4p_tmgs_item_displaying_other_results) {
            mType = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
            mUniqueId = spec_layout_id;
        }
    }

    //######################################################################

    public void setArticle(TMGSArticle article) {
        mArticle = article;
        mDate = article.getDate();
        // The issue ID goes into the upper 32 bits and the article ID's hash into the lower 32.
        // For example, issue 5 and hash 7 give 0x0000000500000007, and then the top byte is
        // replaced by the article prefix.
        mUniqueId = mIssueId;
        mUniqueId <<= 32;
        mUniqueId |= mArticle.getArticleId().hashCode();
        mUniqueId = (ARTICLE_ITEM_ID_PREFFIX & (ID_PREFFIX_ONLY_MASK)) |
                (mUniqueId & ID_NO_PREFFIX_MASK);
    }

    public void setBookmark(TMGSBookmark bookmark) {
        mBookmark = bookmark;

        // A page bookmark with no article takes its issue's release date and a localized
        // page-number title. An article bookmark uses setArticle for the article and date, but the
        // ID that setArticle computes is overwritten below.
        if (mBookmark.getArticle() == null) {
            mDate = mBookmark.getIssue().getReleaseDateFull();
            mTitle = App
                    .get()
                    .getString(R.string.p4p_tmgs_bm_pagenumber_prefix, mBookmark.getPageNo());
        } else {
            setArticle(bookmark.getArticle());
        }


        mIssueId = mBookmark.getIssueId();
        // layout: creation time, then 26 bits of issue id, then 12 bits of page number
        mUniqueId = bookmark.getCreatedAt() << 26;
        // The result holds createdAt << 38, then issue << 12, then the page. For example,
        // createdAt 1, issue 3 and page 4 give (1<<38)|(3<<12)|4. Issue IDs wider than 26 bits and
        // pages wider than 12 bits are cut to fit, and the prefix then replaces the top byte.
        mUniqueId |= (mIssueId & 0x3FFFFFF);
        mUniqueId = mUniqueId << 12;
        mUniqueId |= (bookmark.getPageNo() & 0xFFF);

        // The bookmark type sets both the prefix and the item type; an article bookmark shares the
        // plain article prefix.
        switch (mBookmark.getType()) {
            case CUT:
                mUniqueId = (ID_NO_PREFFIX_MASK & mUniqueId) | (PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX & ID_PREFFIX_ONLY_MASK);
                mType = ItemType.PAGE_CUT_BOOKMARK;
                break;
            case PAGE:
                mUniqueId = (ID_NO_PREFFIX_MASK & mUniqueId) | (PAGE_BOOKMARK_ITEM_ID_PREFFIX & ID_PREFFIX_ONLY_MASK);
                mType = ItemType.PAGE_BOOKMARK;
                break;
            case ARTICLE:
                mUniqueId = (ID_NO_PREFFIX_MASK & mUniqueId) | (ARTICLE_ITEM_ID_PREFFIX & ID_PREFFIX_ONLY_MASK);
                mType = ItemType.ARTICLE_BOOKMARK;
                break;
        }
    }

    public void setImgSources(List<String> imgSources) {
        mImgSources = imgSources;
    }

    //##################################################################################################################
    public ItemType getType() {
        return mType;
    }

    //##################################################################################################################
    public String getGsId() {
        return mGsId;
    }

    //######################################################################

    public TMGSArticle getArticle() {
        return mArticle;
    }

    //######################################################################

    public TMGSBookmark getBookmark() {
        return mBookmark;
    }

    //######################################################################

    public String getGroupName() {
        // Checks the bookmark's issue first, then the issue of the bookmark's article, then the
        // entry's own article. It returns an empty string when none of them gives a name.
        if (mBookmark != null) {
            if (mBookmark.getIssue() != null)
                return mBookmark.getIssue().getName();
            else if (mBookmark.getArticle() != null)
                return mBookmark.getArticle().getIssue().getName();
        }

        if (mArticle != null && mArticle.getIssue() != null)
            return mArticle.getIssue().getName();

        return "";
    }

    //######################################################################

    public Date getDate() {
        return mDate;
    }

    //######################################################################

    public String getTextIntro() {
        return mTextIntro;
    }

    //######################################################################

    public int getIssueId() {
        // The bookmark takes priority over the article; -1 means neither is attached.
        if (mBookmark != null)
            return mBookmark.getIssueId();
        else if (mArticle != null)
            return mArticle.getIssueId();

        return -1;
    }

    //######################################################################

    public String getTitle() {
        return mTitle;
    }

    //######################################################################

    @Nullable
    public String getImageUri() {
        // Order of choice: an explicit image source first. For a bookmark, its local URI is used
        // only if that path exists as a file; otherwise the external URL is used, or null if there
        // is none. If parsing or the file check throws, the stored URI is returned without a
        // check.
        if (mImgSources != null && !mImgSources.isEmpty()) {
            return mImgSources.get(0);
        }
        if (mBookmark != null) {
            if (mBookmark.getImageUri() != null) {
                try {
                    Uri imageUri = Uri.parse(mBookmark.getImageUri());

                    File f = null;
                    if (imageUri != null) {
                        f = new File(imageUri.getPath());
                    }

                    if (f == null || !f.exists()) {
                        if (mBookmark.getExternalImageUrl() != null) {
                            return mBookmark.getExternalImageUrl();
                        } else {
                            return null;
                        }
                    }

                    return mBookmark.getImageUri();
                } catch (Exception e) {
                    return mBookmark.getImageUri();
                }
            } else {
                if (mBookmark.getExternalImageUrl() != null) {
                    return mBookmark.getExternalImageUrl();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public String getImageVersionTag() {
        // The cover version of the article's issue wins when it exists. Bookmark kinds otherwise
        // use the bookmark's image version, and all other cases return an empty string.
        if (mArticle != null && mArticle.getIssue() != null) {
            return mArticle.getIssue().getCoverVersion();
        }

        switch (mType) {
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                return mBookmark.getImageVersion();
            case ARTICLE:
                if (mArticle != null && mArticle.getIssue() != null) {
                    return mArticle.getIssue().getCoverVersion();
                }
        }

        return "";
    }

    //######################################################################

    public long getUniqueId() {
        return mUniqueId;
    }

    //######################################################################
    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean isBookmarked() {
        if (mType == ItemType.ARTICLE) {
            // As a side effect, the bookmark found is stored in mBookmark. Only ARTICLE entries
            // can return true.
            if ((mBookmark = TMGSManager.get().getBookmark(mArticle)) != null)
                return true;
        }

        return false;
    }

    public boolean toggleBookmark() {
        if (mType == ItemType.ARTICLE) {
            // Looks the bookmark up again instead of trusting the stored mBookmark, then adds or
            // removes it. The result says whether a bookmark exists afterwards; a failed removal
            // keeps mBookmark and returns true.
            mBookmark = TMGSManager.get().getBookmark(mArticle);

            if (mBookmark == null) {
                mBookmark = TMGSManager.get().addBookmark(mArticle);
            } else {
                if( TMGSManager.get().removeBookmark(mBookmark) )
                    mBookmark = null;
            }

            if (mBookmark != null)
                return true;
        }

        return false;
    }
}
