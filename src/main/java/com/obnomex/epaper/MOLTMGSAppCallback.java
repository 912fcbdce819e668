/*
 * Connects the search, topic monitor and note list to the kiosk. It supplies the searchable
 * groups, the issues whose zip dirs have status 3, per-group release date ranges, access checks,
 * image loading and the API URL. Clicks on articles and bookmarks funnel into openIssue, which
 * either starts the reader at once or remembers one pending request when the issue's zip dir is
 * not ready. Each event registered in the constructor drops the inherited cache, and a
 * ZIPDIR_READY for the pending issue's dir replays the request.
 */
package com.obnomex.epaper;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tmgs.TMGSAppCallback;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSBookmark;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Die TMGS-Anbindung der App (Volltextsuche, Themenmonitor, Merkzettel): die Ausgaben des Kiosks, ihr Zugang
 * (AboModel) und ihre Downloads; ein Artikel oder Merkzettel-Eintrag oeffnet seine Ausgabe auf seiner Seite,
 * eine noch nicht geladene Ausgabe erst nach ihrem Download.
 */
public class MOLTMGSAppCallback extends TMGSAppCallback implements EvReceiver {

    /**
     * A fixed pattern and the US locale keep the range dates in ASCII digits, whatever the device
     * language.
     */
    private static final SimpleDateFormat RANGE_DATE = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /** the issue to open when its download is done, its page and article (null: the page), the activity to open it from */
    private Activity mPendingActivity;
    /**
     * Only one pending request exists; a later openIssue on an unready issue overwrites it, so
     * only the newest one is opened.
     */
    private PdfDocument mPendingDoc;
    private int mPendingRawPageIdx;
    private String mPendingArticleId;

    public MOLTMGSAppCallback() {
        EV.register("evAppInitDone", this);
        EV.register(EV.ZIPDIR_READY, this);
        EV.register("evDocAccessUpdated", this);
    }

    @Override
    public boolean articleClicked(P4PFragment fragment, TMGSArticle tmgsArticle) {
        // Page 0 stands in until openIssue finds the article's own page in the issue media.
        return openIssue(fragment.getActivity(), tmgsArticle.getIssue(), 0, tmgsArticle.getArticleId());
    }

    @Override
    public boolean onBookmarkClicked(P4PFragment fragment, TMGSBookmark bm) {
        // A bookmark without its issue object is resolved by id in the current pdf places. A miss
        // gives null, and openIssue then returns false.
        PdfDocument doc = bm.getIssue() != null ? bm.getIssue() : App.get().getState().getPdfPlaces().findDocumentById(bm.getIssueId());
        if (bm.getType() == TMGSBookmark.TYPE.ARTICLE)
            return openIssue(fragment.getActivity(), doc, 0, bm.getArticleId());
        // Bookmark page numbers count from 1 and the reader index from 0, so page 5 opens index 4.
        return openIssue(fragment.getActivity(), doc, bm.getPageNo() - 1, null);
    }

    /**
     * Opens the issue in the reader on the page (on the article's page if an article is given); an issue not on disk is
     * downloaded and then opened.
     */
    protected boolean openIssue(Activity activity, PdfDocument doc, int rawPageIdx, String articleId) {
        if (doc == null || activity == null)
            return false;
        ZipDir zipDir = App.get().getZipDirForDoc(doc);
        // Any status other than 3 stores the request, so uiEvent can replay it once the dir is
        // ready.
        if (zipDir.getStatus() != 3) {
            mPendingActivity = activity;
            mPendingDoc = doc;
            mPendingRawPageIdx = rawPageIdx;
            mPendingArticleId = articleId;
            // Only status 0 starts a download, and its result is returned; other statuses report
            // true without starting one.
            return zipDir.getStatus() != 0 || App.get().downloadDoc(doc);
        }
        // Cleared before opening, so a later ZIPDIR_READY for this dir does not open the reader
        // again.
        mPendingDoc = null;
        if (articleId != null) {
            PdfMedia media = PdfMedia.load(zipDir.getDir());
            // Missing media leaves the given page unchanged; if several articles match, the last
            // one's page wins.
            for (PdfMedia.PdfMediaItem item : media == null ? new ArrayList<PdfMedia.PdfMediaItem>() : media.getArticles()) {
                if (articleId.equals(((PdfMedia.PdfArticleJson) item).getArticleStringId()))
                    rawPageIdx = item.getRawPageIdx();
            }
        }
        activity.startActivity(PdfReaderActivity.createIntent(activity, doc, zipDir, rawPageIdx, false, false, false));
        return true;
    }

