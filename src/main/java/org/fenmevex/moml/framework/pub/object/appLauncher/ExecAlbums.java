package org.fenmevex.moml.framework.pub.object.appLauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Locale;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class ExecAlbums extends Exec {
	
	public ExecAlbums(MOMLContext momlContext, String type) {
		super(momlContext, type);
	}

	@Override
	public ArrayList createOnCmpleteParameters(DeviceBase object, int requestCode, int resultCode, Intent returnedIntent)
	{
		ArrayList params = super.createOnCmpleteParameters(object, requestCode, resultCode, returnedIntent);
        // A cancel, or a result without an intent or data URI, leaves only the type pair.
        if(resultCode == Activity.RESULT_OK && returnedIntent != null) {
    		Uri u = returnedIntent.getData();
    		if(u != null) {
                String imgPath = null;
                if(u.toString().toLowerCase(Locale.US).startsWith("file://")) {
                    imgPath = new File(URI.create(u.toString())).getAbsolutePath();
                }else {
                    imgPath = getRealPathFromURI(momlContext, returnedIntent.getData());
                }
                params.add(Exec.pathKey);
                params.add(this.momlContext.getResFileManager().convertAbsolutePathToStoragePath(imgPath));
    		}
        }
        return params;
	}
	
	@Override
	public Intent getIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent i = Intent.createChooser(intent, "Select Picture");
		
        return i;
	}
}
