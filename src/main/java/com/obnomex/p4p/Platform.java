/*
 * Wraps a remote platform's HTTP endpoints for app ids, device registration, payments, coupons,
 * external and print subscriptions. Most methods build a URL from an address or a template, send a
 * GET or POST through HttpHelper, and read the first object of the JSON array that comes back.
 * Each request method returns a PlatformResult: comStatus reports whether the HTTP exchange
 * worked, while the wrapped result carries the server's own "status" and any parsed fields.
 * parsePayments is shared by paymentsBuy, paymentsList and appIdRegisterDevice. The static date
 * formats are the only state the class keeps, and AppIdGetResult also reads Settings and writes
 * the server time to preferences.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.PdfBundle;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.pushlib.PushManager;
import com.obnomex.util.HttpHelper;

import java.util.TimeZone;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds nested result types and static request methods only; no instance of it is needed.
 */
public class Platform {
    public static final String DBG_TAG = "Platform";

    /**
     * Parses the server's "currentDate" timestamps in paymentsBuy, couponRedeem and
     * probeAboAvailable. No time zone is set here, so they are read in the device's default zone,
     * unlike the GMT format built in AppIdGetResult.
     */
    private static final SimpleDateFormat PLATFORM_RESULT_DATE_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Date-only format used for purchase dates in PaymentResultPurchase and for "startDate" in
     * paymentsBuy.
     */
    public static final SimpleDateFormat RESTORE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Marks synthetic print-subscription product ids; genPrintAboProductId writes it and
     * getPrintAboCodesFromProduct checks and strips it.
     */
    public static final String PRINT_ABO_PRODUCT_PREFFIX = "PrintAbo.";
    public static final String NOT_VALID_YET = "notvalidyet";
    public static final String NOT_EXISTS = "notexists";

    /**
     * comStatus starts true, so every failure path must set it false. statusStr is filled only by
     * couponRedeem, and result can stay null when appIdGet throws before assigning it.
     */
    public static class PlatformResult<T> {
        public T                result;
        public boolean          comStatus = true;
        public String           statusStr;
    }

    public static class ReportDownloadsResult {
        public boolean          status = false;
        public String           errMsg;
    }

    /**
     * One purchase entry inside a payment. Equality uses only days, the date string and the parsed
     * date, so two entries that differ only in transactionId, gpToken or original product id
     * compare equal.
     */
    public static class PaymentResultPurchase {
        public int              days;
        public String           purchaseDate;
        public Date             purchaseDateParsed;
        public String           orignalStoreProductId;
        public String           gpToken;
        public String           transactionId;

        /**
         * The date string must match yyyy-MM-dd to be parsed; transactionId, gpToken and the
         * original product id are stored as given and may be null.
         */
        public PaymentResultPurchase(final String purchaseDate, final int days, final String transactionId, final String gpToken, final String originalStoreProductId) {
            this.purchaseDate = purchaseDate;
            this.days = days;
            this.orignalStoreProductId = originalStoreProductId;
            this.gpToken = gpToken;
            this.transactionId = transactionId;

            try {
                purchaseDateParsed = RESTORE_DATE_FORMAT.parse(purchaseDate);
            } catch (final Throwable t) {
                // purchaseDateParsed stays null if the date cannot be parsed
            }
        }

        @Override
        public int hashCode() {
            // Hashes exactly the three fields that equals compares, which keeps equal purchases at
            // equal hash codes.
            final int prime = 31;
            int result = 1;
            result = prime * result + days;
            result = prime * result + ((purchaseDate == null) ? 0 : purchaseDate.hashCode());
            result = prime * result + ((purchaseDateParsed == null) ? 0 : purchaseDateParsed.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            // The fields are compared in the same order as in hashCode; the first one that differs
            // ends the check.
            PaymentResultPurchase other = (PaymentResultPurchase) obj;
            if (days != other.days)
                return false;
            if (purchaseDate == null) {
                if (other.purchaseDate != null)
                    return false;
            } else if (!purchaseDate.equals(other.purchaseDate))
                return false;
            if (purchaseDateParsed == null) {
                if (other.purchaseDateParsed != null)
                    return false;
            } else if (!purchaseDateParsed.equals(other.purchaseDateParsed))
                return false;
            return true;
        }
    }

