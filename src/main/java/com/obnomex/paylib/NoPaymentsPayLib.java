/*
 * Implements the PayLib contract with a backend that does nothing, so the app can run with no
 * store. Every consume, restore and purchase call reports failure with false or null, and item
 * loading never calls its listener.
 */
package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.PurchaseTag;

import java.util.List;
import java.util.Set;

class NoPaymentsPayLib extends PayLib {


    @Override
    public boolean consumePurchases(List<PurchaseTag> managedItems) {
        return false;
    }

    @Override
    public boolean consumePurchases(Set<String> managedItems) {
        return false;
    }

    @Override
    public void loadItemData(PayLibItemDataListener listener, List<String> items, String type) {

    }

    @Override
    public String purchaseItem(Activity context, PayLibPurchaseListener listener, SkuItem item, Object userData) {
        return null;
    }

    @Override
    public String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object userData) {
        return null;
    }

    @Override
    public boolean restoreManagedItems(PayLibRestoreListener listener, Object userData) {
        return false;
    }

    @Override
    public void shutdown() {

    }

    /**
     * Built by PayLib.initNoPayments, which keeps the instance as the shared singleton; only the
     * context is stored.
     */
    protected NoPaymentsPayLib(Context context) {
        super(context);
    }
}
