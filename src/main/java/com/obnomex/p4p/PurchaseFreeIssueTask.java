package com.obnomex.p4p;

import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tracking.P4PTracking;

import java.util.Calendar;
import java.util.Date;

/**
 * "Buys" the free issue product of an issue: the payment server books it (paymentsBuy) and the issue
 * becomes accessible like a bought single issue.
 */
public class PurchaseFreeIssueTask extends P4PAsyncTask<Void, Void, Boolean> {

    public static final String TRANSACTION_ID_PREFFIX = "android.freeIssue.";

    private final PdfDocument mIssue;
    private final Object mRefObject;
    private final boolean mForceRefresh;
    private final FreeIssuePurchaseListener mListener;

    /**
     * @param forceRefresh true: ask the payment server even if the issue is accessible already
     */
    public PurchaseFreeIssueTask(PdfDocument issue, Object refObject, boolean forceRefresh,
                                 FreeIssuePurchaseListener listener) {
        mIssue = issue;
        mRefObject = refObject;
        mForceRefresh = forceRefresh;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            AboModel abo = App.get().abo();
            if (!mForceRefresh && abo.hasDocAccess(mIssue))
                return true;

            AboProduct product = mIssue.getFreeIssueProduct();
            MainJSON mainJson = App.get().getState().getMainJSON();
            Date releaseDate = mIssue.getReleaseDateFull();
            String transactionId = TRANSACTION_ID_PREFFIX + mIssue.getGroupId() + "." + mIssue.getId();

            Platform.PlatformResult<Platform.PaymentsBuyResult> result = Platform.paymentsBuy(product.getProductId(),
                    product.getSubscribtionPeriod(), mIssue.getGroupId(), mIssue.getId(), releaseDate, transactionId,
                    mainJson.getPaymentsBuy(), null, null, null, null);
            if (!result.comStatus || !result.result.status)
                return false;

            abo.restoreSinglePurchase(mIssue, product, transactionId, null, null);
            abo.save();

            Calendar validTo = Calendar.getInstance();
            validTo.setTime(releaseDate);
            validTo.add(Calendar.DAY_OF_YEAR, 1);
            App.get().p4pTracking().trackPurchase(product.getProductId(), P4PTracking.PURCHASE_TYPE.FREEISSUE,
                    mIssue.getId(), mIssue.getGroupId(), releaseDate, validTo.getTime(),
                    new P4PTracking.PurchaseJson(transactionId));
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (success)
            App.get().fireDocAccessUpdated();
        if (mListener != null)
            mListener.freeIssuePurchaseDone(mIssue, mRefObject, success);
    }
}