    /**
     * Payments for one product in one group. issueId stays -1 when the server sends no "issueID".
     */
    public static class PaymentsResult {
        public int                              groupId;
        public int                              productSubscriptionPeriod;
        public String                           productId;
        public int                              issueId = -1;
        public Vector<PaymentResultPurchase>    purchases;
    }

    /**
     * status turns true only after an "ok" response has had its dates and days read; endDate is
     * startDate moved forward by days.
     */
    public static class PaymentsBuyResult {
        public boolean          status = false;
        public String           verify;
        public int              issueId;
        public int              groupId;
        public String           productId;
        public Date             currentDate;
        public Date             startDate;
        public Date             endDate;
        public int              days;
        public String           orderId;
        public List<PaymentsResult> payments;
        /**
         * Set from the response's "tryAgain" field even when the purchase itself was refused.
         */
        public boolean tryAgain;

        /**
         * A null verify gives false, because the constants are the receivers of equals.
         */
        public boolean verified() {
            return P4PConsts.get.VERIFY_OK.equals(verify) || P4PConsts.get.VERIFY_DISABLED.equals(verify);
        }
    }

    /**
     * appIdPayments is filled only when the server answers "ok"; errorMsg only when it does not.
     */
    public static class AppIdRegisterDeviceResult {
        public boolean                  status = false;
        public String                   appId = null;
        public String                   udid = null;
        public String                   errorMsg = null;
        public List<PaymentsResult>     appIdPayments = null;
    }

    public static class AppIdUnregisterDeviceResult {
        public boolean                  status = false;
        public String                   appId = null;
        public String                   udid = null;
        public String                   errorMsg = null;
    }

    public static class AppIdResetResult {
        public boolean                  status = false;
        public String                   appId = null;
        public String                   udid = null;
        public String                   errorMsg = null;
    }

    public static class AppIdSetResetFlagResult {
        public boolean                  status = false;
        public String                   appId = null;
        public String                   udid = null;
        public String                   errorMsg = null;
    }

    /**
     * One entitlement granted by a coupon; issueId stays -1 unless the response names a document.
     */
    public static class CouponRedeemResult {
        public String                   aboCode;
        public int                      issueId = -1;
        public int                      pdfPlace;
        public int                      days;
        public String                   mTransactionId;
        public Date                     currentDate;
    }

    /**
     * isComplete tells the caller that the returned app id can be used as is; isRequestOldAppId
     * tells it the id differs from the stored one.
     */
    public static class AppIdGetResult {
        public boolean  isComplete = false;
        public String   appId = null;
        public String   ssoId = null;
        public String   p4pSsoId = null;
        public boolean  isNew = false;
        public boolean  isReset = false;
        public boolean  isRequestOldAppId = false;
        public boolean  status = false;

        public AppIdGetResult() {

        }

        /**
         * getString and getInt throw JSONException if "appId", "new", "reset" or "status" is
         * missing, which aborts the whole constructor. When the status is not "ok", isComplete and
         * isRequestOldAppId both stay false.
         */
        public AppIdGetResult(String content) throws ParseException, JSONException {
            final JSONObject result = new JSONArray(content).getJSONObject(0);
            this.appId      =  result.getString("appId");
            this.isNew      = (result.getInt("new") == 1);
            this.isReset    = (result.getInt("reset") == 1);

            this.status     = (result.getString("status").equalsIgnoreCase("ok"));

            this.ssoId      = result.optString("sso_id", null);
            this.p4pSsoId   = result.optString("p4pssoId", null);

            // A new or reset id is accepted at once. Otherwise the stored id is compared without
            // case: server "A1" and stored "a1" gives isComplete true, while no stored id or "B2"
            // gives isRequestOldAppId true and isComplete false.
            if (this.status) {
                if (this.isNew || this.isReset) {
                    this.isComplete = true;
                    this.isRequestOldAppId = false;
                } else  {
                    final String oldAppId = Settings.get().getAppId();
                    this.isRequestOldAppId = (oldAppId == null || !oldAppId.equalsIgnoreCase(this.appId));
                    this.isComplete = !this.isRequestOldAppId;

                }
            }

            //currentDate - get the server time from app_id
            final String dateStr = result.optString("currentDate");
            // optString without a fallback returns an empty string for a missing key, so the
            // server time is stored only when the field is present. The value is read as GMT and
            // saved as epoch milliseconds under "currServerTime"; a ParseException leaves the
            // constructor, and appIdGet then reports comStatus false.
            if (!dateStr.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                final Date parsedDate = format.parse(dateStr);
                if (parsedDate != null) App.getPreferences().edit().putLong("currServerTime", parsedDate.getTime()).apply();
            }
        }
    }

