/*
 * Shows page load progress as a thin bar across the top of a MOML WebView, driven by
 * FileChooserChromeClient.onProgressChanged. The bar is built lazily on the first value below 100,
 * only when the view's loadingIndicator attribute equals progressBar, and removed at 100, so each
 * load builds a new one.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.fenmevex.moml.framework.pub.ui.MOMLUIWebView;
import org.fenmevex.moml.framework.pub.ui.MOMLWebViewLoadingProgress;
import org.fenmevex.moml.framework.util.MOMLMisc;

public final class HorizontalLoadingProgress implements MOMLWebViewLoadingProgress
{
    private ProgressBar progressBar;
    private MOMLUIWebView webView;
    
    /**
     * Last value set, kept even when no bar is shown; the fill drawable is given this object.
     */
    int progress;
    
    public HorizontalLoadingProgress(MOMLUIWebView webView)
    {
        this.webView = webView;
    }

    @Override
    public void setProgress(int progress)
    {
        this.progress = progress;
        
        if ( progress != 100 )
        {
            // The attribute is read on every update, so a view without it never gets a bar.
            if ( MOMLMisc.isEqual(webView.getAttrValue("loadingIndicator"), "progressBar") )
            {
                if ( progressBar == null )
                {
                    progressBar = new ProgressBar(webView.getContext(), null, android.R.attr.progressBarStyleHorizontal);
                    
                    // Full width, 10 pixels high, pinned to the top left of the web view.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 10, Gravity.TOP | Gravity.LEFT);
                    webView.addView(progressBar, params);
                    
                    // The fill is clipped from the left by the bar's level, so it grows left to
                    // right over a grey background layer.
                    ClipDrawable d = new ClipDrawable(new ProgressFillDrawable(this, Color.argb(255, 100, 200, 255)), Gravity.LEFT, ClipDrawable.HORIZONTAL);
                    
                    ColorDrawable bg = new ColorDrawable(Color.argb(255, 110, 110, 110));
                    
                    // stack progress drawable with background
                    LayerDrawable drawable =
                            new LayerDrawable(new Drawable[]{bg, d});
                    progressBar.setProgressDrawable(drawable);
                    // Max 100 matches WebView's progress range, so values pass straight through.
                    progressBar.setMax(100);
                }
    
                progressBar.setProgress(progress);
            }
        }
        else if ( progressBar != null )
        {
            // Reaching 100 removes the bar; nothing happens at 100 when it was never created.
            webView.removeView(progressBar);
            progressBar = null;
        }
    }
}
