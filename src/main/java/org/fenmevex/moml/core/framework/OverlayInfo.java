/*
 * Record for one overlay: its name, the view shown over the webview, its left, top, width and
 * height, and the URL it belongs to.
 */
package org.fenmevex.moml.core.framework;

import android.view.View;

import org.fenmevex.moml.webkit.ui.MOMLWebViewOverlayController;

public final class OverlayInfo
{
    public String name;

    public View view;

    public int left;

    public int top;

    public int width;

    public int height;

    public String url;

    /**
     * If {@code url} is {@code null}, it defaults to the webview's current URL.
     */
    OverlayInfo(MOMLWebViewOverlayController overlayController, String name,
            View view, int left, int top, int width, int height, String url)
    {
        this.name = name;

        this.view = view;

        this.left = left;

        this.top = top;

        this.width = width;

        this.height = height;

        // A null url falls back to the controller's webview URL at construction time.
        // OverlayLayoutTask compares this value with the current URL before re-attaching the
        // overlay.
        this.url = url != null ? url : MOMLWebViewOverlayController.webViewOf(overlayController).getUrl();
    }
}
