package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.reflect.Method;

import org.fenmevex.moml.framework.pub.ui.WebViewClientDecorator;
import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

/**
 * Covers the WebView with a snapshot of its current content when a page starts loading,
 * and removes the snapshot {@code delayMillis} after the page has finished loading.
 */
public final class SnapshotOverlayClient extends WebViewClientDecorator
{
    /**
     * Largest load delay seen since the overlay was last removed; RemoveOverlayTask resets it to
     * 0.
     */
    long delayMillis;

    /**
     * Non-null only while a snapshot overlay is shown; doubles as the "overlay active" flag.
     */
    ImageView overlayView;

    MOMLUIAgateWebView webView;

    public SnapshotOverlayClient(MOMLUIAgateWebView webView, WebViewClient decoratee)
    {
        super(decoratee);

        this.webView = webView;
    }

    /**
     * Calls {@code View.setAlpha(alpha)} reflectively, returning whether the call
     * actually succeeded.
     */
    static boolean setAlphaCompat(View view, float alpha)
    {
        // Stays false when setAlpha is absent or the reflective call throws, so callers can fall
        // back to moving the view.
        boolean bRet = false;
        try
        {
            Method method = View.class.getMethod("setAlpha", new Class[] {
                    float.class
            });

            if (method != null)
            {
                method.invoke(view, alpha);

                bRet = true;
            }
        }
        catch (Exception e)
        {

        }

        return bRet;
    }

    public final void startFade()
    {
        if (overlayView != null)
        {
            // Raise the content's alpha slightly, then remove the overlay shortly after.
            setAlphaCompat(webView.getWebView(), 0.03F);

            // Runs on the main UI handler; RemoveOverlayTask finishes the job 300 ms later.
            webView.getMomlContext().mainUIHandler.postDelayed(new RemoveOverlayTask(this), 300);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url)
    {
        super.onPageFinished(webView, url);

        if (overlayView != null)
        {
            // Wait delayMillis after the page has finished loading, then fade the overlay on
            // the main UI thread.
            this.webView.getMomlContext().mainUIHandler.postDelayed(new ShowOverlayTask(this), delayMillis);
        }
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon)
    {
        // Takes the maximum so a redirect or nested load cannot shorten a delay already in force.
        delayMillis = Math.max(delayMillis,
                MOMLUIAgateWebView.urlDelayOf(this.webView, url));

        // Only one overlay at a time; a second page start while one is shown keeps the first
        // snapshot.
        if (overlayView == null && delayMillis > 0)
        {
            // Start a new snapshot overlay
            overlayView = new ImageView(this.webView.getContext());

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1, -1, Gravity.TOP
                    | Gravity.LEFT);

            View view = this.webView.getWebView();

            int width = view.getWidth(), height = view.getHeight();

            // Snapshot is taken before the overlay is added, so it shows the old page, not the
            // overlay.
            Bitmap capturedBitmap = ViewUtils.captureView(view, width, height);

            overlayView.setImageBitmap(capturedBitmap);

            int index = this.webView.indexOfChild(view);

            // Inserted just above the web view so the snapshot covers it without covering later
            // siblings.
            this.webView.addView(overlayView, index + 1, layoutParams);

            width = view.getWidth();

            height = view.getHeight();

            // Without setAlpha(), move the view aside with margins instead
            if (!setAlphaCompat(view, 0.001F))
            {
                layoutParams = new FrameLayout.LayoutParams(width, height, Gravity.TOP
                        | Gravity.LEFT);

                // Margins of size minus one push the view so that only a one-pixel corner stays
                // inside its frame.
                layoutParams.topMargin = height - 1;

                layoutParams.leftMargin = width - 1;

                view.setLayoutParams(layoutParams);
            }
        }

        // Called after the overlay is set up, so the decoratee sees the page start with the
        // snapshot already in place.
        super.onPageStarted(webView, url, favicon);
    }
}
