/*
 * Screen that sets its title text from the "title" extra and loads the "urlToLoad" extra in a
 * WebView with JavaScript on. Each time it resumes, it records itself in ActivityHolder.activity.
 */
package com.garnolia.beame;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.garnolia.beame.base.BaseActivity;
import com.garnolia.beame.state.ActivityHolder;

/**
 * Shows the page of the "urlToLoad" extra under the "title" extra.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        ((TextView) findViewById(R.id.web_title)).setText(getIntent().getStringExtra("title"));

        WebView webView = (WebView) findViewById(R.id.web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("urlToLoad"));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again on every resume, so the holder points at this screen whenever it is in front.
        ActivityHolder.activity = this;
    }
}
