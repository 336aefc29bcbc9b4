/*
 * Turns the result of the chooser or capture activity started by
 * FileChooserChromeClient.openFileChooser into one Uri and hands it to the owner's pending upload
 * callback. The owner supplies the shared state: the pending callback, the camera file path set
 * when a capture intent was built, and the fallback flag set when the first intent could not be
 * launched. The callback is cleared after delivery so the owner accepts the next chooser request.
 */
package org.fenmevex.moml.core.framework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;

import org.fenmevex.moml.framework.pub.core.MOMLActivityResultHandler;
import org.fenmevex.moml.framework.pub.object.appLauncher.Exec;

final class ActivityResultUploadHandler extends MOMLActivityResultHandler {

    private final Activity activity;
    private FileChooserChromeClient owner;

    ActivityResultUploadHandler(FileChooserChromeClient owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancel after the fallback chooser was launched only clears the flag and returns before
        // uploadMessage is touched.
        if (resultCode == Activity.RESULT_CANCELED && owner.fallbackChooser) {
            owner.fallbackChooser = false;
            return;
        }

        // Nothing is waiting on a result, for example when a value was already delivered.
        if (owner.uploadMessage == null) {
            return;
        }


        Uri uri = null;
        if (intent != null && resultCode == Activity.RESULT_OK) {
            uri = intent.getData();
        }
        // With EXTRA_OUTPUT set, a camera result may carry no data URI, so an OK result with no
        // URI uses the file at cameraImagePath if it was written, and a media scan broadcast is
        // sent so the new photo gets indexed.
        if (uri == null && resultCode == Activity.RESULT_OK && owner.cameraImagePath != null) {
            final File cameraFile = new File(owner.cameraImagePath);
            if (cameraFile.exists()) {
                uri = Uri.fromFile(cameraFile);

                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                activity.sendBroadcast(scanIntent);
            }
        } else if (uri != null && resultCode == android.app.Activity.RESULT_OK && android.os.Build.VERSION.SDK_INT < 23 ) {
            String newUri = Exec.getRealPathFromURI(owner.webView.getMomlContext(), uri);
            if (newUri != null && newUri.startsWith("/") && newUri.indexOf(':') < 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    newUri = owner.webView.createUriEncodeSafeFile(newUri);
                uri = Uri.parse("file://" + newUri);
            } else if (newUri != null && newUri.indexOf(':') > 0)
                uri = Uri.parse(newUri);
        }
        // A cancelled or failed pick delivers null, which still settles the page's request;
        // clearing uploadMessage afterwards lets openFileChooser accept the next one.
        owner.uploadMessage.onReceiveValue(uri);
        owner.uploadMessage = null;
    }
}
