/*
 * Runs on the view's handler for a WebView media permission request, reached only through
 * reflection on the untyped request object. Each video or audio capture resource needs the
 * matching app permission under its own key; other resources are not checked and do not change the
 * outcome.
 */
package org.fenmevex.moml.core.framework;

import android.Manifest;
import android.webkit.PermissionRequest;

final class MediaPermissionRunnable implements Runnable {

    private final Object request;

    private FileChooserChromeClient owner;
    MediaPermissionRunnable(FileChooserChromeClient owner, Object request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        
        boolean isReadForPermission = true;

        String[] resources = (String[])ReflectionHelper.invoke(request, "getResources");
        // Checks stop at the first denied permission; later resources are not asked for.
        for (int i = 0; i < resources.length; i++) {
            
        	if ( resources[i].equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) )
        	{
                if ( owner.webView.getMomlContext().requestPermission( Manifest.permission.CAMERA, "webview.camera.permission") )
                    isReadForPermission = true;
                else
                    isReadForPermission = false;
        	}
        	else if ( resources[i].equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) )
        	{
                if ( owner.webView.getMomlContext().requestPermission( Manifest.permission.RECORD_AUDIO, "webview.audio.permission") )
                    isReadForPermission = true;
                else
                    isReadForPermission = false;
        	}
        	
        	if ( isReadForPermission == false )
        		break;
        }

        // All requested resources are granted together, or the whole request is denied.
        if ( isReadForPermission )
        	ReflectionHelper.invokeWithArg(request, "grant", String[].class, resources);
        else
        	ReflectionHelper.invoke(request, "deny");
    }
}
