// Stand-in for the offerwall SDK's Utils: shows a failed answer's message as a toast.
package com.brabelor.lib;

import android.content.Context;
import android.widget.Toast;

import com.brabelor.http.api.BaseResult;

public class Utils {

	public static void showErrorToast(Context context, BaseResult result) {
		String message = result == null ? null : result.getResultMesg();
		if (message == null || message.isEmpty()) {
			message = "Error " + (result == null ? "" : String.valueOf(result.getResultCode()));
		}
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
