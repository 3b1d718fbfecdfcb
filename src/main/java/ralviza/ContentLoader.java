package ralviza;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows a page's body in a WebView: either a URL to open or a piece of HTML text. Without a
 * WebView of its own it uses the first one in the activity's content, or puts a new one there.
 */
public class ContentLoader {

    private final Activity activity;
    private WebView webView;

    public ContentLoader(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * @param isUrl true when content is an address to open, false when it is the HTML itself
     */
    public void load(String content, boolean isUrl) {
        WebView view = getWebView();
        if (isUrl) {
            view.loadUrl(content);
        } else {
            view.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    private WebView getWebView() {
        if (webView == null) {
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            webView = findWebView(content);
            if (webView == null) {
                webView = new WebView(activity);
                content.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return webView;
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
