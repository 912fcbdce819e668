/*
 * Shows a brochure or a publication full-screen in a web view. The launching intent supplies an id
 * and a numeric product type under the two tag keys. onCreate hides the action bar, inflates the
 * layout, maps the number to a product-type value and hands the web view and id to the matching
 * service. Any other product type leaves the web view untouched.
 */
package com.obnomex.epaper;

import android.os.Bundle;
import android.webkit.WebView;

import com.obnomex.p4p.P4PActivity;

import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISPublicationService;

public class SollazoOfflineViewerActivity extends P4PActivity {
    public static final String BROCHURE_ID_TAG = "brochureIdTag";
    public static final String PRODUCT_TYPE_TAG = "productTypeTag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.sollazo_offline_viewer_activity);
        // Missing extras default to 0, so an intent without them passes id 0 and whatever type
        // fromInt yields for 0.
        int brochureId = getIntent().getIntExtra(BROCHURE_ID_TAG, 0);
        int productType = getIntent().getIntExtra(PRODUCT_TYPE_TAG, 0);

        switch(WISDefinitions.ProductType.fromInt(productType)) {
            case WISProductTypeBrochure:{
                WISBrochureService.getInstance().documentWebView(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            }
            case WISProductTypePublication:{
                WISPublicationService.getInstance().documentWebView(this, (WebView) findViewById(R.id.wvOfflineBrochure), brochureId);
                break;
            }
            default:{
                break;
            }
        }
    }
}
