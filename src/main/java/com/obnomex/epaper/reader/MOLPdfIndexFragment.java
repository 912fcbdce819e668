/*
 * Lists an issue's cover, ressorts and articles in one RecyclerView. The subclass's adapter fills
 * mObjects in reloadContent. Each item's class picks its view type and layout, and binding asks
 * the subclass for selection, expansion, supplement status and click handling. The fragment itself
 * keeps no selection or expansion state.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obnomex.epaper.R;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Index of an issue: the cover, then its ressorts, each with its articles when expanded.
 * The subclass says where the content comes from and what a click does.
 */
public abstract class MOLPdfIndexFragment extends Fragment {

    /**
     * These values must match getItemViewType: a Ressort, an article, and anything else as the
     * cover.
     */
    protected static final int VIEW_TYPE_COVER = 0;
    protected static final int VIEW_TYPE_RESSORT = 1;
    protected static final int VIEW_TYPE_ARTICLE = 2;

    protected RecyclerView mList;
    protected PdfIndexAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pdf_index_fragment, container, false);
        mList = v.findViewById(R.id.pdfIndex_list);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mAdapter = createAdapter();
        mList.setAdapter(mAdapter);
        // The content is loaded again each time the view is created.
        mAdapter.reloadContent();
        return v;
    }

    protected abstract PdfIndexAdapter createAdapter();

    protected abstract String getCoverUrl();

    protected abstract boolean isArticleSelected(PdfMedia.PdfArticleJson article);

    protected abstract boolean isBeilagePdf();

    protected abstract void onArticleClicked(PdfMedia.PdfArticleJson article);

    protected abstract void onRessortClicked(Ressort ressort);

    /**
     * The "title" content wins over getTitle when it is non-empty. Either way HTML tags are
     * removed.
     */
    protected String getTitleForArticle(PdfMedia.PdfArticleJson article) {
        String title = article.getContent("title");
        if (title == null || title.length() == 0) {
            title = article.getTitle();
        }
        return TextUtils.removeHtmlTags(title);
    }

    protected static class IndexViewHolder extends RecyclerView.ViewHolder {
        final ImageView mCover;
        final TextView mTitle;
        /**
         * findViewById gives null for ids missing from a layout. The page field is checked for
         * null when binding, so ressort layouts may leave it out.
         */
        final TextView mPage;

        IndexViewHolder(View itemView) {
            super(itemView);
            mCover = itemView.findViewById(R.id.pdfIndex_cover);
            mTitle = itemView.findViewById(R.id.pdfIndex_itemTitle);
            mPage = itemView.findViewById(R.id.pdfIndex_itemPage);
        }
    }

    /**
     * mObjects: the cover url (String, may be null), Ressort and PdfArticleJson items in display order.
     */
    protected abstract class PdfIndexAdapter extends RecyclerView.Adapter<IndexViewHolder> {

        /**
         * Any entry that is not a Ressort or an article must be a String or null; the cover branch
         * casts it to String.
         */
        protected List<Object> mObjects = new ArrayList<>();

        protected abstract int getArticleItemLayoutId();

        protected abstract int getRessortItemLayoutId();

        protected abstract boolean isEpanded(Ressort ressort);

        public abstract void reloadContent();

        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        @Override
        public int getItemViewType(int position) {
            // instanceof is false for null, so a null cover URL still gets the cover type.
            Object o = mObjects.get(position);
            if (o instanceof Ressort) {
                return VIEW_TYPE_RESSORT;
            } else if (o instanceof PdfMedia.PdfArticleJson) {
                return VIEW_TYPE_ARTICLE;
            }
            return VIEW_TYPE_COVER;
        }

        @NonNull
        @Override
        public IndexViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            int layoutId = R.layout.pdf_index_cover_item;
            if (viewType == VIEW_TYPE_RESSORT) {
                layoutId = getRessortItemLayoutId();
            } else if (viewType == VIEW_TYPE_ARTICLE) {
                layoutId = getArticleItemLayoutId();
            }
            return new IndexViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull IndexViewHolder holder, int position) {
            final Object o = mObjects.get(position);
            if (o instanceof Ressort) {
                final Ressort ressort = (Ressort) o;
                holder.mTitle.setText(ressort.getTitle());
                if (holder.mPage != null) {
                    // Page indexes start at 0, so pageIdx 0 shows as page 1.
                    holder.mPage.setText(getString(R.string.pdf_index_page_format, ressort.getPageIdx() + 1));
                }
                // Expanding and collapsing are left to the subclass, which must reload mObjects to
                // add or remove the ressort's articles.
                holder.itemView.setActivated(isEpanded(ressort));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRessortClicked(ressort);
                    }
                });
            } else if (o instanceof PdfMedia.PdfArticleJson) {
                final PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) o;
                holder.mTitle.setText(getTitleForArticle(article));
                // The highlight comes from isArticleSelected each time the row is bound.
                holder.itemView.setSelected(isArticleSelected(article));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onArticleClicked(article);
                    }
                });
            } else {
                // supplements show their title page in the pdf itself: no cover above their index
                String url = (String) o;
                // A null URL or a supplement hides the cover but keeps the row.
                if (url == null || isBeilagePdf()) {
                    holder.mCover.setVisibility(View.GONE);
                } else {
                    holder.mCover.setVisibility(View.VISIBLE);
                    // Glide bound to the fragment ties the request to the fragment's lifecycle.
                    Glide.with(MOLPdfIndexFragment.this).load(url).into(holder.mCover);
                }
            }
        }
    }
}
