/*
 * Passes each filter data request straight to the app callback of the TMGSManager singleton, so
 * TMGSManager.init must have run before any method here is called; nothing is cached and each call
 * asks the callback again.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * Takes the filter data from the app's {@link TMGSAppCallback}
 */
public class DefaultTMGSFilterControllerDataProvider implements TMGSFilterControllerDataProvider {

    @Override
    public Date getMinSearchDate() {
        return TMGSManager.get().getAppCallback().getMinSearchDate();
    }

    @Override
    public Date getMaxSearchDate() {
        return TMGSManager.get().getAppCallback().getMaxSearchDate();
    }

    @Override
    public String getSelectableDateRangeLimitParam() {
        return TMGSManager.get().getAppCallback().getSelectableDateRangeLimitParam();
    }

    @Override
    public List<PdfGroup> getSearchablePdfGroups() {
        // The callback is given null as its argument here.
        return TMGSManager.get().getAppCallback().getSearchablePdfGroups(null);
    }
}