    public static class ProbeAboResult {
        public boolean          status = false;
        public String           productId;
        public int              groupId;
        public Date             currentDate;
    }

    public static class ReportExternalAboResult {
        public boolean          status;
    }

    public static class PrintAboResult {
        public boolean          status;
        public String           objectId;
    }

    /**
     * Appends the key to params as a ticket parameter and delegates to the two-argument overload.
     */
    public static PlatformResult<AppIdGetResult> appIdGet(String address, String params, String WS_ApiKey) {
        return appIdGet(address, params + "&ticket=" + WS_ApiKey);
    }

    /**
     * A non-OK HTTP answer yields an empty AppIdGetResult with comStatus false. Any exception,
     * including bad JSON in the body, leaves result unset and comStatus false.
     */
    public static PlatformResult<AppIdGetResult> appIdGet(String address, String params) {
        final PlatformResult<AppIdGetResult> res = new PlatformResult<AppIdGetResult>();
        try {
            // Starts the query string with "?", so the address passed in must carry no query of
            // its own; the flag is 1 or 0 from the saved push state.
            address += "?push_enabled=" + (PushManager.get().getCurrentPushStateSaved() ? "1" : "0");
            // Reading the old UDID has its own try so that a failure there only drops old_udid and
            // the request still goes out.
            try {
                final String oldUDID =  Settings.get().getOldUDID();
                if (oldUDID != null && oldUDID.length() > 0) {
                    address += "&old_udid=" + oldUDID;
                }
            } catch (Throwable t) {

            }

            HttpHelper.Response<String> response = HttpHelper.RequestGet(address);
            if (response.httpOK()) {
                res.result = new AppIdGetResult(response.getContent());
                res.comStatus = true;
            } else {
                res.result = new AppIdGetResult();
                res.comStatus = false;
            }
        } catch (Throwable e) {
            res.comStatus = false;
        }
        return res;
    }

    /**
     * Takes the product, group and document ids from the bundle and passes days 0 and no purchase
     * date. Formatting that null date throws and is caught, so no date parameter is sent.
     */
    public static PlatformResult<PaymentsBuyResult> paymentsBuy(final PdfBundle bundle, final String transactionId, final String baseUrl, final String gpToken, final String originalStoreProductId, final String amount, final String currency) {
        final String inAppProduct = bundle.getProductId();
        final int purchasePdfPlaceId = bundle.getPurchaseGroup().getGroupId();
        final int purchaseIssueId = bundle.getPurchaseDocument().getId();

        return paymentsBuy(inAppProduct, 0, purchasePdfPlaceId, purchaseIssueId, null, transactionId, baseUrl, gpToken, originalStoreProductId, amount, currency);
    }

