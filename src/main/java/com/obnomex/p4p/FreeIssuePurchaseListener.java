package com.obnomex.p4p;

import com.obnomex.p4p.model.PdfDocument;

/**
 * Told on the UI thread when App.purchaseFreeIssue(..) is done.
 */
public interface FreeIssuePurchaseListener {

    /**
     * @param issue     the free issue
     * @param refObject the object given to App.purchaseFreeIssue(..)
     * @param success   true if the issue may be read now
     */
    void freeIssuePurchaseDone(PdfDocument issue, Object refObject, boolean success);
}
