/*
 * Launches the camera with ACTION_IMAGE_CAPTURE. When saving is on, getIntent generates a
 * timestamped .jpg storage path, creates its parent directories, and passes the file Uri as
 * EXTRA_OUTPUT. After RESULT_OK, the path is reported if the file exists. outputPath links a
 * launch to its result, so every getIntent call overwrites it. With saving off, EXTRA_OUTPUT is
 * null and no path is reported.
 */
package org.fenmevex.moml.framework.pub.object.appLauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.framework.pub.core.MOMLContext;

public class ExecImageCapture extends Exec {

	private boolean saveFile = false;
	private String outputPath;
	private String savePath = null;
	private static String defaultDir = "storage:AppLauncher/ImageCapture/";

	public ExecImageCapture(MOMLContext momlContext, String type) {
		super(momlContext,type);
	}

	/**
	 * With savePath "storage:Pics" the result is "storage:Pics/<millis>.jpg"; a trailing slash
	 * gets no second slash; with no savePath the file goes under defaultDir.
	 */
	private String generateFilePath() {
		String filePath = null;
		if (savePath != null) {
			String s = savePath.substring(savePath.length() - 1);
			if ("/".equals(s)) {
				filePath = String.format("%s%d.jpg", savePath, System.currentTimeMillis());
			} else {
				filePath = String.format("%s/%d.jpg", savePath, System.currentTimeMillis());
			}
		} else {
			filePath = String.format("%s%d.jpg", defaultDir, System.currentTimeMillis());
		}
		return filePath;
	}

	@Override
	public ArrayList createOnCmpleteParameters(DeviceBase object, int requestCode, int resultCode, Intent returnedIntent) {
		ArrayList params = super.createOnCmpleteParameters(object, requestCode, resultCode, returnedIntent);

		// Checks saveFile at result time and reads outputPath from the most recent getIntent.
		if(this.saveFile) {
	        if(resultCode == Activity.RESULT_OK) {
	            // The path is converted to absolute to test for the file and then back, so the
	            // reported value is in the resource manager's storage form.
	            String path = this.momlContext.getResFileManager().convertStoragePathToAbolutePath(this.outputPath);
	            if(FileUtil.exists(path)) {
	                params.add(Exec.pathKey);
	                params.add(this.momlContext.getResFileManager().convertAbsolutePathToStoragePath(path));
	            }
	        }
		}

		return params;
	}

	@Override
	public Intent getIntent() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri uri = getOutputUrl();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		return intent;
	}

	/**
	 * Differs from Exec.getOutputUrl(MOMLContext), which still returns null here; every call
	 * generates a new path and creates its directories.
	 */
	public Uri getOutputUrl() {
		Uri outputUrl = null;
		if(this.saveFile) {
            this.outputPath = generateFilePath();
			String path = this.momlContext.getResFileManager().convertStoragePathToAbolutePath(this.outputPath);
			FileUtil.createParentDirs(path);
			outputUrl = Uri.fromFile(new File(path));
		}
		return outputUrl;
	}

	public void setSaveFile(boolean save) {
		this.saveFile = save;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}
}
