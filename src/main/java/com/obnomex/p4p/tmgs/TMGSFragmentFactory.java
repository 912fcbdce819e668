package com.obnomex.p4p.tmgs;

import androidx.fragment.app.DialogFragment;

/**
 * Creates the tmgs fragments; override single methods to use app specific subclasses
 * (see {@link TMGSAppCallback#createFragmentFactory()})
 */
public class TMGSFragmentFactory {

    public TMGSBookmarksFragment createBookmarksFragment() {
        return new TMGSBookmarksFragment();
    }

    /**
     * The filter popups read ARG_FILTER_OBJ and ARG_FILTER_POPUP_CLOSE_EVENT from their arguments
     * in onCreate, so the caller must set the arguments on the returned fragment.
     */
    public TMGSFilterDatesFragment createFilterDatesFragment() {
        return new TMGSFilterDatesFragment();
    }

    public TMGSFilterPdfGroupsFragment createFilterGroupsFragment() {
        return new TMGSFilterPdfGroupsFragment();
    }

    public TMGSFilterOptionsFragment createFilterOptionsFragment() {
        return new TMGSFilterOptionsFragment();
    }

    public TMGSSearchFragment createSearchFragment() {
        return new TMGSSearchFragment();
    }

    /**
     * The info layer shown after a search
     */
    public DialogFragment createSearchInfoFragment() {
        return new TMGSSearchInfoDialogFragment();
    }

    public TMGSTopicMonitorFragment createTopicMonitorFragment() {
        return new TMGSTopicMonitorFragment();
    }
}
