/*
 * Runs on the view's handler for a geolocation prompt: asks for fine location under its own key
 * and answers WebView for the origin with the result, asking it to retain the decision, so a
 * denial is kept as well as a grant.
 */
package org.fenmevex.moml.core.framework;

import android.Manifest;
import android.webkit.GeolocationPermissions;

final class GeolocationPermissionRunnable implements Runnable {

    private final String origin;
    private final GeolocationPermissions.Callback callback;
    private FileChooserChromeClient owner;

    GeolocationPermissionRunnable(FileChooserChromeClient owner, GeolocationPermissions.Callback callback, String origin) {
        this.owner = owner;
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public void run() {
        boolean isReadForPermission = owner.webView.getMomlContext().requestPermission( Manifest.permission.ACCESS_FINE_LOCATION, "webview.geolocation.permission");
        
	    // origin, allow, remember
	    callback.invoke(origin, isReadForPermission, true);
    }
}
