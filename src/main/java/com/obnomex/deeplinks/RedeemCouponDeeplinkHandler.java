/*
 * Redeems a coupon from a deeplink: everything after the prefix is taken as the code and passed as
 * the only argument to a RedeemCouponTask run for the current activity. When the task is done, a
 * success dialog appears only if communication succeeded and at least one result came back.
 */
package com.obnomex.deeplinks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;
import com.obnomex.p4plib.R;

import java.util.Vector;

public class RedeemCouponDeeplinkHandler extends P4PDeeplinkHandler implements RedeemCouponTask.CouponRedeemResultListener {

    // obnomex://engine/redeem/CODE
    public RedeemCouponDeeplinkHandler() {
        super("obnomex://engine/redeem/");
    }

    @Override
    public boolean handleUrl(String url) {
        try {
            // Slashes included, the whole remainder becomes the single code argument; a remainder
            // of "ABC" gives ["ABC"].
            String[] args = {url.substring(mDeeplinkPreffix.length())};

            new RedeemCouponTask(App.get().getCurrActivity(), this).executeOnP4PExecutor(args);
            return true;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public void couponRedeemTaskDone(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> res) {
        try {
            // Any other outcome, and any exception, ends silently.
            if(res.comStatus && res.result.size() > 0) {

                App.get().getCurrActivity().showMsgOkDialog(R.string.couponDeeplinkRedeemSuccessMsgTitle,R.string.couponDeeplinkRedeemSuccessMsgText,0,null);
            }
        } catch (Throwable thr) {}

    }
}
