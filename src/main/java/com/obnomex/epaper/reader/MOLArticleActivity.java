package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.model.GA;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfArticleViewActivity;

/**
 * Reading mode of the app: the article view with the article index (cover, ressorts, articles) beside the articles.
 */
public class MOLArticleActivity extends PdfArticleViewActivity {

    protected static final String INDEX_FRAGMENT_TAG = "MOLArticleIndexFragment";

    protected PdfDocument mDoc;
    protected View mIndexBtn;
    protected View mIndexContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            mDoc = App.get().getState().getPdfPlaces().findDocumentById(mPdfId);
        }

        mIndexContainer = findViewById(R.id.articleView_indexContainer);
        mIndexBtn = findViewById(R.id.articleView_indexBtn);
        mIndexBtn.setVisibility(View.VISIBLE);
        mIndexBtn.setOnClickListener(this);
        if (getSupportFragmentManager().findFragmentByTag(INDEX_FRAGMENT_TAG) != null) {
            mIndexContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mIndexBtn) {
            if (mIndexContainer.getVisibility() == View.VISIBLE) {
                hideIndex();
            } else {
                showIndex();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onBackPressed() {
        if (mIndexContainer != null && mIndexContainer.getVisibility() == View.VISIBLE) {
            hideIndex();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onArticleSelected(int articleIdx) {
        super.onArticleSelected(articleIdx);
        Fragment index = getSupportFragmentManager().findFragmentByTag(INDEX_FRAGMENT_TAG);
        if (index instanceof MOLArticleIndexFragment && index.getView() != null) {
            ((MOLArticleIndexFragment) index).updateCurrentArticle(getCurrentArticle());
        }
    }

    public String getCoverUrl() {
        return mDoc != null ? mDoc.getCoverUrl(false) : null;
    }

    /**
     * @return the GA label of the article: the label and the article title
     */
    public String getGALabel(PdfMedia.PdfArticleJson article) {
        String label = GA.getDocumentTrackingLabel(mDoc);
        if (article != null) {
            label += "|" + getArticleTitle(article);
        }
        return label;
    }

    public boolean isBeilagePdf() {
        return mDoc != null && BaseApp.get().regionModel() != null && BaseApp.get().regionModel().isBeilage(mDoc.getGroup());
    }

    public void hideIndex() {
        mIndexContainer.setVisibility(View.GONE);
    }

    public void showIndex() {
        mIndexContainer.setVisibility(View.VISIBLE);
        Fragment index = getSupportFragmentManager().findFragmentByTag(INDEX_FRAGMENT_TAG);
        if (index == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.articleView_indexContainer, new MOLArticleIndexFragment(), INDEX_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        } else if (index instanceof MOLArticleIndexFragment && index.getView() != null) {
            ((MOLArticleIndexFragment) index).updateCurrentArticle(getCurrentArticle());
        }
    }
}
