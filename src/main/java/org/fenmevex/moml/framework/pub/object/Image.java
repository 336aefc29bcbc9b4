/*
 * Gives scripts three image operations: copying a packaged resource into a public picture album,
 * capturing a region of a layout to a temporary PNG, and shrinking and re-orienting an image file.
 * Each public operation resolves a script-relative path through the context's ResourceManager and
 * works on absolute files. capture and adjust hand back a storage path the script can use. adjust
 * first reads the EXIF orientation, then decodes only the bounds to pick a power-of-two sample
 * size, then passes the decoded bitmap through applyExifOrientation and scaleToFit in that order
 * before encoding. saveToGallery and adjust relax StrictMode around their disk work.
 */
package org.fenmevex.moml.framework.pub.object;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.fenmevex.moml.core.framework.ContainerResolver;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.ResourceManager;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class Image extends DeviceBase {

	public final static String CLASS_NAME = Image.class.getName();
	
	/**
	 * Built on the first call to getObjectApiInfo and reused afterwards; it holds the
	 * script-facing name and the methods scripts may call, with their argument counts.
	 */
	public static ObjectApiInfo objApiInfo = null;
	public Image(MOMLContext momlContext) {
		super(momlContext);
	}
	
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			// capture and adjust are registered with 5 and 3 script arguments; the CallContext
			// parameter of the Java methods is not counted.
			objApiInfo = ObjectApiInfo.createObjectApiInfo( "image",
															"1.1.8",
															"1.1.2",
															"",
															Image.class.getSuperclass() );
			
			// capture(string id, number left, number top, number width, number height)
			objApiInfo.registerMethod("capture", null, 5, "1.1.2", "1.1.2", "");
			
			// adjust(string path, number maxWidth, number maxHeight)
			objApiInfo.registerMethod("adjust", null, 3, "1.1.8", "1.1.8", "");
			
		}
		
		return objApiInfo;
	}
	

	
	@Override
	public String getDefaultName() {
		return "image";
	}

	public void saveToGallery(CallContext scriptLevel, String relativePath, String albumName)
	{
		String src = relativePath;
		
		// Resolved against the calling script's directory, so scripts can pass paths relative to
		// themselves.
		src = MOMLMisc.combinePath(scriptLevel.getRelativePath(), src);
		
		// The thread policy is set to permit all, so the file copy on this thread is not flagged
		// by StrictMode; the saved policy is put back after copying.
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(newPolicy);
		InputStream inStream = null;
		OutputStream outStream = null;
		ResourceManager resManager = getMomlContext().getResFileManager();
		inStream = resManager.getResource(src);
		
		// the file name is prefixed with a timestamp
		String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		// The timestamp goes directly before the source's own file name with no separator, so
		// saves of the same image in different seconds get distinct names, while two saves in the
		// same second write to the same file.
		String fileName = new StringBuilder(String.valueOf(dateStr)).append(new java.io.File(relativePath).getName()).toString();

		// The album is a subfolder of the shared Pictures directory; mkdirs creates it when absent
		// and leaves it alone when it exists.
		java.io.File optDstFile = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
		optDstFile.mkdirs();

		java.io.File dstFile = new java.io.File(optDstFile, fileName);
		try {
			outStream = new BufferedOutputStream(new FileOutputStream(dstFile));
			byte[] buffer = new byte[10240];
			int readSize = 0;
			
			// Copies in 10 KB chunks until read reports 0 or -1 at the end of the stream.
			while ((readSize = inStream.read(buffer)) > 0) {
				outStream.write(buffer, 0, readSize);
			}
		}
		catch (Exception e) {
			// A failure while opening or copying is only printed; the method still goes on to the
			// scan broadcast.
			e.printStackTrace();
		}
		finally {
			try {
				if(inStream != null) {
					inStream.close();
					inStream = null;
				}
				if(outStream != null) {
					outStream.close();
					outStream = null;
				}
			} catch (Exception e) {
			}
		}
		
		StrictMode.setThreadPolicy(oldPolicy);
		// Asks the media scanner to index the new file so that gallery apps can list it.
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(dstFile));
		getWindowContext().sendBroadcast(scanIntent);
	}
	
	/**
	 * Shifts the canvas by minus the region's origin before drawing, so the view pixel at
	 * (origLeft, origTop) lands at bitmap (0, 0) and anything beyond imageWidth by imageHeight is
	 * clipped away.
	 */
	private static Bitmap captureView(View v, int origLeft, int origTop, int imageWidth, int imageHeight) {
		
		Bitmap b = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		
		c.translate(-origLeft, -origTop);
		
		v.draw(c);
		
		return b;
	}
	
	public String capture(CallContext scriptLevel, String id, float left, float top, float width, float height){
		MOMLUIFrameLayout layout = null;
		
		getMomlContext().getUIManager();
		
		String widgetPath = id;
		
		// The id is looked up relative to the calling script's layout tree.
		layout = ContainerResolver.findLayout(scriptLevel, widgetPath, false);
		
		// The destination is a PNG named by the current milliseconds under temp storage. It is
		// kept in storage-path form for the return value and converted to an absolute path for
		// writing.
		String dstPath = String.format("%s/%d.png", "storage:temp", System.currentTimeMillis());
		
		ResourceManager resMgr = getMomlContext().getResFileManager();
		String absDst = resMgr.convertStoragePathToAbolutePath(dstPath);
		
		FileUtil.createParentDirs(absDst);
		// Script coordinates are converted to pixels by the parent ratios: for example, left 100
		// with a width ratio of 1.5 starts the capture at pixel 150. The int casts truncate any
		// fraction.
		float widthRatio = layout.getParentWidthRatio();
		float heightRatio = layout.getParentHeightRatio();
		Bitmap b = captureView(layout, (int)(left * widthRatio), (int)(top * heightRatio), (int)((float)width * widthRatio),
				(int)((float)height * heightRatio));
		FileOutputStream bosScr = null;
		try {
			bosScr = new FileOutputStream(absDst);
			// PNG is lossless, so the quality argument 0 does not change the output.
			b.compress(Bitmap.CompressFormat.PNG, 0, bosScr);
		}
		catch(FileNotFoundException e) {
			// An empty string tells the script that the file could not be created.
			return "";
		}
		finally {
			if(bosScr != null) {
				try {
					bosScr.close();
					bosScr = null;
				}
				catch(IOException e) {
					// Ignore exception
				}
			}
		}
		
		// Return the storage path of the captured image
		return dstPath;

	}

	/**
	 * Maps each EXIF orientation to a matrix of rotations and mirrors and redraws the bitmap
	 * through it. The source is recycled once the new bitmap exists, so callers must use only the
	 * returned one. For normal, undefined or unknown values, or when memory runs out during the
	 * redraw, the original bitmap comes back unchanged.
	 */
	private static Bitmap applyExifOrientation(int orientation, Bitmap src) {
        if (orientation != ExifInterface.ORIENTATION_NORMAL) {
            Matrix matrix = new Matrix();
            boolean setOrientation = true;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;

                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;

                default:
                    setOrientation = false;
            }

            if (setOrientation) {
                try {
                    Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                    src.recycle();
                    src = rotated;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }

        return src;
    }

	// Picks the smaller of the height-fitted and width-fitted sizes
	private static Bitmap scaleToFit(Bitmap src, int width, int height) {
		// Example: a 4000x3000 source with bounds 800x800 gives 1066x800 from the height fit and
		// 800x600 from the width fit. The smaller area wins, so the result is 800x600. Each bound
		// is first capped at the source size, so the result never grows past the source.
		int srcHeight = src.getHeight();
		int srcWidth = src.getWidth();
		
		int dstHeight = Math.min(height, srcHeight);
		int dstWidth = dstHeight * srcWidth / srcHeight;
		
		int fitWidth = Math.min(width, srcWidth);
		int fitHeight = srcHeight * fitWidth / srcWidth;
		
		if (dstHeight * dstWidth > fitWidth * fitHeight) {
			dstWidth = fitWidth;
			dstHeight = fitHeight;
		}
		
		return Bitmap.createScaledBitmap(src, dstWidth, dstHeight, true);
	}
	
	/**
	 * Produces a shrunken, upright copy of an image under the app's Temp/ImageAdjust folder, in a
	 * subfolder named by a millisecond timestamp. It returns that copy's storage path, or null
	 * when decoding or writing fails. A zero or negative limit is derived from the other limit.
	 */
	public String adjust(CallContext scriptLevel, String src, int maxWidth, int maxHeight) {
		StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
		StrictMode.ThreadPolicy newPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(newPolicy);

		try {
			String relative = MOMLMisc.combinePath(scriptLevel.getRelativePath(), src);
			ResourceManager resManager = scriptLevel.getMomlContext().getResFileManager();
			String imageFilePath = resManager.convertStoragePathToAbolutePath(relative);
			
			String dateStr = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
					
			String optDstFullPath = String.valueOf(getMomlContext().getApplicationInfo().getDataPath()) + "Temp/ImageAdjust/" + dateStr + "/";
			
			optDstFullPath += MOMLMisc.getFileName(src);
			
			FileUtil.createParentDirs(optDstFullPath);
			
			String dstFullPath = resManager.convertAbsolutePathToStoragePath(optDstFullPath);

			// Stays undefined (0) when the file has no readable EXIF; a missing tag reads as
			// normal (1).
			int orientation = ExifInterface.ORIENTATION_UNDEFINED;
			try {
				ExifInterface exif = new ExifInterface(imageFilePath);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
			catch (Exception e) {
				// Ignore exception
			}
			
			BufferedInputStream inStream = null;
			Bitmap b = null;
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass decodes only the bounds, filling outWidth and outHeight without
				// allocating pixels.
				opt.inJustDecodeBounds = true;
				
				inStream = new BufferedInputStream(new FileInputStream(imageFilePath));
				BitmapFactory.decodeStream(inStream, null, opt);
				inStream.close();
				
				int originalWidth;
				int originalHeight;
				
				// For orientations that turn the image by a quarter, the stored width and height
				// are swapped, so the limits are compared with the displayed size.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_ROTATE_90
						|| orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
					originalWidth = opt.outHeight;
					originalHeight = opt.outWidth;
				} else {
					originalWidth = opt.outWidth;
					originalHeight = opt.outHeight;
				}
				
				// A missing limit follows the aspect ratio: maxHeight 600 on a 4000x3000 image
				// gives maxWidth 600*4000/3000 = 800. When both limits are missing, the original
				// size is kept.
				if (maxWidth <= 0 && maxHeight <= 0) {
					maxWidth = originalWidth;
					maxHeight = originalHeight;
				} else if (maxWidth <= 0) {
					maxWidth = maxHeight * originalWidth / originalHeight;
				} else if (maxHeight <= 0) {
					maxHeight = maxWidth * originalHeight / originalWidth;
				}
				
				// Re-encodes when the source exceeds a target side, or when an orientation other
				// than 0 or 1 needs rotating; otherwise the file is copied byte for byte and its
				// EXIF orientation stays intact.
				if (maxWidth < originalWidth || maxHeight < originalHeight || !(orientation == 0 || orientation == 1)) {
					int sample = 1;
					
					// Halves while both halves still reach the limits, giving the largest
					// power-of-two sample that keeps the decode at least as large as the target.
					// For 4000x3000 to 800x600 the loop passes 2000x1500 and 1000x750, so sample
					// is 4, and scaleToFit trims the rest.
					while ((originalWidth / 2) >= maxWidth && (originalHeight / 2) >= maxHeight) {
						originalWidth /= 2;
						originalHeight /= 2;
						sample <<= 1;
					}
					
					opt = new BitmapFactory.Options();
					opt.inSampleSize = sample;
					inStream = new BufferedInputStream(new FileInputStream(imageFilePath));
					b = BitmapFactory.decodeStream(inStream, null, opt);
					inStream.close();
					if (b == null) {
						return null;
					}
					// Rotation runs after sampling, so it works on the smaller bitmap.
					b = applyExifOrientation(orientation, b);
				} else {
					// When there is nothing to shrink or turn, the bytes are copied unchanged.
					FileUtil.copyStreamToFile(optDstFullPath, new BufferedInputStream(new FileInputStream(imageFilePath)));
					return dstFullPath;
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			Bitmap scaled = scaleToFit(b, maxWidth, maxHeight);
			
			// createScaledBitmap returns the same bitmap when the size is unchanged. Recycling
			// only when the two differ keeps alive the bitmap that is about to be encoded.
			if (b != scaled) {
				b.recycle();
				b = scaled;
			}

			FileOutputStream bosScr = null;
			try {
				bosScr = new FileOutputStream(optDstFullPath);
				
				Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
				// The output format follows the source extension: jpg or jpeg write JPEG at
				// quality 90, and any other extension writes PNG. The output keeps the source's
				// file name either way.
				String extension = MOMLMisc.getFileExtension(imageFilePath).toLowerCase();
				if (extension.equals("jpg") || extension.equals("jpeg")) {
					format = Bitmap.CompressFormat.JPEG;
				}
				
				b.compress(format, 90, bosScr);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				if (bosScr != null) {
					try {
						bosScr.close();
					}
					catch (IOException e) {
						// Ignore exception
					}
				}
			}
			
			// Return the storage path of the adjusted image
			return dstFullPath;
		}
		finally {
			// Restoring in finally means every return path, including the early ones, puts the
			// caller's thread policy back.
			StrictMode.setThreadPolicy(oldPolicy);
		}
	}
}
