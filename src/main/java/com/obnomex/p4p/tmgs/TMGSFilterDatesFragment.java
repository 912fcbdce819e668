/*
 * Edits the start and end date of the filter builder inherited from the base popup. onCreate reads
 * the searchable range from the arguments, normalized to day start, plus the comma separated
 * predefined options, and onCreateView builds one row per option and two date buttons. An option
 * sets the end to the newest date and the start to its computed start, clamped to the oldest date.
 * A picked date moves the other end if needed, so the start never passes the end. After each
 * change the range is cut to the configured limit, and updateViews marks each option whose range
 * matches exactly.
 */
package com.obnomex.p4p.tmgs;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Filter popup for the date range: predefined ranges ending with the newest searchable date
 * ("0" = the whole range, "Nd" / "Nw" / "Nm" / "Ny" = the last N days, weeks, months, years)
 * and date pickers for the start and end date
 */
public class TMGSFilterDatesFragment extends TMGSBaseFilterFragment implements View.OnClickListener {

    public static final String ARG_PREDEF_OPTIONS_STR = "PREDEF_OPTIONS_STR";
    public static final String ARG_MIN_SEARCH_DATE_LONG = "MIN_SEARCH_DATE_LONG";
    public static final String ARG_MAX_SEARCH_DATE_LONG = "MAX_SEARCH_DATE_LONG";
    public static final String ARG_SELECTED_DATES_RANGE_LIMIT = "SELECTED_DATES_RANGE_LIMIT";

    protected Date mMinDate, mMaxDate;
    protected String mRangeLimitParam;

    protected List<String> mPredefOptions = new ArrayList<>();
    protected List<View> mPredefOptionViews = new ArrayList<>();

    protected TextView mStartDateBtn, mEndDateBtn;
    protected SimpleDateFormat mSdf;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A missing max date defaults to today, a missing min date to the max, which leaves a
        // one-day range.
        mMaxDate = DateUtils.normalizeToDayStart(new Date(args.getLong(ARG_MAX_SEARCH_DATE_LONG, System.currentTimeMillis())));
        mMinDate = DateUtils.normalizeToDayStart(new Date(args.getLong(ARG_MIN_SEARCH_DATE_LONG, mMaxDate.getTime())));
        // A minimum selectable date from the app callback replaces the minimum taken from the
        // arguments.
        Date minSelectable = TMGSManager.get().getAppCallback().getMinSelectableDate();
        if (minSelectable != null)
            mMinDate = DateUtils.normalizeToDayStart(minSelectable);
        mRangeLimitParam = args.getString(ARG_SELECTED_DATES_RANGE_LIMIT);

        String predefOptions = args.getString(ARG_PREDEF_OPTIONS_STR);
        if (predefOptions != null) {
            // Blank entries are dropped, so "1w, ,1m" gives the two options "1w" and "1m".
            for (String option : predefOptions.split(",")) {
                if (option.trim().length() > 0)
                    mPredefOptions.add(option.trim());
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.p4p_tmgs_filter_dates_popup, container, false);

        mSdf = new SimpleDateFormat(getString(R.string.p4p_tmgs_filter_date_format), Locale.getDefault());

        ViewGroup optionsContainer = (ViewGroup) mainView.findViewById(R.id.tmgs_filter_dates_options);
        mPredefOptionViews.clear();
        for (String option : mPredefOptions) {
            View v = inflater.inflate(R.layout.p4p_tmgs_selectable_list_item, optionsContainer, false);
            ((TextView) v.findViewById(R.id.tmgs_item_text)).setText(getOptionLabel(option));
            v.setOnClickListener(this);
            optionsContainer.addView(v);
            mPredefOptionViews.add(v);
        }

        mStartDateBtn = (TextView) mainView.findViewById(R.id.tmgs_filter_start_date);
        mStartDateBtn.setOnClickListener(this);
        mEndDateBtn = (TextView) mainView.findViewById(R.id.tmgs_filter_end_date);
        mEndDateBtn.setOnClickListener(this);

        updateViews();

        return mainView;
    }