    /**
     * Returns comStatus false when the HTTP call fails; when it succeeds, comStatus is true and
     * result.status tells whether the server accepted the purchase.
     */
    public static PlatformResult<PaymentsBuyResult> paymentsBuy(final String productId, final int days, final int pdfPlaceId,
                                                                final int ppdfDocumentId, final Date purchaseDate, final String transactionId, final String baseUrl, final String gpToken, final String originalStoreProductId, final String amount, final String currency) {
        final PlatformResult<PaymentsBuyResult> res = new PlatformResult<PaymentsBuyResult>();
        res.result = new PaymentsBuyResult();

        res.result.groupId = pdfPlaceId;
        res.result.issueId = ppdfDocumentId;
        res.result.productId = productId;

        // A new format is built per call; an exception from a null date or from encoding is
        // caught, which leaves the date argument empty.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String purchaseDateArgument = "";
        try {
            purchaseDateArgument = "&date=" + URLEncoder.encode(format.format(purchaseDate), "utf-8");
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // For product "p1", days 0, place 5, document 7 and no date this yields
        // baseUrl?product_id=p1&days=0&pdf_place_id=5&pdf_document_id=7.
        String url = String.format(baseUrl + "?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s", productId, days, pdfPlaceId, ppdfDocumentId, purchaseDateArgument);

        // Transaction id, token and original product are added only when non-empty, while amount
        // and currency are added whenever they are non-null, even if empty. Only the currency is
        // URL-encoded.
        if (transactionId != null && transactionId.length() > 0) {
            url += "&transactionId=" + transactionId;
        }

        if (gpToken != null && gpToken.length() > 0) {
            url += "&gpToken=" + gpToken;
        }

        if (originalStoreProductId != null && originalStoreProductId.length() > 0) {
            url += "&originalStoreProduct=" + originalStoreProductId;
        }

        if (amount != null) {
            url += "&amount=" + amount;
        }

        if (currency != null) {
            try {
                url += "&currency=" + URLEncoder.encode(currency, "utf-8");
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        String content;
        try {
            // The parameters travel in the URL of the POST; a non-OK status and an exception both
            // end with comStatus false.
            final HttpHelper.Response<String> response = HttpHelper.RequestPost(url);
            if (!response.httpOK()) {
                res.comStatus = false;
                return res;
            }
            content = response.getContent();
        } catch (final Exception e) {
            res.comStatus = false;
            return res;
        }

        try {
            // From here on comStatus stays true even if the body cannot be parsed; only
            // result.status reports that case.
            res.comStatus = true;

            final JSONObject result = new JSONArray(content).getJSONObject(0);
            res.result.status = false;

            // verify is read before the status check, so it is kept even when the server refuses.
            if (result.has(P4PConsts.get.VERIFY_WORD)) {
                res.result.verify = result.getString(P4PConsts.get.VERIFY_WORD);
            }

            // Accepts either form of the flag. The string "1" makes the first line true, and since
            // it is no boolean the second keeps that value as its fallback. A JSON true fails the
            // first test and then sets the flag through optBoolean.
            res.result.tryAgain = result.optString("tryAgain", "").equals("1");
            res.result.tryAgain = result.optBoolean("tryAgain", res.result.tryAgain);

            if (!result.getString("status").equalsIgnoreCase("ok"))
                return res;

            final Calendar cal = Calendar.getInstance();

            // A missing or unparseable "currentDate" throws, is caught below, and leaves status
            // false.
            res.result.currentDate = PLATFORM_RESULT_DATE_SDF.parse(result.getString("currentDate"));
            // Without a "startDate" the purchase is taken to start at the server's current time.
            res.result.startDate = (result.has("startDate")) ? RESTORE_DATE_FORMAT.parse(result.getString("startDate")) : res.result.currentDate;
            res.result.days = result.optInt("days", 0);

            // Calc end date
            cal.setTime(res.result.startDate);
            // Adding to DAY_OF_YEAR rolls over month and year ends, so a start near the end of a
            // year plus 30 days lands in the next year.
            cal.add(Calendar.DAY_OF_YEAR, res.result.days);
            res.result.endDate = cal.getTime();

            if (result.has("orderId")) {
                res.result.orderId = result.getString("orderId");
            }

            // An "ok" answer without a verify field is marked "no".
            if (res.result.verify == null) {
                res.result.verify = "no";
            }

            // status is set before payments are parsed, so a payments array that fails to parse
            // still returns status true with payments null.
            res.result.status = true;

            if (!result.has("payments"))
                return res;

            res.result.payments = parsePayments(result.getJSONArray("payments"));
        } catch (final Throwable t) {
            return res;
        }

        return res;
    }

    public static PlatformResult<Vector<PaymentsResult>> paymentsList(String address) {
        return paymentsList(address, true);
    }

    /**
     * Every "%@" in the address is replaced with the current UDID before the POST.
     */
    public static PlatformResult<Vector<PaymentsResult>> paymentsList(String address, final boolean substituteUDID) {
        final PlatformResult<Vector<PaymentsResult>> res = new PlatformResult<Vector<PaymentsResult>>();
        res.result = new Vector<PaymentsResult>();

        address = address.replace("%@", App.get().p4pInstanceParams().getUDID());

        String content;
        try {
            HttpHelper.Response<String> response = HttpHelper.RequestPost(address);
            if (!response.httpOK()) {
                res.comStatus = false;
                return res;
            }
            content = response.getContent();
        } catch (Exception e) {
            res.comStatus = false;
            return res;
        }

        // On a non-"ok" status or a parse error, result stays the empty Vector while comStatus
        // stays true.
        try {
            JSONObject result = new JSONArray(content).getJSONObject(0);
            if (result.getString("status").equalsIgnoreCase("ok")) {
                res.result = parsePayments(result.getJSONArray("payments"));
            }
        } catch (Exception ignored) {

        }
        return res;
    }

    /**
     * Keys "product", "subscriptionPeriod", "productId", "groupID" and "purchases" are required; a
     * missing one throws JSONException and the whole list is lost. "issueID" is optional.
     */
    private static Vector<PaymentsResult> parsePayments(final JSONArray payments) throws JSONException {
        final Vector<Platform.PaymentsResult> res = new Vector<Platform.PaymentsResult>();
        for (int i = 0; i < payments.length(); i++) {
            final JSONObject payment = payments.getJSONObject(i);
            final JSONObject product = payment.getJSONObject("product");
            final PaymentsResult pr = new PaymentsResult();
            pr.productSubscriptionPeriod = product.getInt("subscriptionPeriod");
            pr.productId = product.getString("productId");
            pr.groupId = payment.getInt("groupID");

            if (payment.has("issueID")) {
                pr.issueId = payment.getInt("issueID");
            }

            final JSONArray purchases = payment.getJSONArray("purchases");
            pr.purchases = new Vector<PaymentResultPurchase>();
            for (int j = 0; j < purchases.length(); j++) {
                final JSONObject purchase = purchases.getJSONObject(j);
                // Only "date" and "days" are required per purchase; the other three fields become
                // null when absent.
                final PaymentResultPurchase prp = new PaymentResultPurchase(purchase.getString("date"), purchase.getInt("days"), purchase.optString("transactionId", null), purchase.optString("gpToken", null), purchase.optString("originalStoreProductId", null));

                // Duplicates are dropped by PaymentResultPurchase.equals, so two purchases with
                // the same date and days but different transaction ids keep only the first.
                if (!pr.purchases.contains(prp)) {
                    pr.purchases.add(prp);
                }
            }
            res.add(pr);
        }
        return res;
    }

    /**
     * Only the app id goes into the query; udid is just copied into the result. A non-OK HTTP
     * status or any exception gives comStatus false.
     */
    public static PlatformResult<AppIdRegisterDeviceResult> appIdRegisterDevice(String address, String appId, String udid) {
        final PlatformResult<AppIdRegisterDeviceResult> res = new PlatformResult<AppIdRegisterDeviceResult>();
        try {
            res.result = new AppIdRegisterDeviceResult();
            res.result.appId = appId;
            res.result.udid = udid;

            address = address + "?appid=" + appId;

            HttpHelper.Response<String> response = HttpHelper.RequestGet(address);
            if (response.httpOK())  {
                final JSONArray jsonArray = new JSONArray(response.getContent());
                final JSONObject result = jsonArray.getJSONObject(0);
                res.result.status = result.getString("status").equalsIgnoreCase("ok");
                // If "ok" comes without a parseable "payments" array, the exception is caught
                // below: comStatus becomes false while status is already true.
                if (res.result.status) {
                    res.result.appIdPayments = parsePayments(result.getJSONArray("payments"));
                } else {
                    // Uses the server's "error" text, or the word "error" when there is none.
                    res.result.errorMsg = result.optString("error", "error");
                }
                res.comStatus = true;
            } else {
                res.comStatus = false;
            }
        } catch (Throwable e) {
            res.comStatus = false;
        }
        return res;
    }

    /**
     * Sends both udid and app id; the result holds the server's status and, on refusal, its error
     * text.
     */
    public static PlatformResult<AppIdUnregisterDeviceResult> appIdUnregisterDevice(String address, String appId, String udid) {
        final PlatformResult<AppIdUnregisterDeviceResult> res = new PlatformResult<AppIdUnregisterDeviceResult>();
        try {
            res.result = new AppIdUnregisterDeviceResult();
            res.result.appId = appId;
            res.result.udid = udid;

            address = address + "?udid=" + udid + "&appid=" + appId;

            HttpHelper.Response<String> response = HttpHelper.RequestGet(address);
            if (response.httpOK())  {
                final JSONArray jsonArray = new JSONArray(response.getContent());
                final JSONObject result = jsonArray.getJSONObject(0);
                res.result.status = result.getString("status").equalsIgnoreCase("ok");
                if (!res.result.status) {
                    res.result.errorMsg = result.optString("error", "error");
                }
                res.comStatus = true;
            } else {
                res.comStatus = false;
            }
        } catch (Throwable e) {
            res.comStatus = false;
        }
        return res;
    }

    /**
     * The address is requested unchanged, so any ids must already be in it; appId and udid only
     * fill the result.
     */
    public static PlatformResult<AppIdResetResult> appIdReset(String address, String appId, String udid) {
        final PlatformResult<AppIdResetResult> res = new PlatformResult<AppIdResetResult>();
        try {
            res.result = new AppIdResetResult();
            res.result.appId = appId;
            res.result.udid = udid;


            HttpHelper.Response<String> response = HttpHelper.RequestGet(address);
            if (response.httpOK())  {
                final JSONArray jsonArray = new JSONArray(response.getContent());
                final JSONObject result = jsonArray.getJSONObject(0);
                res.result.status = result.getString("status").equalsIgnoreCase("ok");
                if (!res.result.status) {
                    res.result.errorMsg = result.optString("error", "error");
                }
                res.comStatus = true;
            } else {
                res.comStatus = false;
            }
        } catch (Throwable e) {
            res.comStatus = false;
        }
        return res;
    }

    /**
     * Same exchange as appIdReset: the address is used as given and the ids are only echoed into
     * the result.
     */
    public static PlatformResult<AppIdSetResetFlagResult> appIdSetResetFlag(String address, String appId, String udid) {
        final PlatformResult<AppIdSetResetFlagResult> res = new PlatformResult<AppIdSetResetFlagResult>();
        try {
            res.result = new AppIdSetResetFlagResult();
            res.result.appId = appId;
            res.result.udid = udid;


            HttpHelper.Response<String> response = HttpHelper.RequestGet(address);
            if (response.httpOK())  {
                final JSONArray jsonArray = new JSONArray(response.getContent());
                final JSONObject result = jsonArray.getJSONObject(0);
                res.result.status = result.getString("status").equalsIgnoreCase("ok");
                if (!res.result.status) {
                    res.result.errorMsg = result.optString("error", "error");
                }
                res.comStatus = true;
            } else {
                res.comStatus = false;
            }
        } catch (Throwable e) {
            res.comStatus = false;
        }
        return res;
    }

    /**
     * The coupon-check template gets the UDID in its first "%@" and the coupon code in all
     * remaining ones, so ".../%@/%@" becomes ".../UDID/CODE".
     */
    public static PlatformResult<Vector<CouponRedeemResult>> couponRedeem(String aboCode) {
        final String udid =  App.get().p4pInstanceParams().getUDID();
        final String address = App.get().getState().getMainJSON().getCouponCheck().replaceFirst("%@", udid).replace("%@", aboCode);
        final PlatformResult<Vector<CouponRedeemResult>> res = new PlatformResult<Vector<CouponRedeemResult>>();
        res.result = new Vector<CouponRedeemResult>();

        String content;
        try {
            HttpHelper.Response<String> response = HttpHelper.RequestPost(address);
            if (!response.httpOK()) {
                res.comStatus = false;
                return res;
            }
            content = response.getContent();
        } catch (Exception e) {
            res.comStatus = false;
            return res;
        }

        try {
            final JSONObject result = new JSONArray(content).getJSONObject(0);
            // statusStr is kept even when it is not "ok", so the caller can tell a refused coupon
            // from a failed request.
            res.statusStr = result.getString("status");
            if (res.statusStr.equalsIgnoreCase("ok")) {
                final Date currDate = PLATFORM_RESULT_DATE_SDF.parse(result.getString("currentDate"));

                // Three response shapes are handled: several documents sharing one place, several
                // places with no document, or one flat entry.
                if (result.has("multiplePdfDocuments")) {
                    final JSONArray issueIds = result.getJSONArray("multiplePdfDocuments");
                    for (int i=0; i < issueIds.length(); i++) {
                        final JSONObject pl = issueIds.getJSONObject(i);
                        final CouponRedeemResult r = new CouponRedeemResult();
                        r.issueId = pl.getInt("pdfDocument");
                        r.days = pl.getInt("days");
                        r.mTransactionId = pl.optString("orderId", null);
                        // If the top-level "pdfPlace" is missing, getInt throws on the first
                        // entry, the loop stops and the list stays empty.
                        r.pdfPlace = result.getInt("pdfPlace"); //pdfPlace same as general
                        r.aboCode = aboCode;
                        r.currentDate = currDate;
                        res.result.add(r);
                    }
                } else if (result.has("multiplePdfPlaces")) {
                    // Entries here never set issueId, so each keeps the default -1.
                    final JSONArray pplaces = result.getJSONArray("multiplePdfPlaces");
                    for (int i=0; i < pplaces.length(); i++) {
                        final CouponRedeemResult r = new CouponRedeemResult();
                        final JSONObject pl = pplaces.getJSONObject(i);
                        r.days = pl.getInt("days");
                        r.pdfPlace = pl.getInt("pdfPlace");
                        r.mTransactionId = pl.optString("orderId", null);
                        r.aboCode = aboCode;
                        r.currentDate = currDate;
                        res.result.add(r);
                    }
                } else {
                    final CouponRedeemResult r = new CouponRedeemResult();
                    // The flat form uses -1 defaults, and the entry is kept only with a place of 0
                    // or more; an "ok" answer without "pdfPlace" therefore gives an empty list.
                    r.issueId = result.optInt("pdfDocument", -1);
                    r.days = result.optInt("days", -1);
                    r.pdfPlace = result.optInt("pdfPlace", -1);
                    r.aboCode = aboCode;
                    r.currentDate = currDate;

                    if (r.pdfPlace >= 0) {
                        res.result.add(r);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return res;
    }

    /**
     * Same report without a subscription number.
     */
    public static PlatformResult<ReportExternalAboResult> reportExternalAbo(String address, final boolean status, final int pdfPlaceId, final String aboType) {
        return reportExternalAbo(address, status, pdfPlaceId, aboType, null);
    }

    /**
     * Only the HTTP outcome is used: the response body is never read, and status mirrors
     * comStatus.
     */
    public static PlatformResult<ReportExternalAboResult> reportExternalAbo(final String address, final boolean status, final int pdfPlaceId, final String aboType, final String aboCode) {
        final PlatformResult<ReportExternalAboResult> r = new PlatformResult<Platform.ReportExternalAboResult>();
        r.result = new ReportExternalAboResult();

        // status is sent as 1 or 0, and pdf_place_id is left out for -1 or lower.
        String reportUrl = address + "?status=" + (status ? "1" : 0);
        if (pdfPlaceId > -1)
            reportUrl += "&pdf_place_id=" + pdfPlaceId;
        if (aboType != null) {
            // abotype is truncated to 12 characters
            if (aboType.length() > 12) {
                // A 16-character type sends only its first 12 characters.
                reportUrl += "&abotype=" + aboType.substring(0, 12);
            } else {
                reportUrl += "&abotype=" + aboType;
            }
        }
        if (aboCode != null)
            reportUrl += "&abonumber=" + aboCode;

        Log.d("ExternalAbo", "platform report " + reportUrl);

        try {
            final HttpHelper.Response<String> httpResults = HttpHelper.RequestPost(reportUrl);

            r.comStatus = httpResults.httpOK();
            if (httpResults.httpOK())
                r.result.status = true;
        } catch (final Exception e) {
            r.comStatus = false;
        }

        return r;
    }

    /**
     * The URL comes from the probe endpoint in the main JSON; a non-OK HTTP status or an exception
     * gives comStatus false.
     */
    public static PlatformResult<ProbeAboResult> probeAboAvailable(final int groupId, final String productId) {
        final PlatformResult<ProbeAboResult> res = new PlatformResult<ProbeAboResult>();
        res.result = new ProbeAboResult();

        String url = String.format(App.get().getState().getMainJSON().getPaymentsProbeAbo() + "?product_id=%s&pdf_place_id=%d", productId, groupId);

        String content;
        try {
            final HttpHelper.Response<String> response = HttpHelper.RequestPost(url);

            if (!response.httpOK()) {
                res.comStatus = false;
                return res;
            }
            content = response.getContent();
        } catch (final Exception e) {
            res.comStatus = false;
            return res;
        }

        try {
            final JSONObject result = new JSONArray(content).getJSONObject(0);
            // Product and group are copied only after the body parses, so a malformed body leaves
            // them unset.
            res.result.productId = productId;
            res.result.groupId = groupId;

            if (!result.getString("status").equalsIgnoreCase("ok"))
                return res;

            // status is set before "currentDate" is read, so a missing or bad date still returns
            // status true with currentDate null.
            res.result.status = true;
            res.result.currentDate = PLATFORM_RESULT_DATE_SDF.parse(result.getString("currentDate"));
        } catch (final Throwable t) {
            return res;
        }

        return res;
    }

    /**
     * Prefix code K, place 3 and an email with no dots give "PrintAbo.K.<email>.3". The id parses
     * back into three parts only when neither code nor email holds a dot.
     */
    public static String genPrintAboProductId(final String prefCode, final String email, final int pdfPlace) {
        return PRINT_ABO_PRODUCT_PREFFIX + prefCode + "." + email + "." + pdfPlace;
    }

    public static PlatformResult<PrintAboResult> printAbo(final String ticket, final String appId, final String objectId,
                                                          final PdfGroup pg, final String address) {
        final PlatformResult<PrintAboResult> res = new PlatformResult<PrintAboResult>();
        res.result = new PrintAboResult();

        // The three "%@" placeholders are filled in order: ticket first, then app id, then object
        // id.
        final String url = address.replaceFirst("%@", ticket)
                .replaceFirst("%@", appId)
                .replaceFirst("%@", objectId);

        String str;
        try {
            final HttpHelper.Response<String> response = HttpHelper.RequestGet(url, false);
            if (response.httpOK()) {
                str = response.getContent();
            } else {
                res.comStatus = false;
                return res;
            }
        } catch (final Throwable e) {
            res.comStatus = false;
            return res;
        }

        // Any HTTP OK sets comStatus true. The subscription counts as set only if the body
        // contains either text, and the "ok" test is case-sensitive and matches anywhere in the
        // body.
        if (str.contains("Alles o.k.") || str.contains("ok")) {
            res.result.status = true;
            res.result.objectId = objectId;
        }

        return res;
    }

    /**
     * Returns the parts after the prefix, split on literal dots, or null for a null id, a foreign
     * prefix or a part count other than two or three.
     */
    public static String[] getPrintAboCodesFromProduct(final String productId) {
        if (productId == null || !productId.startsWith(Platform.PRINT_ABO_PRODUCT_PREFFIX)) return null;

        // split drops trailing empty strings, so "PrintAbo.K.x.3" gives K, x, 3 while
        // "PrintAbo.K.x." gives just K and x.
        final String[] bag = productId.substring(PRINT_ABO_PRODUCT_PREFFIX.length()).split("\\.");
        if (bag.length != 2 && bag.length != 3)
            return null;

        return bag;
    }
}
