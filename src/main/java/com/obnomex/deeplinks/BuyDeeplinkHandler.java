/*
 * Runs a purchase started from a deeplink whose path after the prefix holds a group id and a
 * product id. handleUrl resolves the group, product and document from app state and asks PayLib to
 * load the product's SKU data. PayLib then calls payLibItemDataLoaded, which starts buying the
 * first SKU with a PurchaseTag. payLibPurchaseResult finalizes a successful purchase and shows a
 * success dialog. The fields carry state between these calls, and each handleUrl overwrites them.
 */
package com.obnomex.deeplinks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.Parse;

import java.util.List;

public class BuyDeeplinkHandler extends P4PDeeplinkHandler implements PayLib.PayLibItemDataListener,PayLib.PayLibPurchaseListener {

    protected int mGroupId;
    protected String mProductId;

    protected PdfGroup mPdfGroup;
    protected AboProduct mAboProduct;
    protected PdfDocument mPdfDocument;
    protected SkuItem mSkuItem;

    // obnomex://engine/buy/1233422/WPK
    public BuyDeeplinkHandler() {
        super("obnomex://engine/buy/");
    }

    @Override
    public boolean handleUrl(String url) {
        try {
            // Tracing the sample path: the remainder "1233422/WPK" splits into ["1233422","WPK"],
            // giving group 1233422 and product "WPK".
            String buyActionData = url.substring(mDeeplinkPreffix.length());
            String[] buyArgs = buyActionData.split("/");

            mGroupId = Parse.integer(buyArgs[0], 0);
            // A path without a second segment throws here; the catch below then returns false.
            mProductId = buyArgs[1];

            mPdfGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
            mAboProduct = mPdfGroup.getProductById(mProductId);
            mPdfDocument = mPdfGroup.getDocumentForProduct(mAboProduct);

            // When the product has no document of its own, the group's latest document is used.
            if(mPdfDocument == null)
                mPdfDocument = mPdfGroup.getLatestDoc();

            PayLib.get().loadItemData(this, AboProduct.getSkus(mAboProduct), Settings.get().getLocaleForCountryCode());
            // True only means the flow has started; the outcome arrives later through the listener
            // methods.
            return true;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        return false;
    }

    // PayLibItemDataListener
    @Override
    public void payLibItemDataLoaded(List<SkuItem> skuItemList) {
        try {
            // A null or empty SKU list ends the flow silently, with no purchase started.
            if(skuItemList != null && skuItemList.size() > 0) {
                mSkuItem = skuItemList.get(0);

                PurchaseTag purchaseTag = new PurchaseTag(mAboProduct, mPdfDocument, mSkuItem);
                // Passing this as the purchase listener routes the result back to
                // payLibPurchaseResult, with the tag carrying product, document and SKU.
                App.get().purchaseWithPayLib(App.get().getCurrActivity(), this, mAboProduct, mSkuItem, purchaseTag);
            }
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    // PayLibPurchaseListener
    @Override
    public void payLibPurchaseResult(String skuId, SkuItem skuItem, boolean success, Object customTag) {
        try {
            // An unsuccessful purchase returns without any message.
            if(!success)
                return;

            // This is the tag built in payLibItemDataLoaded.
            PurchaseTag purchaseTag = (PurchaseTag)customTag;

            App.get().finalizePurchaseSuccess(purchaseTag, skuItem.getTransactionId(), false);

            App.get().getCurrActivity().showMsgOkDialog(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle,R.string.buyProductDeeplinkPurchaseSuccessMsgText,0,null);
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }
}
