/*
 * Starts the client's overlay fade; SnapshotOverlayClient posts it delayMillis after a page
 * finishes loading.
 */
package org.fenmevex.moml.core.framework;

final class ShowOverlayTask implements Runnable
{
    private SnapshotOverlayClient client;

    ShowOverlayTask(SnapshotOverlayClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        client.startFade();
    }
}
