package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * Provides the date range and the groups the filter popups of a {@link TMGSFilterController} offer
 */
public interface TMGSFilterControllerDataProvider {

    /**
     * Together with getMaxSearchDate, these are the bounds of the dates a filter can search.
     */
    Date getMinSearchDate();

    Date getMaxSearchDate();

    /**
     * @return the limit of the selectable date range (e.g. "4w"), null for no limit
     */
    String getSelectableDateRangeLimitParam();

    List<PdfGroup> getSearchablePdfGroups();
}
