/*
 * Implements a camera control built from a bitmap view, a preview surface and a tappable
 * placeholder icon, all stacked in one container; when the camera opens, a CameraView is inserted
 * in front of that container. open picks a camera id from the type attribute, asks for the camera
 * permission, hides the placeholder and starts the preview surface. takePicture sets state 1 and
 * hands the capture to four camera callbacks, and static accessors expose private fields to code
 * outside the class. savePicture writes the stored JPEG bytes, rotating or cropping them as
 * needed, and dispatches onSavePicture. close sets state 2 and stops the surface, and remove
 * releases the controller.
 */
package org.fenmevex.moml.framework.pub.ui;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.fenmevex.moml.core.framework.DocumentNode;
import org.fenmevex.moml.core.framework.FileUtil;
import org.fenmevex.moml.core.framework.Log2;
import org.fenmevex.moml.core.framework.CameraRawCallback;
import org.fenmevex.moml.core.framework.CameraPostviewCallback;
import org.fenmevex.moml.core.framework.CameraShutterCallback;
import org.fenmevex.moml.core.framework.CameraJpegCallback;
import org.fenmevex.moml.core.framework.CameraPlaceholderClickListener;
import org.fenmevex.moml.core.framework.CameraCloseListener;
import org.fenmevex.moml.core.framework.CameraPreviewSurface;
import org.fenmevex.moml.core.framework.CameraView;
import org.fenmevex.moml.core.framework.BaseControl;
import org.fenmevex.moml.core.framework.ResettableStream;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * The state field moves between 0 (open, set by open), 1 (taking a picture, set by takePicture)
 * and 2 (closed, set by close); isOpen and isClosed only test for 0 and 2, so state 1 counts as
 * neither.
 */
public class MOMLUICamera extends BaseControl
{
	// 아래 뷰들은 계층 관계를 갖지 않는다. 같은 level의 계층에 놓여있다. layer를 구성하고 background의 기능만 한다.
	// 동일 layer에 있는 뷰임으로 동일한 LayoutParams를 갖는다.
	private ImageView previewView;			// 현재는 bitmap이 전 화면을 덮고 있다. 각 layer에 background의 대응물
	/**
	 * Preview surface; open starts it and close stops it, passing a CameraCloseListener bound to
	 * this control.
	 */
	private CameraPreviewSurface previewSurface;
	/**
	 * Single child created in the constructor; getContainerIndex finds it so the CameraView can be
	 * inserted just before it.
	 */
	private FrameLayout cameraContainer;
	/**
	 * Full-size centered layer holding the camera icon; a click on it goes to
	 * CameraPlaceholderClickListener, open makes it invisible, and getPlaceholderLayout hands it
	 * to outside code.
	 */
	private LinearLayout placeholderLayout;
	private ImageView cameraIcon;

	// 0: open, 1: taking a picture, 2: closed
	private int state = 2;


	/**
	 * Null until the first successful open creates it; it is then kept across close and reopen,
	 * released in remove and set back to null only by clearCameraController.
	 */
	private CameraView cameraController = null;

	private String cameraType;	// "back", "front" or empty
	/**
	 * Captured JPEG bytes set from outside through setPictureData; savePicture does nothing while
	 * this is null.
	 */
	private byte[] pictureData;
	/**
	 * Rotation in degrees that savePicture applies before writing; with mirrored set it is
	 * inverted, so 90 becomes 270.
	 */
	private int pictureRotation;
	/**
	 * Only stored and read through the static setOrientation and getOrientation; nothing else in
	 * this class uses it.
	 */
	private int orientation = 0;
	private boolean mirrored;

	/**
	 * Frame currently shown in previewView; takePicture refuses to run while it is non-null, so a
	 * displayed frame blocks the next capture until open or releaseImage clears it.
	 */
	private Bitmap imageBitmap;

	/**
	 * Set by close and never set back to false in this class; while it is true, open and close
	 * both return without doing anything.
	 */
	public boolean closing;

