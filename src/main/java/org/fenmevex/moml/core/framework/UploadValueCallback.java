/*
 * Adapts the single-URI upload callback used by openFileChooser to WebView's array callback: a URI
 * becomes a one-element array, and null stays null, which reports a cancelled or refused pick.
 */
package org.fenmevex.moml.core.framework;

import android.net.Uri;
import android.webkit.ValueCallback;

final class UploadValueCallback implements ValueCallback<Uri> {

    private final ValueCallback<Uri[]> delegate;

    UploadValueCallback(ValueCallback<Uri[]> callback) {
        this.delegate = callback;
    }

    private void deliverUri(Uri uri) {
        Uri[] result = null;
        if (uri != null)
            result = new Uri[] {
                    uri
            };
        delegate.onReceiveValue(result);
    }

    @Override
    public void onReceiveValue(Uri uri) {
        deliverUri((Uri) uri);
    }
}
