package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.fenmevex.moml.framework.pub.ui.WebViewClientDecorator;
import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;
import org.fenmevex.moml.webkit.ui.MOMLWebViewOverlayController;

/**
 * Keeps the {@code MOMLWebViewOverlayController} in sync with page navigation.
 * On page start it passes the new URL to the controller; on page finish it
 * clears the controller's page elements, lays out the overlays and schedules
 * a deferred refresh. Does nothing when no overlay controller was supplied.
 */
public final class OverlayControllerClient extends WebViewClientDecorator
{
    MOMLUIAgateWebView webView;

    private MOMLWebViewOverlayController overlayController;

    public OverlayControllerClient(MOMLUIAgateWebView webView,
            WebViewClient decoratee, MOMLWebViewOverlayController overlayController)
    {
        super(decoratee);

        this.webView = webView;

        this.overlayController = overlayController;
    }

    @Override
    public void onPageFinished(WebView webView, String url)
    {
        super.onPageFinished(webView, url);

        if (overlayController != null)
        {
            // Order matters: the controller hears the finish before its page elements are cleared
            // and the overlays are laid out.
            overlayController.pageFinished();
            overlayController.pageElements().clear();
            overlayController.layoutOverlays();
            // Refreshes again one second later, once the page layout has had time to settle.
            this.webView.getMomlContext().mainUIHandler.postDelayed(new OverlayRefreshTask(this), 1000);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        super.onPageStarted(webView, url, favicon);

        if (overlayController != null)
        {
            // The URL is set before pageStarted so that the controller sees the new page.
            overlayController.setPageUrl(url);
            overlayController.pageStarted();
        }
    }
}
