/*
 * A reader index that lists the cover, one entry per resort in page order, and the articles of the
 * one expanded resort. The hosting MOLArticleActivity supplies the cover, media, current article
 * and analytics label, and every accessor falls back to null or false under another host. Clicking
 * a resort toggles its expansion. Clicking an article makes it current and closes the index.
 * Resume and updateCurrentArticle expand the current article's resort and rebuild the list.
 */
package com.obnomex.epaper.reader;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.ArrayList;
import java.util.List;

public class MOLArticleIndexFragment extends MOLPdfIndexFragment {

    @Override
    protected PdfIndexAdapter createAdapter() {
        return new ArticleIndexAdapter();
    }


    @Override
    protected String getCoverUrl() {
        if (getActivity() instanceof MOLArticleActivity) {
            return ((MOLArticleActivity) getActivity()).getCoverUrl();
        }
        return null;
    }


    @Override
    protected boolean isArticleSelected(PdfMedia.PdfArticleJson article) {
        if (article != null && getActivity() instanceof MOLArticleActivity) {
            PdfMedia.PdfArticleJson current = ((MOLArticleActivity) getActivity()).getCurrentArticle();
            // Articles are matched by article id rather than by object identity.
            if (current != null && current.getArticleId() == article.getArticleId()) {
                return true;
            }
        }
        return false;
    }


    @Override
    protected boolean isBeilagePdf() {
        if (getActivity() instanceof MOLArticleActivity) {
            return ((MOLArticleActivity) getActivity()).isBeilagePdf();
        }
        return false;
    }


    @Override
    protected void onArticleClicked(PdfMedia.PdfArticleJson article) {
        if (getActivity() instanceof MOLArticleActivity) {
            ((MOLArticleActivity) getActivity()).setCurrentArticle(article);
            ((MOLArticleActivity) getActivity()).hideIndex();
        }
    }


    @Override
    protected void onRessortClicked(Ressort ressort) {
        if (mAdapter instanceof ArticleIndexAdapter) {
            // Only one resort is open at a time: clicking the open one collapses all, and clicking
            // another opens just that one. Both paths rebuild the list.
            boolean isExpanded = ((ArticleIndexAdapter) mAdapter).isEpanded(ressort);
            if (isExpanded) {
                ((ArticleIndexAdapter) mAdapter).updateExpandedRessort(null);
            } else {
                ((ArticleIndexAdapter) mAdapter).updateExpandedRessort(ressort);
            }
        }

        if (getActivity() instanceof MOLArticleActivity) {
            // The event carries the resort title plus a label built from the currently shown
            // article.
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", ressort.getTitle(), ((MOLArticleActivity) getActivity()).getGALabel(((MOLArticleActivity) getActivity()).getCurrentArticle()));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MOLArticleActivity) {
            if (mAdapter instanceof ArticleIndexAdapter) {
                // Re-syncing on resume expands the resort of the article the activity now shows
                // and reloads the list.
                PdfMedia.PdfArticleJson curr = ((MOLArticleActivity) getActivity()).getCurrentArticle();
                ((ArticleIndexAdapter) mAdapter).updateCurrentArticle(curr);
            }
        }
    }


    public void updateCurrentArticle(PdfMedia.PdfArticleJson article) {
        if (mAdapter instanceof ArticleIndexAdapter) {
            ((ArticleIndexAdapter) mAdapter).updateCurrentArticle(article);
        }
    }

    protected class ArticleIndexAdapter extends PdfIndexAdapter {

        /**
         * Title of the expanded resort, compared case-insensitively; null means every resort is
         * collapsed.
         */
        protected String mExpandedRessortTitle = null;


        @Override
        protected int getArticleItemLayoutId() {
            return com.obnomex.epaper.R.layout.article_index_article_item;
        }


        @Override
        protected int getRessortItemLayoutId() {
            return com.obnomex.epaper.R.layout.article_index_ressort_item;
        }


        @Override
        protected boolean isEpanded(Ressort ressort) {
            return mExpandedRessortTitle != null &&
                    ressort.getTitle() != null &&
                    mExpandedRessortTitle.equalsIgnoreCase(ressort.getTitle());
        }


        @Override
        public void reloadContent() {
            List<Object> objects = new ArrayList<>();
            // The cover URL is always the first list entry, even when it is null.
            objects.add(getCoverUrl());
            if (getActivity() instanceof MOLArticleActivity) {
                PdfMedia media = ((MOLArticleActivity) getActivity()).getPdfMedia();
                if (media != null) {
                    String lastRessort = null;
                    // For each page, the first article whose resort differs from the last one
                    // added creates a Ressort entry with that page index, and the scan breaks
                    // there. So each page adds at most one entry. For example, pages 0–1 in Sport
                    // and page 2 in Culture yield Sport(0) and Culture(2).
                    for (int i = 0; i < media.getPagesCount(); i++) {
                        if (media.getMediaForPage(i) != null) {
                            for (PdfMedia.PdfMediaItem item : media.getMediaForPage(i)) {
                                if (item instanceof PdfMedia.PdfArticleJson) {
                                    String currentRessort = ((PdfMedia.PdfArticleJson) item).getContent().optString("resort");
                                    if (currentRessort != null && !currentRessort.equalsIgnoreCase(lastRessort)) {
                                        objects.add(new Ressort(currentRessort, i));
                                        lastRessort = currentRessort;
                                        break;
                                    }
                                }
                            }
                            // lastRessort carries over across pages, so an expanded resort
                            // spanning pages 0–1 lists the titled articles of both pages. Each
                            // such page adds all of its articles that have a non-empty title.
                            if (mExpandedRessortTitle != null && mExpandedRessortTitle.equalsIgnoreCase(lastRessort)) {
                                for (PdfMedia.PdfMediaItem item : media.getMediaForPage(i)) {
                                    if (item instanceof PdfMedia.PdfArticleJson) {
                                        PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;
                                        String title = getTitleForArticle(article);
                                        if (title != null && title.length() > 0) {
                                            objects.add(article);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The list is replaced as a whole, so a full data-set change notification is needed.
            mObjects = objects;
            notifyDataSetChanged();
        }


        public void updateCurrentArticle(PdfMedia.PdfArticleJson article) {
            if (article != null) {
                // A null article collapses all resorts; otherwise its resort becomes the only one
                // expanded.
                mExpandedRessortTitle = article.getContent("resort");
            } else {
                mExpandedRessortTitle = null;
            }
            reloadContent();
        }


        /**
         * A null ressort collapses everything, which is how onRessortClicked closes the open
         * resort.
         */
        public void updateExpandedRessort(Ressort ressort) {
            if (ressort != null) {
                mExpandedRessortTitle = ressort.getTitle();
            } else {
                mExpandedRessortTitle = null;
            }
            reloadContent();
        }
    }

}
