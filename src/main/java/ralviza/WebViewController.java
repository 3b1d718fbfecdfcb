/*
 * Drives a WebView and a progress bar found in an activity by id. load turns on JavaScript,
 * storage, caching and wide-viewport settings, optionally installs a client, then loads the URL.
 * The client shows the progress bar while a page loads, hides it and reveals the WebView when the
 * page finishes, and lets an interceptor take over URL loads.
 */
package ralviza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evdenor.light.R;

public class WebViewController {
    private WebView webView;
    private ProgressBar progressBar;
    private WebClient client;

    public WebViewController(Activity activity, UrlInterceptor interceptor) {
        progressBar = (ProgressBar) activity.findViewById(R.id.web_process);
        webView = (WebView) activity.findViewById(R.id.web);
        // Built once here and attached only when load is called with enableClient true.
        client = new WebClient(progressBar, interceptor);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void load(String url, boolean enableClient) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (enableClient) {
            webView.setWebViewClient(client);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(url);
    }

    /**
     * Loads with whatever settings and client earlier load calls left, so load must come first for
     * them to apply.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public WebView getWebView() {
        return webView;
    }

    public interface UrlInterceptor {
        /**
         * @return 返回 false，交给 WebView 处理
         */
        boolean shouldOverrideUrl(WebView view, String url);
    }

    class WebClient extends WebViewClient {

        private UrlInterceptor interceptor;
        private View progressView;

        public WebClient(View progressView, UrlInterceptor interceptor) {
            this(progressView);
            this.interceptor = interceptor;
        }

        public WebClient(View progressView) {
            this.progressView = progressView;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            // Makes the WebView visible after a page finishes, so a layout can keep it hidden
            // until then.
            view.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }

        // 在WebView内加载页面
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result from the interceptor consumes the URL. A false result, or no
            // interceptor, falls back to the default, which lets the WebView load the URL itself.
            if (interceptor != null) {
                if (interceptor.shouldOverrideUrl(view, url)) {
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

    }

}
