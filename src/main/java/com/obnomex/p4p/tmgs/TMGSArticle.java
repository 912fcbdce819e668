/*
 * Holds one full text search hit read from the server's JSON with Gson's streaming reader, or a
 * placeholder built from a date alone. Parsing pulls the known keys into fields, skips unknown
 * keys and null values, and turns any read or date format failure into IllegalArgumentException.
 * When the reply has no date, the release date of the article's issue is used. That issue is
 * looked up lazily from the app's pdf places and cached in mIssue, and the group id falls back to
 * the issue's group the same way.
 */
package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.DateUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One article of a full text search result ("docs" entry of the server reply)
 */
public class TMGSArticle {

    public static final String K_GSID = "id";
    public static final String K_ARTICLE_ID = "articleId";
    public static final String K_ISSUE_ID = "documentId";
    public static final String K_GROUP_ID = "pdfPlaceId";
    public static final String K_DATE = "date";
    public static final String K_BOOKMARK_ID = "bookmarkId";

    protected String mGsId;
    protected String mArticleId = "";
    /**
     * -1 means no issue id was sent; getIssue then makes no lookup.
     */
    protected int mIssueId = -1;
    protected int mGroupId = -1;
    protected Date mDate;
    protected String mBookmarkId;

    protected PdfDocument mIssue;

    /**
     * reads one doc object: {id, articleId, documentId, pdfPlaceId, date, bookmarkId}
     */
    public TMGSArticle(JsonReader json, SimpleDateFormat sdf) {
        try {
            json.beginObject();
            while (json.hasNext()) {
                String name = json.nextName();
                // A JSON null is consumed and leaves the field at its default, e.g. mIssueId stays
                // -1.
                if (json.peek() == JsonToken.NULL) {
                    json.nextNull();
                } else if (name.equals(K_GSID)) {
                    mGsId = json.nextString();
                } else if (name.equals(K_ARTICLE_ID)) {
                    mArticleId = json.nextString();
                } else if (name.equals(K_ISSUE_ID)) {
                    mIssueId = json.nextInt();
                } else if (name.equals(K_GROUP_ID)) {
                    mGroupId = json.nextInt();
                } else if (name.equals(K_DATE)) {
                    // Cut to the start of the day, so the same day gives equal Date values
                    // whatever time the server sent.
                    mDate = DateUtils.normalizeToDayStart(sdf.parse(json.nextString()));
                } else if (name.equals(K_BOOKMARK_ID)) {
                    mBookmarkId = json.nextString();
                } else {
                    json.skipValue();
                }
            }
            json.endObject();
        } catch (IOException | ParseException e) {
            // A bad field rejects the whole article instead of leaving it half filled; callers get
            // an unchecked exception.
            throw new IllegalArgumentException(e);
        }

        // Fallback order: reply date, then the issue's release date, then the epoch (new Date(0))
        // when the issue is unknown, so mDate is never null after this constructor.
        if (mDate == null) {
            PdfDocument issue = getIssue();
            mDate = issue != null ? DateUtils.normalizeToDayStart(issue.getReleaseDateFull()) : new Date(0);
        }
    }

    // dummy article
    public TMGSArticle(Date date) {
        // The id is built from the time, so two dummies for the same date share an id.
        mGsId = "dummy-" + date.getTime();
        mDate = date;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public String getBookmarkId() {
        return mBookmarkId;
    }

    public Date getDate() {
        return mDate;
    }

    public int getGroupId() {
        // A group id sent by the server wins; the issue's group is used only while mGroupId is
        // still -1.
        if (mGroupId < 0 && getIssue() != null)
            return getIssue().getGroupId();
        return mGroupId;
    }

    public String getGsId() {
        return mGsId;
    }

    /**
     * @return the issue of the article, null if the app does not know it
     */
    public PdfDocument getIssue() {
        // When nothing was found, mIssue stays null and the lookup runs again on the next call;
        // any error from the app state is swallowed and null returned.
        if (mIssue == null && mIssueId >= 0) {
            try {
                mIssue = App.get().getState().getPdfPlaces().findDocumentById(mIssueId);
            } catch (Throwable t) {
            }
        }
        return mIssue;
    }

    public int getIssueId() {
        return mIssueId;
    }
}
