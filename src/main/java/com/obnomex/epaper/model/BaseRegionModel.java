/*
 * Tracks the regional newspaper editions (PDF groups) and the user's chosen region, and decides
 * access for supplement and brochure documents. setupRegionals sorts the groups of an AppState
 * into special supplement, brochure and theme groups and a name-sorted regional list, and the
 * lookup methods then read that list. The selected region is stored in shared preferences as a
 * short code plus a group id, and changes are announced through EV events and BaseApp. Access
 * rules tie supplements to "parent" editions by release and expiry day. A trial-subscription check
 * runs once in the background, and its outcome is stored in preferences.
 */
package com.obnomex.epaper.model;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Pair;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.DocAccessFilter;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public abstract class BaseRegionModel implements DocAccessFilter {
    private static final String GROUP_CODE_PREFFIX_THEMEN_SPECIAL = "THEMENSPEZIAL";
    private static final String GROUP_CODE_PREFFIX_PROSPEKTE = "PROSPEKTE";
    public static final String EV_REGION_CHANGED = "evRegionChanged";
    public static final String EV_PROBE_ABO_FINISHED = "evProbeAboFinished";
    private static final String GROUP_CODE_PREFFIX_BEILAGEN = "BEILAGE";
    protected static final String GROUP_CODE_NOT_SET = "NOT_SET";
    protected static final String GROUP_CODE_DEFAULT = "DEFAULT";
    protected static final String PREF_SELECTED_REGION_CODE = "selectedRegionCode";
    protected static final String PREF_SELECTED_REGION_PDFGROUP_ID = "selectedRegionPdfGroupId";

    /**
     * Regional editions and their subgroups, filled only by setupRegionals. The list object is
     * kept and its contents are replaced, so callers holding getRegionGroups() see later updates.
     */
    protected List<PdfGroup> mRegionGroups;
    protected PdfGroup mBeilageGroup;
    protected PdfGroup mProspekteGroup;
    protected PdfGroup mThemenSpecialGroup;

    public BaseRegionModel() {
        mRegionGroups = new ArrayList<>();
        mBeilageGroup = null;
        mProspekteGroup = null;
        mThemenSpecialGroup = null;
    }

    /**
     * Keeps the supplements that apply to the parent's group and are current on the parent's day:
     * released on or before the parent's day start and, if an expiry is set, expiring at or after
     * it. Example: parent on day 10, supplement released day 8 expiring day 9 is dropped, and
     * expiring day 10 (end of day) is kept. Returns an empty list when the parent is null or the
     * archive model is unavailable.
     */
    protected List<PdfDocument> filterDocsFromSuplements(List<PdfDocument> supplements, PdfDocument parentDoc) {
        List<PdfDocument> result = new ArrayList<>();


        ArchiveModel archiveModel = App.get().archive();
        if (parentDoc == null || archiveModel == null) {
            return result;
        }

        Date parentReleaseDate = DateUtils.normalizeToDayStart(parentDoc.getReleaseDateFull());

        for (PdfDocument beilage : supplements) {
            if (!isSupplementEnabledForGroup(beilage, parentDoc.getGroupId()))
                continue;
            Date docReleaseDate = DateUtils.normalizeToDayStart(beilage.getReleaseDateFull());
            Date docExpireDate = beilage.getExpireDate();
            if (docExpireDate != null)
                docExpireDate = DateUtils.normalizeToDayEnd(docExpireDate);
            if (!docReleaseDate.after(parentReleaseDate) && docExpireDate != null && !docExpireDate.before(parentReleaseDate)) {
                result.add(beilage);
                continue;
            }
            if (!docReleaseDate.after(parentReleaseDate) && (docExpireDate == null)) {
                result.add(beilage);
            }
        }
        return result;
    }


    public PdfGroup getBeilageGroup() {
        return mBeilageGroup;
    }

    protected String getBeilageGroupPrefix() {
        return GROUP_CODE_PREFFIX_BEILAGEN;
    }

    /**
     * Returns null, not an empty list, when no supplement group was found by setupRegionals.
     * Callers must tell "no group" from "no matching docs".
     */
    public List<PdfDocument> getBeilagenDocs(PdfDocument parentDoc) {
        PdfGroup beilageGroup = getBeilageGroup();
        if (beilageGroup != null)
            return filterDocsFromSuplements(beilageGroup.getDocuments(), parentDoc);
        else
            return null;
    }

    @Override
    public String[] getDocAccessProducts(PdfDocument _doc) {
        if ((_doc == null) || (_doc.getGroup() == null)) {
            return new String[0];
        }

        if (isProspekte(_doc.getGroup())) {
            return new String[]{BaseApp.get().getAppPreffix() + ".prospekte"};
        } else if (isBeilage(_doc.getGroup()) || isProspekte(_doc.getGroup())) {
            List<PdfDocument> parentDocs = getParentDocs(_doc);
            for (PdfDocument parentDoc : parentDocs) {
                if (App.get().abo().hasDocAccess(parentDoc))
                    return new String[]{BaseApp.get().getAppPreffix() + ".parentAccess"};
            }
        }
        return new String[0];
    }

    public PdfGroup getMainGroup() {
        for (PdfGroup group : mRegionGroups) {
            if (isMainGroup(group))
                return group;
        }
        return null;
    }

    /**
     * Finds the regional editions this document is valid for: those released on or after the
     * document's day start and, when it expires, on or before its expiry day end. With no expiry,
     * every later edition counts. Any exception during the scan is swallowed, so the method may
     * return the matches found so far.
     */
    public List<PdfDocument> getParentDocs(PdfDocument doc) {
        List<PdfDocument> ret = new ArrayList<>();
        if (doc == null)
            return ret;

        Date docReleaseDate = DateUtils.normalizeToDayStart(doc.getReleaseDateFull());
        Date docExpireDate = doc.getExpireDate();
        if (docExpireDate != null)
            docExpireDate = DateUtils.normalizeToDayEnd(docExpireDate);

        try {
            for (PdfGroup region : mRegionGroups) {
                List<PdfDocument> docs = region.getDocuments();
                for (PdfDocument _doc : docs) {
                    Date parentReleaseDate = DateUtils.normalizeToDayStart(_doc.getReleaseDateFull());
                    if (!docReleaseDate.after(parentReleaseDate) && docExpireDate != null && !docExpireDate.before(parentReleaseDate)) {
                        ret.add(_doc);
                        continue;
                    }
                    if (!docReleaseDate.after(parentReleaseDate) && (docExpireDate == null)) {
                        ret.add(_doc);
                    }
                }
            }
        } catch (Throwable e) {
            //ignore..
        }

        return ret;
    }

    public abstract String getMainGroupPrefix();

    protected String getProspecteGroupPrefix() {
        return GROUP_CODE_PREFFIX_PROSPEKTE;
    }

    public List<PdfDocument> getProspekteDocs(PdfDocument parentDoc) {
        PdfGroup prospekteGroup = getProspekteGroup();
        if (prospekteGroup != null)
            return filterDocsFromSuplements(prospekteGroup.getDocuments(), parentDoc);
        else
            return null;
    }

    public PdfGroup getProspekteGroup() {
        return mProspekteGroup;
    }

    public List<PdfGroup> getRegionGroups() {
        return mRegionGroups;
    }

    /**
     * Maps a document to the same-day edition of the user's selected region. The document itself
     * is returned if it already belongs to that region. Returns null when no region resolves or no
     * edition shares the release day.
     */
    public PdfDocument getRegionalDocument(PdfDocument doc) {
        if (doc == null)
            return null;

        if (isSelectedRegionPdfGroup(doc.getGroup())) {
            return doc;
        } else {
            PdfGroup pdfGroup = getSelectedRegionPdfGroup();
            if (pdfGroup == null)
                return null;
            List<PdfDocument> docs = pdfGroup.getDocuments();
            for (PdfDocument doc2 : docs) {
                if (DateUtils.isSameDay(doc2.getReleaseDateFull(), doc.getReleaseDateFull()))
                    return doc2;
            }
        }
        return null;
    }

    public String getSelectedRegionCode() {
        // GROUP_CODE_NOT_SET marks that the user never picked a region; several methods then fall
        // back to the main group.
        return App.getPreferences().getString(PREF_SELECTED_REGION_CODE, GROUP_CODE_NOT_SET);
    }

    public int getSelectedRegionGroupId() {
        // -1 when no region id has been stored yet.
        return App.getPreferences().getInt(PREF_SELECTED_REGION_PDFGROUP_ID, -1);
    }

    /**
     * Short names are compared case-insensitively with the stored code. An unknown code or any
     * exception yields null, not the main group.
     */
    public PdfGroup getSelectedRegionPdfGroup() {
        try {
            String regionCode = getSelectedRegionCode();
            if (regionCode.equals(GROUP_CODE_NOT_SET)) {
                return getMainGroup();
            }

            List<PdfGroup> regions = getRegionGroups();
            for (int i = 0; i < regions.size(); i++) {
                if (regionCode.equalsIgnoreCase(regions.get(i).getShortName()))
                    return regions.get(i);
            }
        } catch (Throwable e) {
            //ignore...
        }
        return null;
    }

    public PdfGroup getThemenSpecialGroup() {
        return mThemenSpecialGroup;
    }

    @Override
    public boolean hasDocAccess(PdfDocument _doc) {
        if ((_doc == null) || (_doc.getGroup() == null)) {
            return false;
        }

        if (isProspekte(_doc.getGroup())) {
            return true;
        } else if (isBeilage(_doc.getGroup())) {
            List<PdfDocument> parentDocs = getParentDocs(_doc);
            for (PdfDocument parentDoc : parentDocs) {
                if (App.get().abo().hasDocAccess(parentDoc))
                    return true;
            }
        } else {
            List<AboModel.Item> allAbos = App.get().abo().getAllAbos();
            for (AboModel.Item abo : allAbos) {
                if (AboProduct.productIdIsProbeAbo(abo.getProductId())) {
                    if (DateUtils.isSameDay(abo.getStartDate(), _doc.getReleaseDateFull())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Classification uses substring matching on the group's unique key, so any key containing the
     * prefix counts.
     */
    public boolean isBeilage(PdfGroup group) {
        if (group == null)
            return false;
        return ((group.getProperties() != null)
                && (group.getProperties().getUniqueKey() != null)
                && (group.getProperties().getUniqueKey().contains(GROUP_CODE_PREFFIX_BEILAGEN)));
    }

    /**
     * true if given group is the main / standard epaper group.
     */
    public boolean isMainGroup(PdfGroup group) {
        // Checks run in order: full name equals the main prefix, then unique key equals it
        // exactly, then short name equals GROUP_CODE_DEFAULT. Any null part is skipped and not
        // treated as a failure.
        if (group == null)
            return false;

        if ((group.getFullName() != null) && (group.getFullName().equals(getMainGroupPrefix())))
            return true;

        if ((group.getProperties() != null) && (group.getProperties().getUniqueKey() != null)) {
            if (group.getProperties().getUniqueKey().equals(getMainGroupPrefix()))
                return true;
        }

        if ((group.getShortName() != null) && (group.getShortName().equals(GROUP_CODE_DEFAULT)))
            return true;

        return false;
    }

    public boolean isProspekte(PdfGroup group) {
        if (group == null)
            return false;
        return ((group.getProperties() != null)
                && (group.getProperties().getUniqueKey() != null)
                && (group.getProperties().getUniqueKey().contains(GROUP_CODE_PREFFIX_PROSPEKTE)));
    }

    public boolean isSelectedRegionPdfGroup(PdfGroup group) {
        if (group == null)
            return false;

        // The stored code is read from preferences on each call, not cached.
        if ((group.getShortName() != null) && (group.getShortName().equalsIgnoreCase(getSelectedRegionCode())))
            return true;

        if (getSelectedRegionCode().equals(GROUP_CODE_NOT_SET)) {
            if (isMainGroup(group))
                return true;
        }
        return false;
    }

    /**
     * Reads the comma-separated group id list from the first present property among "pdfPlaces",
     * "pdfPlaceId" and "pdfPlacesId". Example: "12, 40" with groupId 40 gives "40" after trim,
     * which matches and returns true. A non-numeric entry makes Integer.valueOf throw
     * NumberFormatException, which reaches the caller.
     */
    public boolean isSupplementEnabledForGroup(PdfDocument supplemntDoc, int groupId) {
        if (supplemntDoc == null) {
            return false;
        }

        String placesString = supplemntDoc.getProperty("pdfPlaces");
        if (placesString == null) {
            placesString = supplemntDoc.getProperty("pdfPlaceId");
        }
        if (placesString == null) {
            placesString = supplemntDoc.getProperty("pdfPlacesId");
        }
        if (placesString == null) {
            //No restrictions, always enabled
            return true;
        }

        String[] splitRegionIdsStr = placesString.split(",");

        for (int zw = 0; zw < splitRegionIdsStr.length; zw++) {
            int partRegionId = Integer.valueOf(splitRegionIdsStr[zw].trim()).intValue();
            if (groupId == partRegionId) {
                return true;
            }
        }
        return false;
    }

    public boolean isThemenSpecial(PdfGroup group) {
        if (group == null)
            return false;
        return ((group.getProperties() != null)
                && (group.getProperties().getUniqueKey() != null)
                && (group.getProperties().getUniqueKey().contains(GROUP_CODE_PREFFIX_THEMEN_SPECIAL)));
    }

    /**
     * returns true is probe-abo search was finished before.
     */
    public boolean probeAboChecked() {
        return App.getPreferences().getBoolean("praCheckDone", false);
    }

    /**
     * check if ProbeAboMessage should be shown to the user.
     */
    public boolean probeAboMessagePending() {
        // A pending message is cancelled for good once any external subscription exists, and the
        // stored flag is cleared too.
        boolean status = App.getPreferences().getBoolean("praCheckMessagePending", false);
        if (status) {
            List<ExternalAbo> externalAbo = ExternalAbo.getAllAbos();
            if (!externalAbo.isEmpty()) { //alternative abo found - reset pending status.
                setProbeAboMessagePending(false);
                status = false;
            }
        }
        return status;
    }

    /**
     * mark probe-abo check being done (or not..)
     */
    public void setProbeAboChecked(boolean done, boolean showMessage) {
        // The pending-message flag is only ever set to true here. It is set when the check is
        // done, no external subscription exists and the caller asks for the message. Clearing it
        // is left to setProbeAboMessagePending.
        SharedPreferences.Editor ed = App.editPreferences();
        ed.putBoolean("praCheckDone", done);

        List<ExternalAbo> externalAbo = ExternalAbo.getAllAbos();
        boolean noExternalAbo = externalAbo.isEmpty();

        if (done && (noExternalAbo) && showMessage) {
            ed.putBoolean("praCheckMessagePending", true);
        }
        ed.apply();
    }

    public void setProbeAboMessagePending(boolean status) {
        App.editPreferences().putBoolean("praCheckMessagePending", status).apply();
    }

    public void setSelectedRegionPdfGroup(PdfGroup pdfGroup) {
        if (pdfGroup != null) {
            // commit writes synchronously before the event is posted, so listeners reading
            // getSelectedRegionCode or getSelectedRegionGroupId get the new values.
            App.editPreferences()
                    .putString(PREF_SELECTED_REGION_CODE, pdfGroup.getShortName())
                    .putInt(PREF_SELECTED_REGION_PDFGROUP_ID, pdfGroup.getGroupId())
                    .commit();
            EV.post(EV_REGION_CHANGED, pdfGroup);
            BaseApp.get().onRegionChanged(this, pdfGroup);
        }
        return;
    }

    /**
     * Starts at most one background check per call while the done flag is unset. The task re-reads
     * that flag itself, since several tasks may be queued before any finishes.
     */
    public void setupProbeAbo(AboModel aboModel) {
        if (!probeAboChecked()) {
            if (aboModel != null) {
                new ProbeAboAsyncTask(aboModel).executeOnExecutor(App.getP4PTaskExecutor(), getSelectedRegionPdfGroup());
            }
        }
    }

    /**
     * Sorts each group in the order brochure, supplement, theme special. A group matching none of
     * these is added with its subgroups to the regional list. A null short name becomes "" so the
     * case-insensitive match with the stored code cannot throw. When a group matches the stored
     * code, its current id is saved so the stored id follows server-side changes. The event
     * carries null to mark a full reload rather than a user choice.
     */
    public void setupRegionals(AppState r) {
        List<PdfGroup> results = new ArrayList<>();
        List<PdfGroup> pdfGroups = r.getPdfPlaces().getGroups();
        String selectedRegionCode = getSelectedRegionCode();
        for (int zw = 0; zw < pdfGroups.size(); zw++) {
            String shortName = pdfGroups.get(zw).getShortName();
            if (shortName == null)
                shortName = ""; //always set

            PdfGroup _pdfGroup = pdfGroups.get(zw);
            if (shortName.equalsIgnoreCase(selectedRegionCode)) {
                App.editPreferences().putInt(PREF_SELECTED_REGION_PDFGROUP_ID, _pdfGroup.getGroupId()).commit();
            }

            if (isProspekte(_pdfGroup))
                mProspekteGroup = _pdfGroup;
            else if (isBeilage(_pdfGroup))
                mBeilageGroup = _pdfGroup;
            else if (isThemenSpecial(_pdfGroup))
                mThemenSpecialGroup = _pdfGroup;
            else {
                results.add(_pdfGroup);
                if (_pdfGroup.getSubGroups() != null && _pdfGroup.getSubGroups().size() > 0) {
                    results.addAll(_pdfGroup.getSubGroups());
                }
            }
        }

        // Sorting happens after subgroups are appended, so subgroups end up mixed by name among
        // top-level regions.
        Collections.sort(results, PdfGroup.NAME_AZ_COMPARATOR);

        mRegionGroups.clear();
        mRegionGroups.addAll(results);

        EV.post(EV_REGION_CHANGED, null);
    }

    public boolean isEarlyEdition(PdfDocument doc) {
        return false;
    }

    /**
     * Runs the trial-subscription availability request off the main thread. The result is a pair:
     * first means the server answered, and second means a trial was granted.
     */
    public class ProbeAboAsyncTask extends AsyncTask<PdfGroup, Void, Pair<Boolean, Boolean>> {
        private AboModel mAbo;

        public ProbeAboAsyncTask(AboModel abo) {
            mAbo = abo;
        }

        @Override
        protected Pair<Boolean, Boolean> doInBackground(PdfGroup... ps) {
            // Ends early with (false, false) when an earlier task already finished the check or no
            // group was passed. onPostExecute then stores nothing.
            if (probeAboChecked() || (ps == null) || (ps.length == 0)) {
                return new Pair<>(false, false);
            }
            boolean checked = false;
            boolean status = false;

            PdfGroup pdfGroup = ps[0];
            AboProduct productProbeAbo = pdfGroup.getProbeAboProduct(true);

            // A request is made only when the group offers a trial product with a positive number
            // of trial days and the user does not already hold that product.
            if ((productProbeAbo != null) && (pdfGroup.getProperties().getProbeAboDays() > 0)) {
                if (!mAbo.hasProduct(productProbeAbo.getProductId())) {
                    try {
                        Platform.PlatformResult platformResult = Platform.probeAboAvailable(pdfGroup.getGroupId(), productProbeAbo.getProductId());
                        // checked becomes true only when communication succeeded, even if no trial
                        // was granted. A network failure or exception leaves it false, so a later
                        // setupProbeAbo call tries again.
                        if (platformResult.comStatus) {
                            if (((Platform.ProbeAboResult) platformResult.result).status) {
                                // On success the trial is finalized against the group's latest
                                // document, and listeners are told that document access changed.
                                App.get().finalizeProbeAboSuccess(pdfGroup.getLatestDoc(), (Platform.ProbeAboResult) platformResult.result, false);

                                App.get().fireDocAccessUpdated();
                                status = true;
                            }
                            checked = true;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }

            return new Pair<>(checked, status);
        }

        @Override
        protected void onPostExecute(Pair<Boolean, Boolean> pair) {
            super.onPostExecute(pair);

            if (pair.first) { //checked
                setProbeAboChecked(true, pair.second);
                EV.post(EV_PROBE_ABO_FINISHED, null);
            }
        }
    }
}