	/**
	 * Built once by getObjectApiInfo and shared by every instance.
	 */
	public static ObjectApiInfo objApiInfo;

	/****************
	 * Constructors
	 ****************/
	public MOMLUICamera(MOMLContext momlContext, MOMLUIFrameLayout superView, DocumentNode uiElement) {
		super(momlContext, superView, uiElement);

		// The container is added first and fills the control; the layers below are stacked in it
		// in the order bitmap view, preview surface, placeholder, so the placeholder draws on top.
		cameraContainer = new FrameLayout(getContext());
		cameraContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		addView(cameraContainer);

		if (previewView == null) {
			previewView = new ImageView(momlContext.getMomlView().getContext());
			previewView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			cameraContainer.addView(previewView);
		}
		previewSurface = new CameraPreviewSurface(this, getContext());
		cameraContainer.addView(previewSurface, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		if (placeholderLayout == null) {
			// cameraIcon을 배치하기 위한 내부 frame
			placeholderLayout = new LinearLayout(momlContext.getMomlView().getContext());
			placeholderLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			placeholderLayout.setGravity(Gravity.CENTER);

			cameraIcon = new ImageView(momlContext.getMomlView().getContext());
			cameraIcon.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
			// The loaded image comes back through updateImage under the key "camera", which sets
			// it as the icon's background at 100x100.
			imgCache.loadImage(momlContext, "embed:/org_fenmevex_moml_framework/camera/camera.png", "camera", 100, 100, "SHOW");
			placeholderLayout.addView(cameraIcon);
			placeholderLayout.setOnClickListener(new CameraPlaceholderClickListener(this));

			cameraContainer.addView(placeholderLayout, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
	}

	@Override
	protected final String getDefaultAttrValue(String attributeName) {
		// "-1" matches the value parseAutoReview returns for an empty attribute.
		if (attributeName.equals("autoReview")) {
			return "-1";
		} else {
			return super.getDefaultAttrValue(attributeName);
		}
	}

	/**
	 * Cached ids of the first back-facing and first front-facing camera; -1 means none found, and
	 * findCameraId fills them on the scan.
	 */
	private static int backCameraId = -1;
	private static int frontCameraId = -1;

	/**
	 * Scans the device cameras only while both cached ids are still -1, keeping the first back and
	 * first front id it sees. "front" or "back" returns that cached id, or -1 when absent; any
	 * other type prefers back, then front. With camera 0 back and camera 1 front, "" gives 0. If
	 * cameras exist but none faces back or front, the scan repeats on every call and any type
	 * other than "front" or "back" gets 0.
	 */
	private static int findCameraId(String cameraType) {
		int cameraId = -1;
		if (backCameraId == -1 && frontCameraId == -1) {
			int numberOfCameras = Camera.getNumberOfCameras();
			if (numberOfCameras > 0) {
				cameraId = 0;
			}
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < numberOfCameras; i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (backCameraId == -1 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					backCameraId = i;
				} else if (frontCameraId == -1 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					frontCameraId = i;
				}
			}
		}
		if (cameraType.equals("front")) {
			cameraId = frontCameraId;
		} else if (cameraType.equals("back")) {
			cameraId = backCameraId;
		} else {
			if (backCameraId != -1) {
				cameraId = backCameraId;
			} else if (frontCameraId != -1) {
				cameraId = frontCameraId;
			}
		}
		return cameraId;
	}

	@Override
	protected void setMOMLAttribute() {
		super.setMOMLAttribute();
		// setCameraType normalizes an empty type to the name of the default camera and reopens a
		// running camera if the type changed.
		setCameraType(parseLayoutAttrScript("type"));
		parseLayoutAttrScript("maxMegaPixels");
		// Registers the script handler that savePicture fires after a successful write.
		addEventListener(new CallContext(this), "onSavePicture", getAttrValue("onSavePicture"));
	}

	// index at which the camera view is inserted, in front of the container
	private int getContainerIndex() {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (cameraContainer == getChildAt(i)) {
				return i;
			}
		}
		// Returning childCount when the container is absent makes addView append the CameraView at
		// the end.
		return childCount;
	}

	/**
	 * These static accessors let code outside the class read or set private fields without going
	 * through the script-facing API.
	 */
	public static int getAutoReview(MOMLUICamera cam) {
		return cam.parseAutoReview();
	}

	public static void setPictureRotation(MOMLUICamera cam, int rotation) {
		cam.pictureRotation = rotation;
	}

	public static void setImageBitmap(MOMLUICamera cam, Bitmap bm) {
		cam.showBitmap(bm);
	}

	public static void setMirrored(MOMLUICamera cam, boolean mirrored) {
		cam.mirrored = mirrored;
	}

	public static void setPictureData(MOMLUICamera cam, byte[] data) {
		cam.pictureData = data;
	}

	private boolean isClosed() {
		return state == 2;
	}

	/**
	 * Tries inSampleSize 1 to 10 in turn: each pass decodes the JPEG (2 halves each side, so
	 * 4000x3000 decodes as 2000x1500), rotates it about its center, and writes it as JPEG at
	 * quality 100. Any exception or OutOfMemoryError leaves ret false and moves on to a coarser
	 * sample. Both bitmaps are recycled on every pass, and false is returned after ten failed
	 * tries.
	 */
	private static final boolean saveRotatedJpeg(byte[] data, int angle, String filePath) {
		// The file is prepared before any decode, so it is set up even when every attempt fails.
		FileUtil.prepareFile(filePath);
		boolean ret = false;
		Bitmap pictureBitmap_zoomout = null;
		Bitmap pictureBitmap_zoomout_rotated = null;

		int samplingRate = 1;
		for (samplingRate = 1; samplingRate <= 10; samplingRate++) {
			BitmapFactory.Options bmpOption = new BitmapFactory.Options();
			bmpOption.inSampleSize = samplingRate;

			int zoomout_width = 0;
			int zoomout_height = 0;

			try {
				pictureBitmap_zoomout = BitmapFactory.decodeByteArray(data, 0, data.length, bmpOption);
				zoomout_width = pictureBitmap_zoomout.getWidth();
				zoomout_height = pictureBitmap_zoomout.getHeight();

				// 매트릭스 객체 생성
				Matrix matrix = new Matrix();
				// 회전 각도 셋팅
				matrix.postRotate(angle, zoomout_width / 2, zoomout_height / 2);
				// 이미지 회전
				pictureBitmap_zoomout_rotated = Bitmap.createBitmap(pictureBitmap_zoomout, 0, 0, zoomout_width, zoomout_height, matrix, true);

				File fp = new File(filePath);
				FileOutputStream out = new FileOutputStream(fp);
				ret = pictureBitmap_zoomout_rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
				// retried with a larger sample size
			} catch (OutOfMemoryError e) {
				// retried with a larger sample size
			}

			if (pictureBitmap_zoomout != null) {
				pictureBitmap_zoomout.recycle();
				pictureBitmap_zoomout = null;
			}

			if (pictureBitmap_zoomout_rotated != null) {
				pictureBitmap_zoomout_rotated.recycle();
				pictureBitmap_zoomout_rotated = null;
			}

			// A failed pass tries the next sample size; the first success stops the loop.
			if (ret == false) {
				continue;
			}
			if (samplingRate != 1) {
				Log2.log("MOMLUICamera", "sampled bitmap rotation performed. size: " + zoomout_width + "x" + zoomout_height + ", samplingRate:"
						+ (samplingRate + 1));
			}
			break;
		}
		return ret;
	}

	/**
	 * "default" or an empty value gives -1; any other value is parsed, and negatives are clamped
	 * to 0, so "-3" becomes 0 and "2.5" stays 2.5.
	 */
	private float parseMaxMegaPixels() {
		float out = 0.f;
		String maxMegaPixelsScript = (String) getAttrValue("maxMegaPixels");
		if (MOMLMisc.isEqual(maxMegaPixelsScript, "default") || !MOMLMisc.isNotEmpty(maxMegaPixelsScript)) {
			out = -1.f;
		} else {
			out = MOMLMisc.parseFloat(maxMegaPixelsScript);
			if (out < 0.f) {
				out = 0.f;
			}
		}
		return out;
	}

	/**
	 * Center-crops the bitmap to the control's aspect ratio. The ratios are compared by
	 * cross-multiplying, so no division is needed for the test. A 4000x3000 bitmap in a 1000x1000
	 * view is wider, so ox = 4000 - 1000*3000/1000 = 1000, and the result is the 3000x3000 region
	 * starting at x=500.
	 */
	public final Bitmap cropToAspect(Bitmap sourceBitmap) {
		int cameraWidth = getWidth();
		int cameraHeight = getHeight();

		int ox = 0;
		int oy = 0;
		if (sourceBitmap.getWidth() * cameraHeight > sourceBitmap.getHeight() * cameraWidth) {
			// 가로 중앙 부분만 자른다.
			ox = sourceBitmap.getWidth() - (cameraWidth * sourceBitmap.getHeight() / cameraHeight);
		} else {
			// 세로 중앙 부분만 자른다.
			oy = sourceBitmap.getHeight() - (cameraHeight * sourceBitmap.getWidth() / cameraWidth);
		}

		return Bitmap.createBitmap(sourceBitmap, ox / 2, oy / 2, sourceBitmap.getWidth() - ox, sourceBitmap.getHeight() - oy);
	}

	/**
	 * Re-reads the file already written at filePath with inSampleSize 1 to 10, crops it with
	 * cropToAspect and overwrites the same path, retrying on any exception or out-of-memory error.
	 * The control's current size sets the crop.
	 */
	private boolean cropJpegFile(String filePath) {
		boolean ret = false;
		Bitmap pictureBitmap_zoomout = null;
		Bitmap pictureBitmap_zoomout_clip = null;

		int samplingRate = 1;
		for (samplingRate = 1; samplingRate <= 10; samplingRate++) {
			BitmapFactory.Options bmpOption = new BitmapFactory.Options();
			bmpOption.inSampleSize = samplingRate;

			try {
                pictureBitmap_zoomout = BitmapFactory.decodeFile(filePath, bmpOption);

				pictureBitmap_zoomout_clip = cropToAspect(pictureBitmap_zoomout);

				File fp = new File(filePath);
				FileOutputStream out = new FileOutputStream(fp);
				ret = pictureBitmap_zoomout_clip.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
				// retried with a larger sample size
			} catch (OutOfMemoryError e) {
				// retried with a larger sample size
			}

			if (pictureBitmap_zoomout != null) {
				pictureBitmap_zoomout.recycle();
				pictureBitmap_zoomout = null;
			}

			if (pictureBitmap_zoomout_clip != null) {
				pictureBitmap_zoomout_clip.recycle();
				pictureBitmap_zoomout_clip = null;
			}

			if (ret == false) {
				continue;
			}
			if (samplingRate != 1) {
				Log2.log("MOMLUICamera", "sampled bitmap clipping performed. size: " + 0 + "x" + 0 + ", samplingRate:" + (samplingRate + 1));
			}
			break;
		}

		return ret;
	}

	/**
	 * Needs captured bytes and a non-empty savePath; otherwise it returns false and does nothing.
	 * The file name is the current time in milliseconds plus .jpg, inside the absolute form of
	 * savePath.
	 */
	public boolean savePicture() {
		boolean ret = false;
		if (pictureData != null) {
			String dirName = getAttrValue("savePath");

			if (dirName != null && dirName.length() > 0) {
				String filePath = String.format("%s/%d.jpg",
						getMomlContext().getResFileManager().convertStoragePathToAbolutePath(dirName), System.currentTimeMillis());
				int rotation = 0;
				// A mirrored capture turns the opposite way: 90 gives (360 - 90) % 360 = 270, and
				// 0 stays 0.
				if (mirrored) {
					rotation = (360 - pictureRotation) % 360;
				} else {
					rotation = pictureRotation;
				}

				// With no rotation the original JPEG bytes are written as they are, so no decode
				// happens.
				if (rotation == 0) {
					ret = FileUtil.writeFile(filePath, pictureData);
				} else {
					ret = saveRotatedJpeg(pictureData, rotation, filePath);
				}
				// In clip mode the crop's result replaces ret, so success depends on the crop
				// pass, which re-reads the file just written.
				if (MOMLMisc.isEqual((String) getAttrValue("scaleType"), "clip")) {
					ret = cropJpegFile(filePath);
				}
				if (ret) {
					// Event parameters are a flat name-then-value list, and the path is converted
					// back to storage form before being passed to the script.
					ArrayList<String> params = new ArrayList<String>();
					params.add("savePath");
					params.add(getMomlContext().getResFileManager().convertAbsolutePathToStoragePath(filePath));
					dispatchEvent("onSavePicture", params);
				} else {
					getMomlContext().setError("camera.save", "Can't save picture file.", filePath);
				}
			}
		}

		return ret;
	}

	/**
	 * The old bitmap is recycled first through releaseImageBitmap, so only one captured frame is
	 * held at a time.
	 */
	private void showBitmap(Bitmap bitmap)
	{
		releaseImageBitmap();
		imageBitmap = bitmap;
		previewView.setBackgroundDrawable(new BitmapDrawable(imageBitmap));
	}

	public static void releaseImage(MOMLUICamera cam) {
		cam.releaseImageBitmap();
	}

	public static void setOrientation(MOMLUICamera cam, int orientation) {
		cam.orientation = orientation;
	}

	/**
	 * An empty attribute gives -1; otherwise the string is parsed as an int.
	 */
	private int parseAutoReview() {
		int ret = -1;
		String autoReview = (String) getAttrValue("autoReview");
		if (MOMLMisc.isNotEmpty(autoReview)) {
			ret = MOMLMisc.parseInt(autoReview);
		}
		return ret;
	}

	public static CameraView getCameraController(MOMLUICamera cam) {
		return cam.cameraController;
	}

	private void releaseImageBitmap()
	{
		// The background is dropped before recycling, so the view never draws a recycled bitmap.
		if (previewView != null) {
			previewView.setBackgroundDrawable(null);
		}
		if (imageBitmap != null) {
			imageBitmap.recycle();
			imageBitmap = null;
			System.gc();
		}
	}

	/**
	 * The state becomes 2 before the preview stops. The surface stop is given a
	 * CameraCloseListener, and closing stays true afterwards, so later open and close calls return
	 * without doing anything.
	 */
	public void close() {
		if (!closing && !isClosed()) {
			closing = true;
			setCameraState(2);
			if (cameraController != null && cameraController.getCamera() != null) {
				cameraController.getCamera().stopPreview();
			}
			previewSurface.stop(new CameraCloseListener(this));
		}
	}

	@Override
	public void remove() {
		// The camera controller is released before the base removal takes the control down.
		if (cameraController != null) {
			cameraController.release();
		}
		super.remove();
	}

	public static void clearCameraController(MOMLUICamera cam) {
		cam.cameraController = null;
	}

	/**
	 * Any shown frame is released first, even if permission is then refused or the camera is
	 * already open. Only when permission is granted, the camera is not open and a camera id exists
	 * does it set state 0, hide the placeholder and create the controller. The controller is
	 * inserted just before the container so the container's layers draw over it. Scale type and
	 * the megapixel limit are applied before openCamera.
	 */
	public void open() {
		if (!closing) {
			releaseImageBitmap();
			if (getMomlContext().requestPermission(Manifest.permission.CAMERA, "camera.permission") && !isOpen()) {
				int cameraId = findCameraId(cameraType);
				if (cameraId >= 0) {
					setCameraState(0);
					releaseImageBitmap();

					placeholderLayout.setVisibility(View.INVISIBLE);
					if (cameraController == null) {
						cameraController = new CameraView(getContext(), getMomlContext());
						addView(cameraController, getContainerIndex());
					}
					cameraController.setScaleType(getAttrValue("scaleType"));
					cameraController.setMaxMegaPixels(parseMaxMegaPixels());
					cameraController.openCamera(cameraId);
					previewSurface.start();
				}
			}
		}
	}

	public static int getOrientation(MOMLUICamera cam) {
		return cam.orientation;
	}

	public boolean isOpen() {
		return state == 0;
	}

	public static LinearLayout getPlaceholderLayout(MOMLUICamera cam) {
		return cam.placeholderLayout;
	}

	public String getCameraType() {
		return cameraType;
	}

	/**
	 * A null type is treated as empty. Empty resolves to "back" or "front" depending on the
	 * default camera, so a device with only a front camera stores "front"; with no camera it stays
	 * "". Only a changed type updates the attribute. A camera that is already open is then
	 * reopened with the new id, or closed when no camera matches.
	 */
	public void setCameraType(String type) {
		if (type == null) {
			type = "";
		}
		int cameraId = -1;
		if (!MOMLMisc.isNotEmpty(type)) {
			cameraId = findCameraId("");
			if (cameraId >= 0) {
				if (cameraId == backCameraId) {
					type = "back";
				} else if (cameraId == frontCameraId) {
					type = "front";
				}
			}
		}
		if (!type.equals(cameraType)) {
			setAttrValue("type", type);
			cameraType = type;
			if (isOpen()) {
				cameraId = findCameraId(cameraType);
				if (cameraId >= 0) {
					cameraController.openCamera(cameraId);
				} else {
					close();
				}
			}
		}
	}

	/**
	 * The value is stored as an attribute; if the controller already exists, it also gets the
	 * parsed limit.
	 */
	public void setMaxMegaPixels(String maxMegaPixels) {
		setAttrValue("maxMegaPixels", maxMegaPixels);
		if (cameraController != null) {
			cameraController.setMaxMegaPixels(parseMaxMegaPixels());
		}
	}

	public void setScaleType(String scaleType) {
		// Only "clip" and "fill" are accepted; any other value is ignored without changing the
		// attribute.
		if (scaleType.equals("clip") || scaleType.equals("fill")) {
			setAttrValue("scaleType", scaleType);
			if (cameraController != null) {
				cameraController.setScaleType(scaleType);
				cameraController.applyScaleType();
			}
		}
	}

	/**
	 * Runs only while the camera is open and no captured frame is shown. Camera.takePicture takes
	 * shutter, raw, postview and JPEG callbacks in that order, so the CameraJpegCallback in
	 * pictureCallback receives the JPEG data.
	 */
	public void takePicture() {
		if (isOpen() && this.imageBitmap == null) {
			setCameraState(1);
			cameraController.getCamera().getParameters();
			if (cameraController != null) {
				cameraController.applyPictureParameters(cameraController.getPictureParameters());
				cameraController.getCamera().setParameters(cameraController.getPictureParameters());
				cameraController.getCamera().takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback, pictureCallback);
			}
		}
	}

