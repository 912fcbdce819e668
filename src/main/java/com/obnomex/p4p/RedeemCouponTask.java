package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.Vector;

/**
 * Background AsyncTask to redeem a coupon code (param 0) at the P4P server and take over the granted access
 */
public class RedeemCouponTask extends P4PAsyncTask<String, Void, Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>>
{
    public interface CouponRedeemResultListener
    {
        public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result);
    }

    private ProgressDialogProvider mProgressProvider;
    private CouponRedeemResultListener mListener;

    public RedeemCouponTask(ProgressDialogProvider progressProvider, CouponRedeemResultListener listener) {
        mProgressProvider = progressProvider;
        mListener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        if (mProgressProvider != null) {
            mProgressProvider.showBlockingProgressDialog();
        }
    }

    @Override
    protected Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> doInBackground(String... params)
    {
        Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> res;
        try {
            res = Platform.couponRedeem(params[0].trim());
        } catch (Throwable e) {
            res = new Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>();
            res.result = new Vector<Platform.CouponRedeemResult>();
            res.comStatus = false;
            return res;
        }

        if (res.comStatus && res.result != null && res.result.size() > 0) {
            // rebuild the abos from the server, the coupon is part of the payments now
            App.get().processCouponResult(res.result);
        }
        return res;
    }

    @Override
    protected void onPostExecute(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result)
    {
        if (mProgressProvider != null) {
            mProgressProvider.hideBlockingProgressDialog();
        }
        if (mListener != null) {
            mListener.couponRedeemTaskDone(result);
        }
    }
}
