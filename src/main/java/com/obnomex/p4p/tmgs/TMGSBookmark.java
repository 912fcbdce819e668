/*
 * Holds a bookmark of a page, a cut or an article, built from an issue, from raw ids, or from a
 * TMGSArticle. Equality and the hash use the page number, issue id, group id, creation time,
 * article id and type. The issue object, image fields, article and source object play no part in
 * either. The id is the absolute value of the hash, taken once at the end of each constructor.
 */
package com.obnomex.p4p.tmgs;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.HashEq;

public class TMGSBookmark {
    public enum TYPE {
        PAGE, CUT, ARTICLE
    }

    /**
     * Stays -1 unless a constructor sets it.
     */
    protected int mGroupId = -1;
    protected long mCreatedAt;

    protected TYPE mType;

    protected PdfDocument mIssue;
    protected int mIssueId = -1;
    protected int mPageNo;

    protected String mArticleId;
    protected TMGSArticle mTmgsArticle;

    protected String mImageUri;
    protected String mImageVersion;

    protected int mId;

    protected Object mSrcObject;

    /**
     * The issue must be non-null, because its id, group id and cover version are read here.
     */
    public TMGSBookmark(TYPE type, PdfDocument issue, int pageNo, long createdAt, String imageUri) {
        mIssue = issue;
        mIssueId = issue.getId();
        mGroupId = issue.getGroupId();
        mPageNo = pageNo;
        mType = type;
        mCreatedAt = createdAt;
        mImageUri = imageUri;
        mImageVersion = issue.getCoverVersion();
        // The id is fixed from the field values at this moment, and the fields used in the hash
        // have no setters, so it stays equal to the absolute hash.
        mId = Math.abs(hashCode());
    }

    /**
     * Builds a bookmark without an issue object, so the page number stays 0 and
     * getExternalImageUrl returns null.
     */
    public TMGSBookmark(TYPE type, int issueId, String articleId, int groupId, long createdAt) {
        mIssueId = issueId;
        mArticleId = articleId;
        mGroupId = groupId;
        mType = type;
        mCreatedAt = createdAt;
        mId = Math.abs(hashCode());
    }

    // for articles
    public TMGSBookmark(TMGSArticle article) {
        mTmgsArticle = article;
        mArticleId = article.getArticleId();
        mIssueId = article.getIssueId();
        mGroupId = article.getGroupId();
        mType = TYPE.ARTICLE;
        // The creation time is stored in seconds: for example, 1,500,000 ms gives 1500.
        mCreatedAt = TMGSManager.get().getTimestampMillis() / 1000;
        mId = Math.abs(hashCode());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of the base
        // class, even with the same fields.
        if (o == null || getClass() != o.getClass()) return false;
        TMGSBookmark that = (TMGSBookmark) o;
        return mPageNo == that.mPageNo &&
                mIssueId == that.mIssueId &&
                mGroupId == that.mGroupId &&
                mCreatedAt == that.mCreatedAt &&
                HashEq.equals(mArticleId, that.mArticleId) &&
                mType == that.mType;
    }

    public TMGSArticle getArticle() {
        return mTmgsArticle;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Returns null for bookmarks built without an issue object, which covers the id-based and
     * article constructors.
     */
    @Nullable
    public String getExternalImageUrl() {
        if (mIssue == null) return null;
        return mIssue.getPageThumbUrl(getPageNo());
    }

    public int getGroupId() {
        return mGroupId;
    }

    public int getId() {
        return mId;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getImageVersion() {
        return mImageVersion;
    }

    public PdfDocument getIssue() {
        return mIssue;
    }

    /**
     * Prefers the attached article's issue id, then the issue object's id, then the stored id.
     * This can differ from the mIssueId used by equals and hashCode once setArticle attaches
     * another article.
     */
    public int getIssueId() {
        if (mTmgsArticle != null) {
            return mTmgsArticle.getIssueId();
        } else if (mIssue != null) {
            return mIssue.getId();
        }
        return mIssueId;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public Object getSrcObject() {
        return mSrcObject;
    }

    public TYPE getType() {
        return mType;
    }

    @Override
    public int hashCode() {
        // A null article id contributes 0, and the type contributes its ordinal, so reordering
        // TYPE changes every hash and therefore every id.
        return HashEq.hashLongs(
                mPageNo,
                mIssueId,
                mGroupId,
                mCreatedAt,
                mArticleId == null ? 0 : mArticleId.hashCode(),
                mType.ordinal());
    }

    public void setArticle(TMGSArticle article) {
        this.mTmgsArticle = article;
    }

    public void setSrcObject(Object srcObject) {
        mSrcObject = srcObject;
    }
}
