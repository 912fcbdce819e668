/*
 * Base class for turning user interactions with media items in the PDF reader into analytics
 * events. Subclasses supply article title, id and ressort, the local flag, the document id and the
 * issue type, and trackRichMedia combines some of them with the item's own data into a
 * "rich_media" event. The reader activity is held through a weak reference; once it is gone, the
 * ressort is sent empty.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.NonNull;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class PdfMediaGestureTracker
{
    /**
     * Weak, so this tracker does not keep a closed reader activity alive.
     */
    protected WeakReference<PdfReaderActivity> mActivity;

    public PdfMediaGestureTracker(@NonNull PdfReaderActivity pdfActivity)
    {
        mActivity = new WeakReference<PdfReaderActivity>(pdfActivity);
    }

    public abstract boolean trackGesture(PdfMediaItem pdfMediaItem, String strInfo);

    public abstract String getArticleTitle(PdfArticleJson articleRootObj);

    public abstract String getArticleId(PdfArticleJson articleRootObj);

    public abstract String getArticleRessort(PdfArticleJson articleRootObj);

    public abstract int isLocal(PdfArticleJson articleRootObj);

    public abstract int getArticleDocId(PdfMediaItem pdfMediaItem);

    public abstract int issueType(PdfMediaItem pdfMediaItem);

    /**
     * Returns false without sending anything for a null item, an item that is neither viewable nor
     * video, a null type or an empty media URL; returns true once the event is sent.
     */
    public boolean trackRichMedia(PdfMediaItem pdfMediaItem, boolean openMediaAutomatically)
    {
        if(pdfMediaItem == null)
            return false;

        // only viewables and videos are tracked as rich media
        if(!(pdfMediaItem instanceof PdfMedia.PdfViewable) && !(pdfMediaItem instanceof PdfMedia.PdfVideo))
            return false;

        String strRmType = pdfMediaItem.getType();

        if(strRmType == null)
            return false;

        String strRmSrcUrl = pdfMediaItem.getMediaUrl();

        if(strRmSrcUrl == null || strRmSrcUrl.length() == 0)
            return false;

        int isAuto = openMediaAutomatically ? 1 : 0;
        int rmPageIdx = pdfMediaItem.getPageNo();

        // Stays -1 when the item has no JSON object or no "rmId" key.
        int rmId = -1;

        if(pdfMediaItem.getItemJsonObject() != null)
            rmId = pdfMediaItem.getItemJsonObject().optInt("rmId", -1);

        int pdfId = getArticleDocId(pdfMediaItem);

        String pdfArticleResort = null;
        if(mActivity.get() != null)
        {
            // Scans the items on the same raw page in list order; the loop stops at the first
            // article with a non-empty ressort, otherwise it keeps the value from the last article
            // checked.
            List<PdfMediaItem> listPdfItemsOnPage = mActivity.get().getPdfMediaForPage(pdfMediaItem.getRawPageIdx());
            if(listPdfItemsOnPage != null)
            {
                for (PdfMediaItem pdfMediaItemOnPage : listPdfItemsOnPage)
                {
                    if (pdfMediaItemOnPage instanceof PdfArticleJson)
                    {
                        PdfArticleJson currArticle = (PdfArticleJson) pdfMediaItemOnPage;
                        pdfArticleResort = getArticleRessort(currArticle);

                        //fetch correct ressort from article on page (in order)
                        if (pdfArticleResort != null && pdfArticleResort.length() > 0)
                            break;
                    }
                }
            }
        }

        if(pdfArticleResort == null)
            pdfArticleResort = "";

        // Uses the default locale, so the result can differ between device languages.
        String pdfArticleResortUC = pdfArticleResort.toUpperCase();

        // The timestamp is the current time in seconds; the field order is fixed by the receiving
        // event.
        P4PLifeTracker.get().trackEvent("rich_media",
                strRmType,
                pdfId,
                pdfArticleResortUC,
                rmPageIdx,
                System.currentTimeMillis()/1000,
                isAuto,
                issueType(pdfMediaItem),
                strRmSrcUrl,
                rmId);

        return true;
    }
}
