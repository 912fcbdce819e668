/*
 * Holds one set of issue search criteria and carries it between components as a Parcelable or as a
 * JSON object. The criteria are an availability option, a content type, a date range with its
 * default bounds, the chosen PDF group ids and the full list of group ids. Filters are edited
 * through the nested Builder, which copies an existing filter, changes the copy and compares it
 * with the untouched original to tell whether anything changed. When a TMGSManager exists, the
 * initial dates, group lists and content-type flag come from its app callback; otherwise the
 * current app time and empty lists are used. Enums are stored by ordinal, and the parcel fields
 * must be read back in the order they were written.
 */
package com.obnomex.p4p.tmgs;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TMGSFilter implements Parcelable
{
    /**
     * The ordinal of each constant is what the parcel and JSON forms store, so inserting or
     * reordering constants changes how previously saved filters are read back.
     */
    public enum SELECTED_OPTION {
        ALL_ISSUES,
        ACCESSIBLE_ISSUES,
        DOWNLOADED_ISSUES};
    /**
     * Also stored by ordinal; ALL_ISSUES, at ordinal 0, is what a JSON object without
     * "contentTypeOption" decodes to.
     */
    public enum SELECTED_CONTENT_TYPE {ALL_ISSUES, PDF_ISSUES, HTML_ISSUES};

    /**
     * Collects edits on a working copy of a filter; the original is kept only so that didChange
     * can compare against it.
     */
    public static class Builder
    {
        protected TMGSFilter mOriginalFilter;
        protected TMGSFilter mFilter;
        /**
         * Held apart from the filter and folded into mOption only when build runs.
         */
        protected boolean mOnlyDownloaded;
        protected boolean mOnlyAccessible;
        /**
         * Passed once through DateUtils.normalizeToDayStart at construction; the year/month/day
         * setters then overwrite only those three fields and leave the rest as that call set them.
         */
        protected Calendar mCal;

        public Builder()
        {
            mOriginalFilter = new TMGSFilter(); // DO NOT CHANGE, will be used as the original and compared with others
            mFilter = new TMGSFilter();// changes will happen to this obj and affect the filter & filter request
            mCal = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder(TMGSFilter filter)
        {
            mOriginalFilter = filter;
            // The copy constructor duplicates the dates, group map and list, so edits made through
            // this builder never reach the filter passed in.
            mFilter = new TMGSFilter(mOriginalFilter);
            mCal = Calendar.getInstance();
            DateUtils.normalizeToDayStart(mCal);
        }

        public Builder setSelectedOption(SELECTED_OPTION option)
        {
            mFilter.mOption = option;
            return this;
        }

        public Builder setOnlyAccessible(boolean showOnlyAccessible)
        {
            mOnlyAccessible = showOnlyAccessible;
            return this;
        }

        public Builder setOnlyDownloaded(boolean showOnlyDownloaded)
        {
            mOnlyDownloaded = showOnlyDownloaded;
            return this;
        }

        /**
         * Points the default bounds at the current dates, after which isNonDefaultDateSetup
         * reports false until a date setter replaces one of them.
         */
        public Builder assumeCurrentDateSetupIsDefault()
        {
            mFilter.mDefaultStartDate = mFilter.mStartDate;
            mFilter.mDefaultEndDate = mFilter.mEndDate;
            return this;
        }

        /**
         * The stored flags only narrow an ALL_ISSUES selection: downloaded wins when both flags
         * are set, and an explicitly chosen option is never overridden. The object returned is the
         * builder's working filter itself.
         */
        public TMGSFilter build()
        {
            if(mFilter.mOption == SELECTED_OPTION.ALL_ISSUES)
            {
                if(mOnlyDownloaded)
                    mFilter.mOption = SELECTED_OPTION.DOWNLOADED_ISSUES;
                else if(mOnlyAccessible)
                    mFilter.mOption = SELECTED_OPTION.ACCESSIBLE_ISSUES;
            }

            return mFilter;
        }

        /**
         * Uses TMGSFilter.equals, which ignores the defaults, the hide-bought and show-type flags
         * and the full group list, so changing only those counts as no change.
         */
        public boolean didChange()
        {
            return !mFilter.equals(mOriginalFilter);
        }

        public Date getStartDate()
        {
            return mFilter.mStartDate;
        }

        public Date getEndDate()
        {
            return mFilter.mEndDate;
        }

        public Builder setStartDate(Date startDate)
        {
            mFilter.mStartDate = DateUtils.normalizeToDayStart(startDate);
            return this;
        }

        public Builder setEndDate(Date endDate)
        {
            mFilter.mEndDate = DateUtils.normalizeToDayStart(endDate);
            return this;
        }

        /**
         * Month follows Calendar numbering, where January is 0; for example, (year, 0, 15) selects
         * the 15th of January. The resulting Date goes through setStartDate(Date) and its
         * normalization.
         */
        public Builder setStartDate(int year, int month, int dayOfMonth)
        {
            mCal.set(Calendar.YEAR, year);
            mCal.set(Calendar.MONTH, month);
            mCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            return setStartDate(mCal.getTime());
        }

        public Builder setEndDate(int year, int month, int dayOfMonth)
        {
            mCal.set(Calendar.YEAR, year);
            mCal.set(Calendar.MONTH, month);
            mCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            return setEndDate(mCal.getTime());
        }

        public Builder setSelectedContentTypeOption(SELECTED_CONTENT_TYPE option)
        {
            mFilter.mContentTypeOption = option;
            return this;
        }

        /**
         * Matches only the exact lowercase strings "pdf" and "html"; any other value, such as
         * "PDF", resets to ALL_ISSUES, and a null argument throws NullPointerException from
         * equals.
         */
        public Builder setSelectedContentTypeOption(String option)
        {
            if(option.equals("pdf"))
            {
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.PDF_ISSUES;
                return this;
            }
            else if(option.equals("html"))
            {
                mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.HTML_ISSUES;
                return this;
            }
            mFilter.mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;
            return this;
        }

        public boolean isPdfGroupSelected(PdfGroup group)
        {
            // Uses a default of false, so a group that was never marked reads as unselected.
            return mFilter.mSelectedPdfGroupIds.get(group.getGroupId(), false);
        }

        /**
         * Deselecting removes the key instead of storing false, so this path only adds true
         * entries. An empty map is the state of no explicit selection, which other methods treat
         * as all groups.
         */
        public Builder setPdfGroupSelected(int groupId, boolean isSelected)
        {
            if(isSelected)
                mFilter.mSelectedPdfGroupIds.put(groupId, isSelected);
            else
                mFilter.mSelectedPdfGroupIds.delete(groupId);
            return this;
        }

        public Builder setPdfGroupSelected(PdfGroup group, boolean isSelected)
        {
            if(isSelected)
                mFilter.mSelectedPdfGroupIds.put(group.getGroupId(), isSelected);
            else
                mFilter.mSelectedPdfGroupIds.delete(group.getGroupId());
            return this;
        }

        /**
         * Replaces the full list of group ids that stands in for the selection whenever no group
         * is explicitly selected.
         */
        public Builder setAllPdfGroups(List<PdfGroup> allGroups)
        {
            mFilter.mAllPdfGroupIds = PdfGroup.convertToIdsArrayList(allGroups);
            return this;
        }

        public Builder unselectAllPdfGroups()
        {
            mFilter.mSelectedPdfGroupIds.clear();
            return this;
        }

        /**
         * Clears any earlier choice first, so the result reflects only the groups the app callback
         * reports as user-selected; if there are none, the map ends empty, which readers treat as
         * all groups.
         */
        public Builder matchUsersSelectedGroups(List<PdfGroup> allGroups)
        {
            mFilter.mSelectedPdfGroupIds.clear();
            for(PdfGroup group : allGroups)
            {
                if(TMGSManager.get().getAppCallback().isUserSelectedGroup(group))
                    mFilter.mSelectedPdfGroupIds.put(group.getGroupId(), true);
            }
            return this;
        }

        /**
         * Without a TMGSManager, the empty list just clears the selection, and the loop above
         * never calls TMGSManager.get().
         */
        public Builder matchUsersSelectedGroups()
        {
            return matchUsersSelectedGroups(TMGSManager.get() == null ? new ArrayList<PdfGroup>() :
                    TMGSManager.get().getAppCallback().getSearchablePdfGroups(null));
        }

        /**
         * The limit may only move the start later; a limited date earlier than the current start
         * is ignored, so the range never widens. The end date stays as it is.
         */
        public Builder limitDateRangeKeepingEndDate(TMGSDateRangeLimit dateRangeLimit)
        {
            if (dateRangeLimit != null)
            {
                Date startDate = dateRangeLimit.limitStartDate(getStartDate(), getEndDate());
                if(startDate.after(getStartDate()))
                    setStartDate(startDate);
            }
            return this;
        }

        /**
         * Mirror of the start-keeping variant: only an end date earlier than the current one is
         * applied.
         */
        public Builder limitDateRangeKeepingStartDate(TMGSDateRangeLimit dateRangeLimit)
        {
            if (dateRangeLimit != null)
            {
                Date endDate = dateRangeLimit.limitEndDate(getStartDate(), getEndDate());
                if(endDate.before(getEndDate()))
                    setEndDate(endDate);
            }
            return this;
        }

        /**
         * If parseParam yields null, the null check in the overload leaves both dates unchanged.
         */
        public Builder limitDateRangeKeepingEndDate(String params)
        {
            return limitDateRangeKeepingEndDate(TMGSDateRangeLimit.parseParam(params));
        }

        public Builder limitDateRangeKeepingStartDate(String params)
        {
            return limitDateRangeKeepingStartDate(TMGSDateRangeLimit.parseParam(params));
        }

        public Builder setHideBoughtIssuesOption(boolean hide)
        {
            mFilter.mHideBoughtIssuesOption = hide;
            return this;
        }

        public Builder setShowIssuesTypeOption(boolean show)
        {
            mFilter.mShowIssuesTypeOption = show;
            return this;
        }
    }

    /**
     * Availability option; ACCESSIBLE_ISSUES and DOWNLOADED_ISSUES are what the two flag getters
     * test.
     */
    protected SELECTED_OPTION mOption;
    protected SELECTED_CONTENT_TYPE mContentTypeOption;
    protected Date mStartDate;
    protected Date mEndDate;
    /**
     * Bounds that isNonDefaultDateSetup measures the current range against; they start equal to
     * the initial dates.
     */
    protected Date mDefaultStartDate;
    protected Date mDefaultEndDate;
    /**
     * Explicitly chosen group ids mapped to a flag, with empty meaning no explicit choice. Readers
     * count only keys whose value is true, because JSON input can also bring in false values.
     */
    protected SparseBooleanArray mSelectedPdfGroupIds;
    protected boolean mHideBoughtIssuesOption;
    protected boolean mShowIssuesTypeOption;
    /**
     * Ids of every group the filter covers, used as the fallback selection while the map above is
     * empty.
     */
    protected ArrayList<Integer> mAllPdfGroupIds;

    protected TMGSFilter()
    {
        mOption = SELECTED_OPTION.ALL_ISSUES;
        mContentTypeOption = SELECTED_CONTENT_TYPE.ALL_ISSUES;

        // Without a manager, both bounds come from the app's current time, read in two separate
        // calls.
        Date now = TMGSManager.get() == null ? App.get().getTime()
                : TMGSManager.get().getAppCallback().getMinSearchDate();
        mStartDate = now;

        now = TMGSManager.get() == null ? App.get().getTime()
                : TMGSManager.get().getAppCallback().getMaxSearchDate();
        mEndDate = now;

        mDefaultStartDate = mStartDate;
        mDefaultEndDate = mEndDate;

        mSelectedPdfGroupIds = new SparseBooleanArray();
        mHideBoughtIssuesOption = false;
        mShowIssuesTypeOption = TMGSManager.get() != null ? TMGSManager.get().getAppCallback().contentTypeFilterEnabled() : false;
        mAllPdfGroupIds = (TMGSManager.get() == null ? new ArrayList<Integer>() :
                PdfGroup.convertToIdsArrayList(TMGSManager.get().getAppCallback().getSearchablePdfGroups(null)));
    }

    /**
     * True once either current bound differs from its default, comparing exact millisecond values
     * through Date.equals.
     */
    public boolean isNonDefaultDateSetup()
    {
        return !mStartDate.equals(mDefaultStartDate)
                || !mEndDate.equals(mDefaultEndDate);
    }

    public boolean isNonDefaultOptionsSetup()
    {
        return mOption != SELECTED_OPTION.ALL_ISSUES
                || mContentTypeOption != SELECTED_CONTENT_TYPE.ALL_ISSUES;
    }

    public boolean isNonDefaultSelectedGroupsSetup()
    {
        // Any entry counts here, even a false one loaded from JSON.
        return mSelectedPdfGroupIds.size() > 0;
    }

    public boolean getFlagOnlyAccessibleIssues()
    {
        return mOption == SELECTED_OPTION.ACCESSIBLE_ISSUES;
    }

    public boolean getFlagOnlyDownloadedIssues()
    {
        return mOption == SELECTED_OPTION.DOWNLOADED_ISSUES;
    }

    public SELECTED_CONTENT_TYPE getSelectedContentTypeOption()
    {
        return mContentTypeOption;
    }

    public boolean hideBoughtIssuesOption()
    {
        return mHideBoughtIssuesOption;
    }

    public boolean showIssuesTypeOption()
    {
        return mShowIssuesTypeOption;
    }

    /**
     * Returns null for ALL_ISSUES; the other two values map to the same strings that
     * setSelectedContentTypeOption(String) accepts.
     */
    @Nullable
    public String getSelectedContentTypeString()
    {
        switch (mContentTypeOption)
        {
        case PDF_ISSUES:
            return "pdf";
        case HTML_ISSUES:
            return "html";
        }
        return null;
    }

    public List<PdfGroup> getAllPdfGroupsInFilter()
    {
        return PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds);
    }

    /**
     * With nothing selected, the result is the size of the converted full group list; otherwise
     * only true entries count, so {3:true, 7:true, 9:false} gives 2.
     */
    public int getSelectedGroupsCount()
    {
        if(mSelectedPdfGroupIds.size() == 0)
            return PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds).size();
        int total = 0;
        for(int i = 0; i < mSelectedPdfGroupIds.size(); i++)
            if(mSelectedPdfGroupIds.valueAt(i))
                total++;
        return total;
    }

    /**
     * Uses the same fallback as getSelectedGroupsCount: an empty map yields every group id,
     * otherwise only keys mapped to true, in the ascending key order that SparseBooleanArray
     * keeps.
     */
    public List<Integer> getSelectedPdfGroupsIds()
    {
        List<Integer> ids = new ArrayList<>();
        if(mSelectedPdfGroupIds.size() == 0)
        {
            for(PdfGroup group : PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds))
                ids.add(group.getGroupId());
        }
        else
        {
            for (int i = 0; i < mSelectedPdfGroupIds.size(); i++)
            {
                if(mSelectedPdfGroupIds.valueAt(i))
                    ids.add(mSelectedPdfGroupIds.keyAt(i));
            }
        }
        return ids;
    }

    /**
     * Unlike getSelectedPdfGroupsIds, there is no fallback, so an empty selection yields an empty
     * string. Each id is followed by a comma and the last comma is cut off, so ids 3 and 7 give
     * "3,7".
     */
    public String getSelectedPdfGroupsIdsString()
    {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < mSelectedPdfGroupIds.size(); i++)
            if(mSelectedPdfGroupIds.valueAt(i))
            {
                builder.append(mSelectedPdfGroupIds.keyAt(i));
                builder.append(',');
            }
        if(builder.length() > 0)
            return builder.substring(0, builder.length() - 1);
        return "";
    }

    public Date getStartDate()
    {
        return mStartDate;
    }

    public Date getEndDate()
    {
        return mEndDate;
    }

    public SELECTED_OPTION getSelectedOption()
    {
        return mOption;
    }

    /**
     * An empty map counts as all selected; otherwise every group in the full list must map to
     * true, and a group missing from the map reads as false.
     */
    public boolean allPdfGroupsSelected()
    {
        if(mSelectedPdfGroupIds.size() == 0)
            return true;
        for(PdfGroup group : PdfGroup.convertFromIdsArrayList(mAllPdfGroupIds))
            if(!mSelectedPdfGroupIds.get(group.getGroupId()))
                return false;
        return true;
    }

    /**
     * Opens a Builder on a copy of this filter; the builder never alters this instance.
     */
    public Builder modify()
    {
        return new Builder(this);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in TMGSFilter(Parcel) exactly: two ordinals,
        // then four timestamps in start, default start, end, default end order, then the map, two
        // boxed booleans and the id list.
        dest.writeInt(mOption.ordinal());
        dest.writeInt(mContentTypeOption.ordinal());
        dest.writeLong(mStartDate.getTime());
        dest.writeLong(mDefaultStartDate.getTime());
        dest.writeLong(mEndDate.getTime());
        dest.writeLong(mDefaultEndDate.getTime());
        dest.writeSparseBooleanArray(mSelectedPdfGroupIds);
        dest.writeValue(mHideBoughtIssuesOption);
        dest.writeValue(mShowIssuesTypeOption);
        dest.writeSerializable(mAllPdfGroupIds);
    }

    public static final Parcelable.Creator<TMGSFilter> CREATOR = new Parcelable.Creator<TMGSFilter>()
    {
        @Override
        public TMGSFilter createFromParcel(Parcel in) {
            return new TMGSFilter(in);
        }

        @Override
        public TMGSFilter[] newArray(int size) {
            return new TMGSFilter[size];
        }
    };

    /**
     * An ordinal outside the enum throws ArrayIndexOutOfBoundsException; the booleans are unboxed
     * from the values that writeValue wrote.
     */
    protected TMGSFilter(Parcel in)
    {
        int selected = in.readInt();
        mOption = SELECTED_OPTION.values()[selected];
        selected = in.readInt();
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[selected];
        mStartDate = new Date(in.readLong());
        mDefaultStartDate = new Date(in.readLong());
        mEndDate = new Date(in.readLong());
        mDefaultEndDate = new Date(in.readLong());
        mSelectedPdfGroupIds = in.readSparseBooleanArray();
        mHideBoughtIssuesOption = (Boolean)in.readValue(getClass().getClassLoader());
        mShowIssuesTypeOption = (Boolean)in.readValue(getClass().getClassLoader());
        mAllPdfGroupIds = (ArrayList<Integer>) in.readSerializable();
    }

    /**
     * Every mutable member is duplicated: dates as new Date objects, the map by clone and the list
     * as a new ArrayList, so the copy can be edited without touching the source.
     */
    protected TMGSFilter(TMGSFilter filterToCopy)
    {
        mOption = filterToCopy.mOption;
        mContentTypeOption = filterToCopy.mContentTypeOption;
        mStartDate = new Date(filterToCopy.mStartDate.getTime());
        mDefaultStartDate = new Date(filterToCopy.mDefaultStartDate.getTime());
        mEndDate = new Date(filterToCopy.mEndDate.getTime());
        mDefaultEndDate = new Date(filterToCopy.mDefaultEndDate.getTime());
        mSelectedPdfGroupIds = filterToCopy.mSelectedPdfGroupIds.clone();
        mHideBoughtIssuesOption = filterToCopy.mHideBoughtIssuesOption;
        mShowIssuesTypeOption = filterToCopy.mShowIssuesTypeOption;
        mAllPdfGroupIds = new ArrayList<>(filterToCopy.mAllPdfGroupIds);
    }

    /**
     * Missing keys fall back to zero: option and content type decode to ALL_ISSUES, and missing
     * dates become the epoch. A stored ordinal outside the enum throws
     * ArrayIndexOutOfBoundsException.
     */
    public TMGSFilter(JSONObject json)
    {
        int option = json.optInt("option");
        mOption = SELECTED_OPTION.values()[option];
        int contentTypeOption = json.optInt("contentTypeOption");
        mContentTypeOption = SELECTED_CONTENT_TYPE.values()[contentTypeOption];
        mStartDate = new Date(json.optLong("startDate"));
        mDefaultStartDate = new Date(json.optLong("defaultStartDate"));
        mEndDate = new Date(json.optLong("endDate"));
        mDefaultEndDate = new Date(json.optLong("defaultEndDate"));
        mSelectedPdfGroupIds = new SparseBooleanArray();
        // A missing array makes optJSONArray return null, so the loop throws and the catch
        // swallows it, leaving the map empty; a malformed entry stops parsing there but keeps the
        // entries read before it.
        try
        {
            JSONArray groups = json.optJSONArray("selectedPdfGroupIds");
            for(int i = 0; i < groups.length(); ++i)
            {
                JSONObject jsonGroup = groups.getJSONObject(i);
                mSelectedPdfGroupIds.put(jsonGroup.getInt("key"), jsonGroup.getBoolean("value"));
            }
        }
        catch (Throwable t)
        {}
        mHideBoughtIssuesOption = json.optBoolean("hideBoughtIssues");
        // When the key is absent, the flag takes the app callback's content-type setting, or false
        // without a manager.
        mShowIssuesTypeOption = json.optBoolean("showIssuesTypeOption",
                TMGSManager.get() != null ? TMGSManager.get().getAppCallback().contentTypeFilterEnabled() : false);
        mAllPdfGroupIds = new ArrayList<>();
        try
        {
            JSONArray groups = json.optJSONArray("allPdfGroupIds");
            for(int i = 0; i < groups.length(); ++i)
                mAllPdfGroupIds.add(groups.optInt(i));
        }
        catch (Throwable t)
        {}
    }

    /**
     * Writes the same key names that the JSON constructor reads; any failure returns null instead
     * of a partial object.
     */
    public JSONObject toJSONObject()
    {
        try
        {
            JSONObject json = new JSONObject();
            json.put("option", mOption.ordinal());
            json.put("contentTypeOption", mContentTypeOption.ordinal());
            json.put("startDate", mStartDate.getTime());
            json.put("defaultStartDate", mDefaultStartDate.getTime());
            json.put("endDate", mEndDate.getTime());
            json.put("defaultEndDate", mDefaultEndDate.getTime());

            JSONArray groups = new JSONArray();
            for(int i = 0; i < mSelectedPdfGroupIds.size(); ++i)
            {
                // A failing entry is skipped and the remaining entries are still written.
                try
                {
                    JSONObject jsonGroup = new JSONObject();
                    jsonGroup.put("key", mSelectedPdfGroupIds.keyAt(i));
                    jsonGroup.put("value", mSelectedPdfGroupIds.valueAt(i));
                    groups.put(jsonGroup);
                }
                catch (Throwable t)
                {}
            }
            json.put("selectedPdfGroupIds", groups);
            json.put("hideBoughtIssues", mHideBoughtIssuesOption);
            json.put("showIssuesTypeOption", mShowIssuesTypeOption);
            JSONArray jsonAllGroups = new JSONArray();
            for(int i = 0; i < mAllPdfGroupIds.size(); ++i)
                jsonAllGroups.put(mAllPdfGroupIds.get(i));
            json.put("allPdfGroupIds", jsonAllGroups);
            return json;
        }
        catch (Throwable t){
            return null;
        }
    }

    /**
     * Built from the same five fields as equals, so equal filters hash alike.
     */
    @Override
    public int hashCode()
    {
        return mOption.hashCode() ^ mContentTypeOption.hashCode() ^ mStartDate.hashCode()
                ^ mEndDate.hashCode() ^ mSelectedPdfGroupIds.hashCode();
    }

    /**
     * Only option, content type, start, end and the selected-group map take part; the defaults,
     * both boolean options and the full group list do not, and this is also what Builder.didChange
     * sees. The getClass check makes a subclass instance never equal to a plain TMGSFilter.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        TMGSFilter other = (TMGSFilter) obj;
        return mOption == other.mOption
                && mContentTypeOption == other.mContentTypeOption
                && mStartDate.equals(other.mStartDate)
                && mEndDate.equals(other.mEndDate)
                && mSelectedPdfGroupIds.equals(other.mSelectedPdfGroupIds);
    }

}
