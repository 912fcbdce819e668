/*
 * Supplies the article id, title, ressort and document id that ArticleTimeTracker asks for by
 * article index, reading them from a list of PDF media items. Each method looks the index up
 * through getTrackedArticle and tries several sources in a fixed order, falling back to "" or -1
 * when the list is null or the item is not an article.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.util.TextUtils;

import java.util.List;

public class PdfMediaItemArticleTimeTracker
        extends ArticleTimeTracker
{
    /**
     * May be null; a non-null list must contain every index asked for, since List.get throws for
     * an out-of-range index.
     */
    protected List<PdfMediaItem> mArticles;
    /**
     * -1 means unknown and makes getArticleDocId fall back to the article data.
     */
    protected int mPdfId;

    public PdfMediaItemArticleTimeTracker (List<PdfMediaItem> articles, int pdfId)
    {
        mArticles = articles;
        mPdfId = pdfId;
    }

    /**
     * Null when there is no list or the item at that index is not an article.
     */
    @Nullable
    private PdfArticleJson getTrackedArticle (int articleIndex)
    {
        if (mArticles != null)
        {
            PdfMediaItem obj = mArticles.get(articleIndex);
            if (obj instanceof PdfArticleJson)
            {
                return (PdfArticleJson) obj;
            }
        }
        return null;
    }

    @Override
    public int getArticleDocId(int articleIndex)
    {
        // Order: constructor pdfId unless -1, then the article's document id, then "document_id"
        // in its JSON. Example: mPdfId -1, getDocumentId -1, JSON value 42 gives 42; -1 if every
        // source fails.
        PdfArticleJson obj = getTrackedArticle (articleIndex);
        int pdfId = mPdfId;

        //docId for tracking required, fall back to get from pdf item
        if (pdfId == -1 && obj != null)
        {
            pdfId = obj.getDocumentId();

            //fall back to itemJsonObject
            if(pdfId == -1)
                pdfId = obj.getItemJsonObject().optInt("document_id", -1);
        }

        return pdfId;
    }

    @Override
    public String getArticleId(int articleIndex)
    {
        PdfArticleJson obj = getTrackedArticle (articleIndex);
        return obj != null ? obj.getArticleStringId() : "";
    }

    @Override
    public String getArticleRessort(int articleIndex)
    {
        // The first source found wins. Content keys are checked only for null and getters also for
        // empty, so an empty "resortTracking" returns "" even when getResort has a value.
        PdfArticleJson pdfArticle = getTrackedArticle (articleIndex);
        if (pdfArticle != null)
        {
            if (pdfArticle.getContent("resortTracking") != null)
            {
                return pdfArticle.getContent("resortTracking");
            }
            else if(pdfArticle.getResort() != null && !pdfArticle.getResort().isEmpty()) //try to get ressort from Pdfmedia
            {
                return pdfArticle.getResort();
            }
            else if(pdfArticle.getContent("resort") != null)
            {
                return pdfArticle.getContent("resort");
            }
            else if(pdfArticle.getContent("subheadline") != null)
            {
                return pdfArticle.getContent("subheadline");
            }
            else if(pdfArticle.getContent("ressort") != null)
            {
                return pdfArticle.getContent("ressort");
            }
            else if(pdfArticle.getRessort() != null && !pdfArticle.getRessort().isEmpty())
            {
                return pdfArticle.getRessort();
            }
            else if(pdfArticle.getMainRessort() != null && !pdfArticle.getMainRessort().isEmpty())
            {
                return pdfArticle.getMainRessort();
            }
            else if(pdfArticle.getContent("category") != null)
            {
                return pdfArticle.getContent("category");
            }

            return "";
        }

        return "";
    }

    @Override
    public String getArticleTitle(int articleIndex)
    {
        PdfArticleJson pdfArticleJson = getTrackedArticle (articleIndex);
        if (pdfArticleJson != null)
        {
            // Content "title" wins even when empty; the getter values are used only when
            // non-empty, and HTML tags are removed from whichever value is returned.
            if (pdfArticleJson.getContent("title") != null)
            {
                return TextUtils.removeHtmlTags(pdfArticleJson.getContent("title"));
            }
            else if(pdfArticleJson.getTitle() != null && !pdfArticleJson.getTitle().isEmpty()) //try to get title from PdfMedia
            {
                return TextUtils.removeHtmlTags(pdfArticleJson.getTitle());
            }
            else if(pdfArticleJson.getFullTitle() != null && !pdfArticleJson.getFullTitle().isEmpty())
            {
                return TextUtils.removeHtmlTags(pdfArticleJson.getFullTitle());
            }
            else
                return "";
        }
        return "";
    }
}