	@Override
	public void setPreVisibility(BaseControl topCtrl, int topVisibility, int superVisibility, int selfVisiblity) {
		super.setPreVisibility(topCtrl, topVisibility, superVisibility, selfVisiblity);
		if (cameraController != null) {
			// Visibility 0 is View.VISIBLE; the controller is shown only when this control, its
			// parent and the top control are all visible.
			if (topVisibility == 0 && superVisibility == 0 && selfVisiblity == 0) {
				cameraController.setVisibility(View.VISIBLE);
			} else {
				cameraController.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Only the JPEG callback is bound to this control; the other three carry no reference to it.
	 */
	private Camera.PictureCallback pictureCallback = new CameraJpegCallback(this);
	private Camera.PictureCallback rawPictureCallback = new CameraRawCallback();
	private Camera.PictureCallback jpegPictureCallback = new CameraPostviewCallback();
	private Camera.ShutterCallback shutterCallback = new CameraShutterCallback();

	@Override
	public void updateImage(String attrName, Drawable drawable, String resPath) {
		super.updateImage(attrName, drawable, resPath);

		// The "camera" key matches the loadImage call in the constructor that requests the icon.
		if (attrName.equals("camera")) {
			if (cameraIcon != null) {
				cameraIcon.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * These getters return the controller's parameter when it exists, and "NONE" or 0 before the
	 * first open.
	 */
	public String getAntibanding() {
		return (cameraController != null) ? cameraController.getAntibanding() : "NONE";
	}

	public String getColorEffect() {
		return (cameraController != null) ? cameraController.getColorEffect() : "NONE";
	}

	public String getFlashMode() {
		return (cameraController != null) ? cameraController.getFlashMode() : "NONE";
	}

	public float getFocalLength() {
		return (cameraController != null) ? cameraController.getFocalLength() : 0;
	}

	public String getFocusMode() {
		return (cameraController != null) ? cameraController.getFocusMode() : "NONE";
	}

	public float getHorizontalViewAngle() {
		return (cameraController != null) ? cameraController.getHorizontalViewAngle() : 0;
	}

	public int getJpegQuality() {
		return (cameraController != null) ? cameraController.getJpegQuality() : 0;
	}

	public int getMaxZoom() {
		return (cameraController != null) ? cameraController.getMaxZoom() : 0;
	}

	public int getPictureFormat() {
		return (cameraController != null) ? cameraController.getPictureFormat() : 0;
	}

	public int getPreviewFrameRate() {
		return (cameraController != null) ? cameraController.getPreviewFrameRate() : 0;
	}

	public String getSceneMode() {
		return (cameraController != null) ? cameraController.getSceneMode() : "NONE";
	}

	public final void setCameraState(int value) {
		state = value;
	}

	/**
	 * Reads an asset through a ResettableStream and closes the raw stream in finally. It returns
	 * null when the asset is missing or cannot be decoded, after printing the stack trace.
	 */
	public Bitmap getImageResource(String fileName) {
		Bitmap bitmap = null;
		try {
			InputStream is = getWindowContext().getAssets().open(fileName);
			if (is != null) {
				try {
					bitmap = BitmapFactory.decodeStream(new ResettableStream(is));
				} finally {
					is.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Built once and shared afterwards. Where a second name is given, the script name maps to a
	 * Java method, so script "save" calls savePicture and "flashMode" calls getFlashMode.
	 */
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo("CAMERA", "1.1.6", "1.0.0", "", MOMLUICamera.class.getSuperclass());

			objApiInfo.registerProperty("type", "CameraType", "1.0.0", "1.0.0", "");
			objApiInfo.registerProperty("maxMegaPixels", null, "1.1.5", "1.1.5", "");
			objApiInfo.registerProperty("scaleType", null, "1.1.6", "1.1.5", "");
			objApiInfo.registerMethod("open", null, 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("close", null, 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("isOpen", null, 0, "1.1.6", "1.1.6", "");
			objApiInfo.registerMethod("takePicture", null, 0, "1.0.0", "1.0.0", "");
			objApiInfo.registerMethod("antibanding", "getAntibanding", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("colorEffect", "getColorEffect", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("flashMode", "getFlashMode", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("focalLength", "getFocalLength", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("focusMode", "getFocusMode", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("horizontalViewAngle", "getHorizontalViewAngle", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("jpegQuality", "getJpegQuality", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("maxZoom", "getMaxZoom", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("pictureFormat", "getPictureFormat", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("previewFrameRate", "getPreviewFrameRate", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("sceneMode", "getSceneMode", 0, "1.0.0.dev", "1.0.0", "");
			objApiInfo.registerMethod("save", "savePicture", 0, "1.0.0", "1.0.0", "");
		}

		return objApiInfo;
	}

}
