/*
 * Runs on the WebView's handler for a file chooser request: reads the page's accept types, picks a
 * capture mode, asks for the storage and media permissions that type may need, and then either
 * calls the owner's openFileChooser or shows a permission error dialog. The page's multi-URI
 * callback is wrapped in an UploadValueCallback so the single-URI chooser path can answer it.
 */
package org.fenmevex.moml.core.framework;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

final class FileChooserRunnable implements Runnable {

    private final ValueCallback<Uri[]> callback;
    private final WebChromeClient.FileChooserParams p;
    private final android.webkit.WebView webView;
    private FileChooserChromeClient owner;

    FileChooserRunnable(FileChooserChromeClient owner, WebChromeClient.FileChooserParams p, ValueCallback<Uri[]> callback, WebView webView) {
        this.owner = owner;
        this.p = p;
        this.callback = callback;
        this.webView = webView;
    }

    @Override
    public void run() {
        String[] acceptTypesArr = (String[]) ReflectionHelper.invoke(p, "getAcceptTypes");
        String acceptTypes = "";
        for (int i = 0; i < acceptTypesArr.length; i++) {
            if (acceptTypesArr[i] == null || acceptTypesArr[i].length() == 0)
                continue;
            if (acceptTypes.length() > 0)
                acceptTypes += ";";
            acceptTypes += acceptTypesArr[i];
        }
        if (acceptTypes.length() == 0)
        {
            acceptTypes = "*/*";
        }
        ValueCallback<Uri> cb = new UploadValueCallback(callback);
        String capture = "filesystem";

        if (p.isCaptureEnabled())
        {
            if (acceptTypes.equals("image/*"))
            {
                capture = "camera";
            }
            else if (acceptTypes.equals("audio/*"))
            {
                capture = "microphone";
            }
            else if (acceptTypes.equals("video/*"))
            {
                capture = "camcorder";
            }
        }
        
        boolean isReadForPermission = true;

		// Storage write is always requested; image adds camera, audio adds microphone, and video
		// or any other type adds both, matching the generic chooser that offers all three capture
		// apps.
		ArrayList<String> permissions = new ArrayList<String>();
        permissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        if (acceptTypes.equals("image/*"))
        {
            permissions.add( Manifest.permission.CAMERA );
        }
        else if (acceptTypes.equals("audio/*"))
        {
            permissions.add( Manifest.permission.RECORD_AUDIO );
        }
        else if (acceptTypes.equals("video/*"))
        {
            permissions.add( Manifest.permission.CAMERA );
            permissions.add( Manifest.permission.RECORD_AUDIO );
        }
        else
        {
            permissions.add( Manifest.permission.CAMERA );
            permissions.add( Manifest.permission.RECORD_AUDIO );
        }
        
        // The whole list is requested under one key; a false answer blocks the chooser.
        if ( owner.webView.getMomlContext().requestPermissions( (String[]) permissions.toArray(new String[permissions.size()]), "webview.fileupload.permission") )
            isReadForPermission = true;
        else
            isReadForPermission = false;
        
        if ( isReadForPermission )
            owner.openFileChooser(cb, acceptTypes, capture);
        else
        {
            MOMLContext momlContext = owner.webView.getMomlContext();
            String title = momlContext.getResourceString("org_fenmevex_moml_framework_webview_permissionerror_title", "Permission Denied");
            String message = momlContext.getResourceString("org_fenmevex_moml_framework_webview_permissionerror_msg", "Please enable permissions on Application Setting.");
            String setting = momlContext.getResourceString("org_fenmevex_moml_framework_setting", "Setting");
            String cancel = momlContext.getResourceString("org_fenmevex_moml_framework_cancel", "Cancel");

            // The dialog offers the app settings screen, where denied permissions can be turned
            // on; Cancel just closes it.
            AlertDialog dialog = new AlertDialog.Builder(momlContext.getMomlView().getContext()).create();
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, setting, new AppSettingsClickListener(webView));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancel, (DialogInterface.OnClickListener)null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            
            // null is delivered right away so the page's request is settled even though no chooser
            // opens.
            cb.onReceiveValue(null);
        }
    }
}
