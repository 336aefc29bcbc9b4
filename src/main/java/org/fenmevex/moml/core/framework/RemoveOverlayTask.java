/*
 * Removes the snapshot overlay added by SnapshotOverlayClient, restores the webview and resets the
 * client so the next page start can add a new snapshot.
 */
package org.fenmevex.moml.core.framework;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

final class RemoveOverlayTask implements Runnable
{
    private SnapshotOverlayClient client;

    RemoveOverlayTask(SnapshotOverlayClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        // A null overlay means it was already removed, so a second run does nothing.
        if (client.overlayView != null)
        {
            client.webView.removeView(client.overlayView);

            View view = client.webView.getWebView();

            // When alpha cannot be set, the webview was pushed aside with margins, so new top-left
            // params at its current size put it back.
            if (!SnapshotOverlayClient.setAlphaCompat(view, 1.0F))
            {
                // Without View#setAlpha(), restore the normal layout instead
                // Capture old dimension
                int width = view.getWidth(), height = view.getHeight();

                view
                        .setLayoutParams(new FrameLayout.LayoutParams(
                                width, height, Gravity.TOP | Gravity.LEFT));

                // Force refresh
                view.setVisibility(View.INVISIBLE);

                view.setVisibility(View.VISIBLE);
            }

            client.overlayView = null;

            // Resetting delayMillis matters because onPageStarted keeps the maximum of this value
            // and each URL's delay.
            client.delayMillis = 0;
        }
    }
}
