/*
 * Shows an image decoded from a base64 string in an ImageView that fills the control. Each
 * instance gets a PNG file name from the current time in setMOMLAttribute. When preVisibility
 * reports submitPresent 4, the bitmap is written to that file on external storage and recycled. On
 * other reports it is decoded again from the file, if the file exists. destroyView deletes the
 * file.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

public class MOMLUIBase64Image extends BaseControl {
	private ImageView imageView;
	private Bitmap bitmap;
	private String fileName = null;
	private String filePath = null;
	
	public MOMLUIBase64Image(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
        super(momlContext, superView, uiElement);   
	}

	/**
	 * Writes the bitmap as PNG, where the quality argument has no effect, then recycles it. Any
	 * failure is only printed, and nothing happens when bitmap is null.
	 */
	private void saveAndRecycleBitmap() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		try {
			if (bitmap != null) {
				File file = new File(path + "/" + fileName + ".png");
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				fos.close();
				bitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void destroyView() {
		super.destroyView();
		
		// Rebuilds the same path from fileName, so the saved PNG does not outlive the control.
		filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".png";
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
	}

	public String getBase64Stream() {
		return null;
	}

	public void setBase64Stream(String type) {
		setAttrValue("base64Stream", "");
		// Base64.decode throws IllegalArgumentException on malformed input, and decodeStream gives
		// a null bitmap for bytes it cannot decode.
		byte[] decodedString = Base64.decode(type, Base64.DEFAULT);
		bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedString));
		imageView.setImageBitmap(bitmap);
		// FIT_XY stretches the bitmap to fill the parent in both directions, ignoring its aspect
		// ratio.
		imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	}
	
	
	public float getMOMLAutoSize(int dimension)	{
		float autoSize = super.getMOMLAutoSize(dimension);
		if (dimension == 2) autoSize = getImgView().getMeasuredWidth();
		else if (dimension == 3) autoSize = getImgView().getMeasuredHeight();

		return autoSize;
	}

	protected final void preVisibility(final BaseControl ctrl, final int currPresent, final int submitPresent, final int elVisibility) {
		super.preVisibility(ctrl, currPresent, submitPresent, elVisibility);
		
		if (bitmap != null) {
			// 4 is the value of View.INVISIBLE, so only that state frees the bitmap in memory;
			// GONE does not.
			if (submitPresent == 4) {
				imageView.setImageBitmap(null);
				saveAndRecycleBitmap();
				bitmap = null;
			} else {
				filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".png";
				File file = new File(filePath);
				// Without a saved file the current bitmap stays as it is; otherwise it is recycled
				// and replaced by a fresh decode from disk.
				if (!file.exists()) return;
				
				Bitmap tmpBitmap;
				
				if(bitmap != null) {
					imageView.setImageBitmap(null);
					bitmap.recycle();
					bitmap = null;
				}
				
				tmpBitmap = BitmapFactory.decodeFile(filePath);
				bitmap = tmpBitmap;
				imageView.setImageBitmap(bitmap);
				invalidate();
			}
		} else {
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName + ".png";
			File file = new File(filePath);
			
			// Reached when no bitmap is held, e.g. after a save on hide; the image comes back only
			// if the file was written.
			if (!file.exists()) return;
			
			Bitmap tmpBitmap;
			tmpBitmap = BitmapFactory.decodeFile(filePath);
			if(bitmap != null) {
				imageView.setImageBitmap(null);
				bitmap.recycle();
				bitmap = null;
			}

			bitmap = tmpBitmap;
			imageView.setImageBitmap(bitmap);
			invalidate();
		}
	}

	protected void setMOMLAttribute() {
		super.setMOMLAttribute();

		// imageView must exist before setBase64Stream runs, and fileName is fixed here once for
		// each instance.
		imageView = new ImageView(getContext());
		fileName = Long.toString(System.currentTimeMillis());
		
		
		if(getAttrValue("base64Stream") != null) {
			setBase64Stream(getAttrScriptResult("base64Stream"));
		}

		setTouchListener(this);
		addView(imageView);
	}
	
	
    public static ObjectApiInfo objApiInfo;
    public static ObjectApiInfo getObjectApiInfo() {
        if(objApiInfo == null) {
        	objApiInfo = ObjectApiInfo.createObjectApiInfo("BASE64IMAGE", "1.1.0", "1.1.0", "", MOMLUIBase64Image.class.getSuperclass());

			objApiInfo.registerProperty("base64Stream", null, "1.1.0", "1.1.0", "");
        }

        return objApiInfo;
    }
}
