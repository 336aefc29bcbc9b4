/*
 * Clears the underlying WebView's history; ErrorFallbackClient posts it 100ms after loading cached
 * HTML when there was no earlier entry.
 */
package org.fenmevex.moml.core.framework;

final class ClearHistoryTask implements Runnable
{
    private ErrorFallbackClient client;

    ClearHistoryTask(ErrorFallbackClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        client.webView.getWebView().clearHistory();
    }
}
