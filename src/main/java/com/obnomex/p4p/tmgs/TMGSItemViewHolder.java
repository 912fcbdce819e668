/*
 * Binds one TMGSItem to a RecyclerView row, which is either a date separator or a content row
 * depending on the layout passed as viewType. Content rows look up optional child views, and setup
 * null-checks each of them, so a layout may leave any of them out. setup fills in the item's data
 * and switches between delete mode and normal mode, using the host fragment state it reaches
 * through the adapter. onClick sends row taps either to delete marking or to opening the article
 * or bookmark, and sends bookmark-button taps to TMGSItem.toggleBookmark. Access checks, image
 * loading and the extended-name option go through TMGSManager's app callback.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TMGSItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public static final String COLON_SUFFIX = ", ";
    public static final String EMPTY_SUFFIX = "";

    protected TextView mDateText, mGroupNameText, mTitleText, mSubtitleText, mText;
    protected View mItemView, mBookmarkBtn, mNoAccessMark;

    protected View mImgContainer;
    protected ImageView mImgView;

    protected View mDeleteMarkSpacing;
    protected View mDeleteMark;

    protected TMGSAdapter mAdapter;

    protected TMGSItem mItem;
    protected SimpleDateFormat mSdf;

    /**
     * Read from the host fragment in setup; onClick uses its opposite as the new mark.
     */
    protected boolean mIsMarkedForDelete = false;

    protected boolean mDisplayGroupName = true;

    public TMGSItemViewHolder(TMGSAdapter adapter, View v, int viewType) {
        super(v);
        mAdapter = adapter;
        mItemView = v;
        mItemView.setOnClickListener(this);

        // A separator layout gets its own date format and only the date view. Every other view
        // field stays null, and setup returns before reaching them for separators.
        if (viewType == R.layout.p4p_tmgs_item_date_sep) {
            mSdf = new SimpleDateFormat(v.getContext().getString(R.string.p4p_tmgs_separator_date_format), Locale.getDefault());
            mDateText = (TextView) v.findViewById(R.id.tmgs_item_date_text);
        } else {
            mSdf = new SimpleDateFormat(v.getContext().getString(R.string.p4p_tmgs_item_date_format), Locale.getDefault());

            mDateText = (TextView) v.findViewById(R.id.tmgs_item_date_text);
            mSubtitleText = (TextView) v.findViewById(R.id.tmgs_item_subtitle_text);
            mTitleText = (TextView) v.findViewById(R.id.tmgs_item_title_text);
            mGroupNameText = (TextView) v.findViewById(R.id.tmgs_item_groupname_text);
            mText = (TextView) v.findViewById(R.id.tmgs_item_text);
            mNoAccessMark = v.findViewById(R.id.tmgs_item_buy_mark);

            mBookmarkBtn = v.findViewById(R.id.tmgs_item_bookmark_btn);
            if (mBookmarkBtn != null)
                mBookmarkBtn.setOnClickListener(this);

            mImgContainer = v.findViewById(R.id.p4p_tmgs_item_image_container);
            mImgView = (ImageView) v.findViewById(R.id.p4p_tmgs_item_image);

            mDeleteMarkSpacing = v.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
            mDeleteMark = v.findViewById(R.id.p4p_tmgs_delete_mark);
        }
    }

    //##################################################################################################################
    private PdfDocument getIssue() {
        try {
            // Uses the article's issue first, then the bookmark's issue; any exception during the
            // lookup returns null.
            PdfDocument issue = null;

            if (mItem.getArticle() != null)
                issue = mItem.getArticle().getIssue();

            if (issue == null && mItem.getBookmark() != null)
                return mItem.getBookmark().getIssue();


            return issue;
        } catch (Throwable e) {
        }
        return null;
    }

    // date format may mark bold parts with "*...**"
    private void setDateFormatted(TextView tv, Date d, String suffix) {
        // '**' is replaced before '*' so its asterisks are not read as opening tags. For example,
        // '*12** Mar' becomes '<b>12</b> Mar', and the suffix is added after the replacement.
        tv.setText(Html
                .fromHtml(mSdf.format(d)
                        .replace("**", "</b>")
                        .replace("*", "<b>")
                        + suffix), TextView.BufferType.SPANNABLE);
    }

    protected String getGroupName() {
        PdfDocument issue = getIssue();

        // Group name, a space and the issue name are used only when the callback enables it, the
        // group name is not empty and it differs from the issue name ignoring case. Group 'Daily'
        // with issue 'Weekend' gives 'Daily Weekend'; with issue 'daily' the item's own group name
        // is used instead.
        if (TMGSManager.get().getAppCallback().showExtendedGroupName()) {
            if (issue != null) {

                PdfGroup grp = issue.getGroup();

                String group_name = grp != null && grp.getName() != null ? grp.getName() : "";
                if (!group_name.isEmpty() && !group_name.equalsIgnoreCase(issue.getName()))
                    return group_name + " " + issue.getName();
            }
        }

        return mItem.getGroupName();
    }

    @Override
    public void onClick(View v) {
        // Separator and special layout rows ignore all clicks.
        switch (mItem.getType()) {
            case DATE_SEPARATOR:
            case SPEC_LAYOUT_LOAD_MORE:
            case SPEC_LAYOUT_OTHER_RESULTS:
                return;
        }

        if (v == mItemView) {
            // In delete mode a row tap toggles the row's mark in the host fragment and on the
            // checkmark. Otherwise the tap opens the bookmark when one is attached, or else the
            // article.
            if( mAdapter.mHostFragment.isDeleteModeActive() )   {
                boolean markForDelete = !mIsMarkedForDelete;

                mAdapter.mHostFragment.setItemMarkedForDelete(mItem, markForDelete);

                if( mDeleteMark != null )   {
                    mDeleteMark.setActivated(markForDelete);
                    mDeleteMark.postInvalidate();
                }
            } else  {
                if (mItem.getBookmark() == null)
                    mAdapter.mHostFragment.onArticleClicked(mItem.getArticle());
                else
                    mAdapter.mHostFragment.onBookmarkClicked(mItem.getBookmark());
            }
        } else if (v == mBookmarkBtn) {
            // The button follows toggleBookmark's result, which is true when a bookmark exists
            // after the toggle.
            mBookmarkBtn.setActivated(mItem.toggleBookmark());
        }
    }

    //######################################################################
    public void setup(TMGSItem item) {
        mItem = item;
        // The mark is read before the type check, so every bind, separators included, takes the
        // host's current state.
        mIsMarkedForDelete = mAdapter.mHostFragment.itemMarkedForDelete(item);

        // Only separators and the four article and bookmark kinds are filled in; special layout
        // rows show their layout unchanged.
        switch (mItem.getType()) {
            case DATE_SEPARATOR:
                setDateFormatted(mDateText, mItem.getDate(), EMPTY_SUFFIX);
                return;
            case ARTICLE:
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                break;
            default:
                return;
        }

        if (mDateText != null)
            setDateFormatted(mDateText, mItem.getDate(), COLON_SUFFIX);

        if (mGroupNameText != null)
            mGroupNameText.setText(getGroupName());

        if (mTitleText != null)
            mTitleText.setText(Html.fromHtml(mItem.getTitle()));

        if (mSubtitleText != null) {

            if(mItem.getSubtitle() != null && !mItem.getSubtitle().isEmpty())   {
                mSubtitleText.setVisibility(View.VISIBLE);
                mSubtitleText.setText(Html.fromHtml(mItem.getSubtitle()));
            } else  {
                mSubtitleText.setVisibility(View.GONE);
            }
        }

        if (mText != null) {
            mText.setText(Html.fromHtml(mItem.getTextIntro()));
        }

        if (mNoAccessMark != null) {
            // INVISIBLE keeps the mark's space in the layout, whereas GONE would remove it.
            if (TMGSManager.get().getAppCallback().isIssueAccessible(mItem.getIssueId()))
                mNoAccessMark.setVisibility(View.INVISIBLE);
            else
                mNoAccessMark.setVisibility(View.VISIBLE);
        }

        if (mBookmarkBtn != null) {
            mBookmarkBtn.setActivated(mItem.isBookmarked());
        }

        if (mImgContainer != null && mImgView != null) {
            // With no image, the container is hidden and the bitmap is cleared, so a recycled
            // holder does not show the previous row's picture.
            if (mItem.getImageUri() == null) {
                mImgContainer.setVisibility(View.GONE);
                mImgView.setImageBitmap(null);
            } else {
                mImgContainer.setVisibility(View.VISIBLE);
                TMGSManager.get().getAppCallback().loadImage(mAdapter.getHostFragment(), mItem.getImageUri(), mItem.getImageVersionTag(), mImgView);
            }
        }

        // Delete mode shows the checkmark and its spacing and hides the bookmark button.
        if( mAdapter.mHostFragment.isDeleteModeActive() )   {
            if( mDeleteMarkSpacing != null )
                mDeleteMarkSpacing.setVisibility(View.VISIBLE);

            if( mDeleteMark != null )   {
                mDeleteMark.setVisibility(View.VISIBLE);
                mDeleteMark.setActivated(mIsMarkedForDelete);
            }

            if( mBookmarkBtn != null )
                mBookmarkBtn.setVisibility(View.GONE);
        }   else {
            if( mDeleteMarkSpacing != null )
                mDeleteMarkSpacing.setVisibility(View.GONE);

            if( mDeleteMark != null )
                mDeleteMark.setVisibility(View.GONE);

            if( mBookmarkBtn != null )  {
                // Outside delete mode only plain articles show the bookmark button. Other kinds
                // get INVISIBLE unless the button is already GONE, which is left as it is.
                if (mItem.getType() == TMGSItem.ItemType.ARTICLE)
                    mBookmarkBtn.setVisibility(View.VISIBLE);
                else {
                    if( mBookmarkBtn.getVisibility() != View.GONE )
                        mBookmarkBtn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
