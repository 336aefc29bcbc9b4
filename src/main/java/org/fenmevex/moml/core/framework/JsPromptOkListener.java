/*
 * OK button for the custom JavaScript prompt; it reads the edit field only at click time and
 * confirms the result with that text, which the page's prompt call then returns.
 */
package org.fenmevex.moml.core.framework;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

final class JsPromptOkListener implements DialogInterface.OnClickListener  {

    private final JsPromptResult result;
    private final EditText input;

    JsPromptOkListener(JsPromptResult result, EditText input) {
        this.result = result;
        this.input = input;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
         result.confirm( input.getText().toString() );
    }
}
