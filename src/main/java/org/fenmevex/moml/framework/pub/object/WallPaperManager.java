/*
 * Exposes the script "wallpaper" object, with two operations on an image resource whose path is
 * resolved relative to the calling script. saveToGallery copies the image into a folder under the
 * public Pictures directory and then asks the media scanner to index it, so gallery apps show it.
 * setWallpaper streams the image straight into the system WallpaperManager. Both read through the
 * context's resource file manager and print exceptions rather than passing them to the script.
 */
package org.fenmevex.moml.framework.pub.object;

import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class WallPaperManager extends DeviceBase {

	final public static String CLASS_NAME = WallPaperManager.class.getName();
	public static ObjectApiInfo objApiInfo;

	public WallPaperManager(MOMLContext momlContext) {
		super(momlContext);
	}

	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("wallpaper", "1.1.2", "1.1.2", "", WallPaperManager.class.getSuperclass());
			objApiInfo.registerMethod("setWallpaper", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("saveToGallery", null, 2, "1.1.2", "1.1.2", "");

		}

		return objApiInfo;
	}


	@Override
	public String getDefaultName() {
		return "wallpaper"; //$NON-NLS-1$
	}


	/**
	 * 이미지를 디바이스의 Media에 저장합니다. 그러면 바탕화면 설정을 사용자가 쉽게 할 수 있습니다.
	 * @param filePath 이미지 파일 경로
	 * @param folder 저장할 폴더 명
	 */
	public void saveToGallery(CallContext cc, String filePath, String folder) {
		InputStream in = null;
		OutputStream out = null;

		// Disk I/O may run on this thread, so StrictMode is relaxed to permit everything until the
		// copy ends, and the saved policy is restored afterwards.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

		String targetFilePath = MOMLMisc.combinePath(cc.getRelativePath(), filePath);
		in = getMomlContext().getResFileManager().getResource(targetFilePath);

		// The file name is a yyyyMMdd_HHmmss timestamp followed directly by the source file's
		// name, so saving img/bg.png in two different seconds produces two distinct files.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName = timeStamp + new File(filePath).getName();

		File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);

		// Creates the folder and any missing parent folders.
		storageDir.mkdirs();

		File file = new File(storageDir, fileName);

		try {
			out = new BufferedOutputStream(new FileOutputStream(file));

			byte[] buffer = new byte[10240]; // 10kb
			int bytesread = 0;
			// Copies in 10 KB chunks until read reports the end of the stream. The finally block
			// closes both streams whether or not the copy failed.
			while ((bytesread = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesread);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {

				if (in != null) in.close();
				if (out != null) out.close();

			} catch (Exception e) {

			}
		}
		StrictMode.setThreadPolicy(oldPolicy);

		// Broadcasting a scan request for the new file's URI lets the media store pick it up.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(file));
		getWindowContext().sendBroadcast(scanIntent);
	}	
	/**
	 * 이미지를 디바이스의 바탕 이미지로 설정 합니다.
	 * @param filePath 저장된 이미지 경로
	 */
	public void setWallpaper(CallContext cc, String filePath) {

		String targetFilePath = MOMLMisc.combinePath(cc.getRelativePath(), filePath);
		InputStream in = getMomlContext().getResFileManager().getResource(targetFilePath);

		try {
			WallpaperManager myWallpaperManager = WallpaperManager.getInstance(getMomlContext().getMomlView().getContext());
			// The wallpaper is set from the resource stream as it is read, with no intermediate
			// file.
			myWallpaperManager.setStream(in);

		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}





}
