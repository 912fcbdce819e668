package de.sollazo.weekliwebwidgets.activities;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;

/**
 * Shows a brochure or publication document (opened from a kiosk or widget web view) in the
 * document browser, which handles downloads and offline documents through "SollazoWebInterface".
 * Started by {@link de.sollazo.weekliwebwidgets.services.WISProductServices#startWebDocumentActivity}.
 */
public class WISWebDocumentActivity extends AppCompatActivity {

    /**
     * Extra keys; they must match the keys the starting code puts into the intent.
     */
    private static final String BROCHURE_URL_TAG = "brochureUrlTag";
    private static final String DOCUMENT_BROWSER_CONF_TAG = "documentBrowserConf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setContentView(R.layout.wis_web_document_activity);

        String url = getIntent().getStringExtra(BROCHURE_URL_TAG);
        // A missing extra gives null here, and it is passed to the browser as is.
        WISDocumentBrowserConf documentConf = (WISDocumentBrowserConf) getIntent().getSerializableExtra(DOCUMENT_BROWSER_CONF_TAG);

        // The instance from getInstance() is reconfigured with this activity and web view on every
        // onCreate, including after a recreation.
        WISWebDocumentBrowser.getInstance()
                .activity(this)
                .webView((WebView) findViewById(R.id.wvWebDocument))
                .documentBrowserConf(documentConf)
                .catchOffline(true)
                .url(url)
                .start();
    }
}
