/*
 * Launches the platform video recorder and, when it returns, adds the recorded file's location to
 * the completion parameters that Exec builds.
 */
package org.fenmevex.moml.framework.pub.object.appLauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class ExecVideoCapture extends Exec {

	public ExecVideoCapture(MOMLContext momlContext, String type) {
		super(momlContext, type);
	}

	/**
	 * On success the recorder returns the content URI of the video; its file is reported as a
	 * storage path.
	 */
	@Override
	public ArrayList createOnCmpleteParameters(DeviceBase object, int requestCode, int resultCode, Intent returnedIntent) {
		ArrayList params = super.createOnCmpleteParameters(object, requestCode, resultCode, returnedIntent);
		// A cancelled or failed recording, or a result without a data URI, leaves the parameters
		// exactly as Exec built them.
		if (resultCode == Activity.RESULT_OK && returnedIntent != null) {
			Uri u = returnedIntent.getData();
			if (u != null) {
				String videoPath = getRealPathFromURI(momlContext, u);
				// The key and the value go in as two consecutive entries: pathKey first, then the
				// absolute path converted to storage form.
				params.add(Exec.pathKey);
				params.add(this.momlContext.getResFileManager().convertAbsolutePathToStoragePath(videoPath));
			}
		}
		return params;
	}

	@Override
	public Intent getIntent() {
		return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
	}
}
