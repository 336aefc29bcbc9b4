package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.fenmevex.moml.framework.pub.ui.WebViewClientDecorator;
import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/**
 * Serves a cached copy of a page when loading the live URL fails. On error, looks up the
 * HTML for the failing URL in {@code MOMLUIAgateWebView#htmlCache}; when present it loads
 * that cached HTML in place of the failing URL, and clears the history afterwards when
 * there was no earlier entry to go back to.
 */
public final class ErrorFallbackClient extends WebViewClientDecorator
{
    /**
     * Framework wrapper; the WebView passed to callbacks is used for navigation.
     */
    MOMLUIAgateWebView webView;

    public ErrorFallbackClient(MOMLUIAgateWebView webView, WebViewClient decoratee)
    {
        super(decoratee);

        this.webView = webView;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl)
    {
        super.onReceivedError(view, errorCode, description, failingUrl);

        // If error occurs, check URL in cache
        String sHtml = (String) webView.htmlCache.get(failingUrl);

        if (sHtml != null)
        {
            // Go back first when there is an earlier entry
            boolean bHasBackHistory = view.canGoBack();

            if (bHasBackHistory)
            {
                view.goBack();
            }

            // Cached pages are keyed "redirectbysrcwithbaseurl:" + base URL (MOMLUIAgateWebView's
            // setHtml), so dropping those 25 characters gives the base URL; the full key is kept
            // as the history URL.
            view.loadDataWithBaseURL(
                    failingUrl.substring(25), sHtml,
                    "text/html", "UTF-8", failingUrl);

            // Otherwise clear the history after 100ms
            if (!bHasBackHistory)
            {
                // Delayed so the clear happens after the data load has made its own history entry.
                new Handler().postDelayed(new ClearHistoryTask(this), 100);
            }
        }
    }
}
