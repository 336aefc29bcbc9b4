/*
 * Refreshes the overlays of the client's webview; OverlayControllerClient posts it one second
 * after a page finishes loading.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.webkit.pub.ui.MOMLUIAgateWebView;

final class OverlayRefreshTask implements Runnable
{
    private OverlayControllerClient client;

    OverlayRefreshTask(OverlayControllerClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        MOMLUIAgateWebView.overlayControllerOf(client.webView).refreshOverlays();
    }
}
