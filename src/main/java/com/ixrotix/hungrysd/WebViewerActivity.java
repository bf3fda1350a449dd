package com.ixrotix.hungrysd;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the "URL" extra under a toolbar titled with the "BarTitle" extra.
 */
public class WebViewerActivity extends HungryBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_web_viewer_activity);
        // The title comes from the caller, e.g. "TERMS OF SERVICE" from the account screen.
        setupToolBar(toolbar, getIntent().getStringExtra("BarTitle"), "");
        setHomeAsUpIndicator(R.drawable.ic_back);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links open in this view instead of an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // The caller must supply the "URL" extra, e.g. a page URL from the string resources.
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
