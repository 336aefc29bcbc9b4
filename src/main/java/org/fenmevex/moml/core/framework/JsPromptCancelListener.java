/*
 * Cancel button for the custom JavaScript prompt dialog; cancelling the result makes the page's
 * prompt call return null.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

final class JsPromptCancelListener implements DialogInterface.OnClickListener  {

    private final JsPromptResult result;

    JsPromptCancelListener(JsPromptResult result) {
        this.result = result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
         result.cancel();
    }
}
