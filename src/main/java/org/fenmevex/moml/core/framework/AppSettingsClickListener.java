/*
 * Dialog button handler that opens the system app details settings screen for the package owning
 * the WebView's context, so a user can turn on permissions denied earlier; FileChooserRunnable
 * attaches it to its permission error dialog.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

final class AppSettingsClickListener implements DialogInterface.OnClickListener {

    private final WebView webView;

    AppSettingsClickListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + webView.getContext().getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        webView.getContext().startActivity(intent);
    }
}
