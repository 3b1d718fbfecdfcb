/*
 * Shows a single web page in a WebView owned by WebViewController, with a title bar and a
 * tap-to-retry error panel. onCreate picks one of two layouts from the "extra.from" intent extra,
 * binds the views, builds the controller and its clients, and then loads the "url" extra. A null,
 * empty or non-http url closes the activity instead. Links to http or https stay inside the same
 * WebView, mailto links open an email chooser, and a load error swaps the WebView for the failure
 * panel until the user taps it. Back steps through the WebView history before leaving.
 */
package com.evdenor.light.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ralviza.TabActivity;
import ralviza.WebViewController;

import com.evdenor.light.R;
import com.evdenor.light.utils.widget.MainTitleBar;

public class BrowserActivity extends TabActivity implements View.OnClickListener {
    private WebViewController webContainer;
    private View webProcessView;
    private MainTitleBar titleBar;
    private View loadFailLayout;
    private boolean fromHulk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the exact value "from_hulk" selects the alternate layout; an absent extra gives
        // false.
        fromHulk = "from_hulk".equals(getIntent().getStringExtra("extra.from"));
        setContentView(fromHulk ? R.layout.browser_hulk : R.layout.browser);
        initViews();
        initContent();
        // Must run after initContent, because it calls webContainer.load and webContainer is null
        // until initContent creates it.
        getRunningInstance();
    }

    private void getRunningInstance() {
        String url = getIntent().getStringExtra("url");
        // The prefix test accepts both "http" and "https" URLs; a null, empty or other-scheme
        // value ends the activity without loading anything.
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            finish();
            return;
        }
        webContainer.load(url, false);
    }

    public void initViews() {
        titleBar = (MainTitleBar) findViewById(R.id.titlebar);
        loadFailLayout = findViewById(R.id.load_fail_layout);
        webProcessView = findViewById(R.id.web_process);
    }

    public void initContent() {
        titleBar.setShareViewVisibility(View.GONE);
        titleBar.setFavoriteViewVisibility(View.GONE);
        titleBar.setTitle(getIntent().getStringExtra("title"), this);
        // The controller is created here rather than in initViews, so configureWebView and the
        // later load both depend on initContent having run.
        webContainer = new WebViewController(this, null);
        configureWebView(webContainer);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(final WebViewController container) {
        final WebView webView = container.getWebView();
        WebSettings settings = webView.getSettings();
        // All four features are switched off before the clients are attached, so the page runs
        // without script, DOM storage, database or location.
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setGeolocationEnabled(false);

        WebViewClient webViewClient = createWebViewClient();
        WebChromeClient webChromeClient = createChromeClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        // Retry reverses what onReceivedError did: it hides the panel, shows the WebView again and
        // reloads the current page.
        loadFailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFailLayout.setVisibility(View.GONE);
                webContainer.getWebView().setVisibility(View.VISIBLE);
                webContainer.getWebView().reload();
            }
        });
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false leaves any other scheme to the WebView's default handling.
                boolean consumed = false;
                if (url.startsWith("mailto:")) {
                    Intent email = new Intent(Intent.ACTION_SENDTO);
                    email.setType("message/rfc822");
                    email.setData(Uri.parse(url));
                    startActivity(Intent.createChooser(email, "Send Email"));
                    consumed = true;

                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Loading in the same view adds the page to this WebView's history, which
                    // onBackPressed walks back through.
                    view.loadUrl(url);
                    consumed = true;
                }

                return consumed;
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hiding both the progress view and the WebView leaves only the failure panel
                // showing, until its click listener restores them.
                loadFailLayout.setVisibility(View.VISIBLE);
                webProcessView.setVisibility(View.GONE);
                webContainer.getWebView().setVisibility(View.GONE);
            }
        };
    }

    private WebChromeClient createChromeClient() {
        return new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants the requesting origin location access; the final false asks that the
                // grant not be retained.
                callback.invoke(origin, true, false);
            }

        };
    }

    /**
     * Registered as the title bar's listener in initContent, but takes no action.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // While the WebView has history, back goes to the previous page; the activity closes only
        // when there is none.
        WebView webView = webContainer.getWebView();
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
