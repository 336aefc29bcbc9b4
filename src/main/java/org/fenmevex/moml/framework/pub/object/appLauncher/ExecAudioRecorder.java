/*
 * Starts the platform sound recorder with RECORD_SOUND_ACTION. On RESULT_OK with a returned
 * intent, it resolves the recording's data URI to a file path, converts that to a storage path,
 * and appends it as "path" to the onComplete parameters.
 */
package org.fenmevex.moml.framework.pub.object.appLauncher;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class ExecAudioRecorder extends Exec {

	public ExecAudioRecorder(MOMLContext momlContext, String type) {
		super(momlContext,type);
	}

	@Override
	public ArrayList createOnCmpleteParameters(DeviceBase object, int requestCode, int resultCode, Intent returnedIntent) {
		ArrayList params = super.createOnCmpleteParameters(object, requestCode, resultCode, returnedIntent);
        if(resultCode == Activity.RESULT_OK && returnedIntent != null) {
            // The data URI always goes through getRealPathFromURI; a non-document file: URI
            // resolves to its path there.
            String mp3Path = getRealPathFromURI(momlContext, returnedIntent.getData());
            params.add(Exec.pathKey);
            params.add(this.momlContext.getResFileManager().convertAbsolutePathToStoragePath(mp3Path));
        }
        return params;
	}

	@Override
	public Intent getIntent() {
		return new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}
}
