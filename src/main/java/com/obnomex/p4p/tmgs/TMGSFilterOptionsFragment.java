/*
 * Lets the user pick which issues to search and, when the arguments enable it, which content type,
 * as two groups of mutually exclusive switches. The initial selections come from the filter passed
 * in the arguments, otherwise the ALL_ISSUES value of each enum. Each selection is written
 * straight into the inherited filter builder, which the base class posts when the popup is
 * dismissed. The view order must match the enum order, since ordinals become switch indexes and
 * indexes become enum values.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.p4plib.R;
import com.obnomex.uilib.SwitchExcl;

/**
 * Filter popup for the issue options (all / accessible / downloaded issues) and, if enabled, the content type (all / pdf / html)
 */
public class TMGSFilterOptionsFragment extends TMGSBaseFilterFragment implements SwitchExcl.Callback {

    public static final String ARG_HIDE_BOUGHT_ISSUES_OPTION = "HIDE_BOUGHT_ISSUES_OPTTION";
    public static final String ARG_SHOW_MODE_ISSUES_OPTION = "SHOW_MODE_ISSUES_OPTTION";

    protected SwitchExcl mOptionSwitch;
    protected SwitchExcl mContentTypeSwitch;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.p4p_tmgs_filter_options_popup, container, false);

        TMGSFilter filter = getArguments().getParcelable(TMGSFilterController.ARG_FILTER_OBJ);
        TMGSFilter.SELECTED_OPTION option = filter != null ? filter.getSelectedOption() : TMGSFilter.SELECTED_OPTION.ALL_ISSUES;
        TMGSFilter.SELECTED_CONTENT_TYPE contentType = filter != null ? filter.getSelectedContentTypeOption() : TMGSFilter.SELECTED_CONTENT_TYPE.ALL_ISSUES;

        // same order as TMGSFilter.SELECTED_OPTION
        mOptionSwitch = new SwitchExcl(option.ordinal(),
                mainView.findViewById(R.id.tmgs_filter_option_all),
                mainView.findViewById(R.id.tmgs_filter_option_accessible),
                mainView.findViewById(R.id.tmgs_filter_option_downloaded));
        mOptionSwitch.setListener(this);

        // Only the view is hidden; the index mapping is unchanged, so index 1 still stands for the
        // second SELECTED_OPTION value.
        if (getArguments().getBoolean(ARG_HIDE_BOUGHT_ISSUES_OPTION)) {
            viewGONE(mainView, R.id.tmgs_filter_option_accessible);
        }

        // same order as TMGSFilter.SELECTED_CONTENT_TYPE
        mContentTypeSwitch = new SwitchExcl(contentType.ordinal(),
                mainView.findViewById(R.id.tmgs_filter_type_all),
                mainView.findViewById(R.id.tmgs_filter_type_pdf),
                mainView.findViewById(R.id.tmgs_filter_type_html));
        mContentTypeSwitch.setListener(this);

        // The content type row is shown only when the argument is true; a missing argument reads
        // as false and hides it.
        if (getArguments().getBoolean(ARG_SHOW_MODE_ISSUES_OPTION)) {
            viewVISIBLE(mainView, R.id.tmgs_filter_content_type_container);
        } else {
            viewGONE(mainView, R.id.tmgs_filter_content_type_container);
        }

        return mainView;
    }

    @Override
    public boolean onSwitchExclOptionSelected(SwitchExcl setting, int index, int lastIndex) {
        // An index of NONE leaves the builder unchanged and returns false; any other index picks
        // the enum constant by position, e.g. index 2 of the option switch is the third
        // SELECTED_OPTION value.
        if (index == SwitchExcl.NONE) return false;

        if (setting == mOptionSwitch) {
            mNewFilterBuilder.setSelectedOption(TMGSFilter.SELECTED_OPTION.values()[index]);
        } else if (setting == mContentTypeSwitch) {
            mNewFilterBuilder.setSelectedContentTypeOption(TMGSFilter.SELECTED_CONTENT_TYPE.values()[index]);
        }
        return true;
    }
}