    protected String getOptionLabel(String option) {
        // An option that parseParam cannot read (null) is labeled as the whole range.
        TMGSDateRangeLimit range = TMGSDateRangeLimit.parseParam(option);
        if (range == null)
            return getString(R.string.p4p_tmgs_filter_dates_all);
        // A range whose number is 0 is labeled as today, whatever its unit.
        if (range.mNumber == 0)
            return getString(R.string.p4p_tmgs_filter_dates_today);

        switch (range.mType) {
            case WEEKS:
                return getResources().getQuantityString(R.plurals.p4p_tmgs_filter_dates_weeks, range.mNumber, range.mNumber);
            case MONTHS:
                return getResources().getQuantityString(R.plurals.p4p_tmgs_filter_dates_months, range.mNumber, range.mNumber);
            case YEARS:
                return getResources().getQuantityString(R.plurals.p4p_tmgs_filter_dates_years, range.mNumber, range.mNumber);
            default:
                // Days and any unit not listed above use the days plural.
                return getResources().getQuantityString(R.plurals.p4p_tmgs_filter_dates_days, range.mNumber, range.mNumber);
        }
    }

    /**
     * @return the start date of a predefined option; the range ends with the newest searchable date
     */
    protected Date getOptionStartDate(String option) {
        TMGSDateRangeLimit range = TMGSDateRangeLimit.parseParam(option);
        // An unreadable option means the whole range, so the start is the oldest searchable date.
        if (range == null)
            return mMinDate;
        Date start = range.getMinStartDate(mMaxDate);
        // Clamped: if the computed start lies before mMinDate, mMinDate is used, so a one-year
        // option over a three-month range selects the whole range.
        return start.before(mMinDate) ? mMinDate : start;
    }

    protected void updateViews() {
        Date start = mNewFilterBuilder.getStartDate();
        Date end = mNewFilterBuilder.getEndDate();

        for (int i = 0; i < mPredefOptionViews.size(); i++) {
            // An option is active only when the end is the newest date and the start equals its
            // start exactly; two options clamped to the same start (e.g. "1y" and "0" over a short
            // range) are both marked.
            boolean selected = end.equals(mMaxDate) && start.equals(getOptionStartDate(mPredefOptions.get(i)));
            mPredefOptionViews.get(i).setActivated(selected);
        }

        mStartDateBtn.setText(mSdf.format(start));
        mEndDateBtn.setText(mSdf.format(end));
    }

    protected void showDatePicker(final boolean startDate) {
        Calendar cal = Calendar.getInstance();
        // The picker opens on the date currently set for the end being edited.
        cal.setTime(startDate ? mNewFilterBuilder.getStartDate() : mNewFilterBuilder.getEndDate());

        DatePickerDialog dlg = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (startDate) {
                    mNewFilterBuilder.setStartDate(year, month, dayOfMonth);
                    // A start after the end drags the end along, giving a one-day range; the limit
                    // then keeps the date just picked and moves the other end.
                    if (mNewFilterBuilder.getStartDate().after(mNewFilterBuilder.getEndDate()))
                        mNewFilterBuilder.setEndDate(mNewFilterBuilder.getStartDate());
                    mNewFilterBuilder.limitDateRangeKeepingStartDate(mRangeLimitParam);
                } else {
                    mNewFilterBuilder.setEndDate(year, month, dayOfMonth);
                    if (mNewFilterBuilder.getEndDate().before(mNewFilterBuilder.getStartDate()))
                        mNewFilterBuilder.setStartDate(mNewFilterBuilder.getEndDate());
                    mNewFilterBuilder.limitDateRangeKeepingEndDate(mRangeLimitParam);
                }
                updateViews();
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        dlg.getDatePicker().setMinDate(mMinDate.getTime());
        // The min date is already at day start; the max is moved to the end of its day, so the
        // newest day itself stays selectable.
        dlg.getDatePicker().setMaxDate(DateUtils.normalizeToDayEnd(mMaxDate).getTime());
        dlg.show();
    }

    @Override
    public void onClick(View v) {
        if (v == mStartDateBtn) {
            showDatePicker(true);
        } else if (v == mEndDateBtn) {
            showDatePicker(false);
        } else {
            int idx = mPredefOptionViews.indexOf(v);
            // Clicks on views that are not option rows are ignored.
            if (idx < 0) return;

            // The end is set first, then the option's start; the limit call keeps the end and
            // trims the start if the option exceeds the allowed range.
            mNewFilterBuilder.setEndDate(mMaxDate);
            mNewFilterBuilder.setStartDate(getOptionStartDate(mPredefOptions.get(idx)));
            mNewFilterBuilder.limitDateRangeKeepingEndDate(mRangeLimitParam);
            updateViews();
        }
    }
}