    @Override
    public boolean uiEvent(String type, Object data) {
        // This runs for each of the three registered events, not only ZIPDIR_READY.
        destroyCache(); // the issues, their downloads or the access changed
        // Matches by dir rather than by document, so any ready dir equal to the pending issue's
        // triggers the replay. openIssue then clears the request, or keeps it if the status is
        // still not 3.
        if (EV.ZIPDIR_READY.equals(type) && mPendingDoc != null && data instanceof ZipDir
                && ((ZipDir) data).getDir().equals(App.get().getZipDirForDoc(mPendingDoc).getDir()))
            openIssue(mPendingActivity, mPendingDoc, mPendingRawPageIdx, mPendingArticleId);
        return true;
    }

    @Override
    protected List<PdfDocument> genDownloadedIssues() {
        List<PdfDocument> docs = new ArrayList<>();
        for (PdfGroup group : getSearchablePdfGroups()) {
            // A group without a document list counts as empty.
            for (PdfDocument doc : group.getDocuments() == null ? new ArrayList<PdfDocument>() : group.getDocuments()) {
                if (App.get().getZipDirForDoc(doc).getStatus() == 3)
                    docs.add(doc);
            }
        }
        return docs;
    }

    /**
     * @return per searchable group its id and the dates of its oldest and newest issue (pdfPlaceId, dateStart, dateEnd)
     */
    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE type) {
        JSONArray ranges = new JSONArray();
        // Any throwable stops the loop, and the ranges built so far are returned.
        try {
            for (PdfGroup group : getSearchablePdfGroups(type)) {
                Date start = null, end = null;
                for (PdfDocument doc : group.getDocuments() == null ? new ArrayList<PdfDocument>() : group.getDocuments()) {
                    Date date = doc.getReleaseDateFull();
                    // Tracks the earliest and latest release dates: with d1 before d2 before d3,
                    // issues seen in the order d2, d1, d3 give start d1 and end d3.
                    if (start == null || date.before(start))
                        start = date;
                    if (end == null || date.after(end))
                        end = date;
                }
                // Groups without documents produce no entry.
                if (start != null)
                    ranges.put(new JSONObject().put("pdfPlaceId", group.getGroupId())
                            .put("dateStart", RANGE_DATE.format(start)).put("dateEnd", RANGE_DATE.format(end)));
            }
        } catch (Throwable t) {
        }
        return ranges;
    }

    @Override
    protected List<PdfGroup> genSearchablePdfGroups() {
        // Until a state with pdf places exists, there is nothing to search.
        if (App.get().getState() == null || App.get().getState().getPdfPlaces() == null)
            return new ArrayList<>();
        return new ArrayList<>(App.get().getState().getPdfPlaces().getGroups());
    }

    /** the App ID of the install, empty without one */
    @Override
    public String getAppId() {
        // A missing Settings and a missing app id both give the empty string.
        String appId = Settings.get() != null ? Settings.get().getAppId() : null;
        return appId != null ? appId : "";
    }

    @Override
    public String getSsoid() {
        return Settings.get() != null ? Settings.get().getP4PSsoId() : null;
    }

    @Override
    public boolean noNetworkForTMGSAction() {
        // With no current activity, or with an active network, the action may proceed and no toast
        // is shown.
        if (App.get().getCurrActivity() == null || com.obnomex.util.NetworkMonitor.get().isNetworkActive())
            return false;
        Toast.makeText(App.get(), R.string.p4pact_initNoNetworkMsg, Toast.LENGTH_LONG).show();
        return true;
    }

    @Override
    public boolean isIssueAccessible(PdfDocument doc) {
        // No abo model means no access.
        return App.get().abo() != null && App.get().abo().hasDocAccess(doc);
    }

    @Override
    public void loadImage(Activity activity, String imageUrl, String memKey, ImageView imageView) {
        Glide.with(activity).load(imageUrl).into(imageView);
    }

    @Override
    public void loadImage(Fragment fragment, String imageUrl, String memKey, ImageView imageView) {
        Glide.with(fragment).load(imageUrl).into(imageView);
    }

    @Override
    public String tmgsGetAPIBaseUrl() {
        return C.get.BASE_URL + TMGSManager.API_PATH;
    }
}
