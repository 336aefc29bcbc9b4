/*
 * An Android SurfaceView that owns one hardware camera for a CAMERA control. openCamera opens the
 * camera and sets the picture size, preview size and display orientation in a single setParameters
 * call. The surface callbacks and openCamera can each start the preview, so it starts from
 * whichever side is ready last. The cached Parameters object serves the read-only getters and is
 * applied again when maxMegaPixels changes. For "clip", onMeasure enlarges the view so the centred
 * preview covers the control.
 */
package org.fenmevex.moml.core.framework;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

import org.fenmevex.moml.framework.pub.core.MOMLContext;

/**
 * The camera of a CAMERA control: holds one hardware camera open and shows its preview on this
 * surface.
 *
 * The preview starts once both the camera is open and the surface exists, whichever comes last.
 * The picture size follows the control's maxMegaPixels (-1: the largest size). The scale type
 * "fill" stretches the preview over the control; "clip" keeps its aspect ratio and covers the
 * control, centred, so the parts that stick out are cut off.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private MOMLContext momlContext;
	private Camera camera;
	/**
	 * -1 until a camera opens; release leaves the last id in place.
	 */
	private int cameraId = -1;
	/** The camera's parameters, read when it opened and given back to it with every change. */
	private Camera.Parameters parameters;
	private String scaleType = "fill";
	private float maxMegaPixels = -1;
	/**
	 * True between surfaceCreated and surfaceDestroyed; openCamera starts the preview only while
	 * it is true.
	 */
	private boolean surfaceReady;
	/** Preview width and height as shown, that is turned with the display orientation. */
	private int previewWidth;
	private int previewHeight;

	@SuppressWarnings("deprecation")
	public CameraView(Context context, MOMLContext momlContext) {
		super(context);
		this.momlContext = momlContext;
		getHolder().addCallback(this);
		// Push buffers are the surface type the camera preview needs on older Android versions.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	/**
	 * Opens the camera with the hardware id, releasing one opened before. A camera that is in use
	 * or missing sets the error "camera.open" and leaves none open.
	 */
	public void openCamera(int id) {
		release();
		try {
			camera = Camera.open(id);
		} catch (RuntimeException e) {
			camera = null;
			momlContext.setError("camera.open", "Can't open camera.", e.toString());
			return;
		}
		// Set before getDisplayOrientation, which reads the camera info by this id.
		cameraId = id;
		parameters = camera.getParameters();
		int rotation = getDisplayOrientation();
		camera.setDisplayOrientation(rotation);

		// The picture size is chosen first because the preview size is picked to match its aspect
		// ratio.
		applyPictureParameters(parameters);
		Camera.Size preview = choosePreviewSize(parameters);
		if (preview != null) {
			parameters.setPreviewSize(preview.width, preview.height);
		}
		// Changes to a Parameters object take effect only when it is handed back, and this one
		// call hands them all over.
		camera.setParameters(parameters);

		Camera.Size size = parameters.getPreviewSize();
		if (size != null) {
			// For example, a 1440×1080 preview shown at 90 degrees becomes 1080 wide and 1440
			// high.
			boolean turned = rotation == 90 || rotation == 270;
			previewWidth = turned ? size.height : size.width;
			previewHeight = turned ? size.width : size.height;
		}
		applyScaleType();
		// Otherwise surfaceCreated starts the preview once the surface exists.
		if (surfaceReady) {
			startPreview();
		}
	}

	public int getCameraId() {
		return cameraId;
	}

	public Camera getCamera() {
		return camera;
	}

	/** Stops the preview and lets the camera go; nothing happens when none is open. */
	public void release() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
			// Clearing the parameters makes the getters return NONE or 0 once the camera is gone.
			parameters = null;
		}
	}

	public Camera.Parameters getPictureParameters() {
		return parameters;
	}

	/**
	 * Sets JPEG pictures of the size maxMegaPixels allows: the largest supported size of at most
	 * that many megapixels, the smallest one when none is that small, and the largest for -1.
	 */
	public void applyPictureParameters(Camera.Parameters params) {
		if (params == null) {
			return;
		}
		params.setPictureFormat(ImageFormat.JPEG);
		List<Camera.Size> sizes = params.getSupportedPictureSizes();
		if (sizes == null || sizes.isEmpty()) {
			return;
		}
		Camera.Size best = null;
		Camera.Size smallest = null;
		for (Camera.Size s : sizes) {
			long area = (long) s.width * s.height;
			if (smallest == null || area < (long) smallest.width * smallest.height) {
				smallest = s;
			}
			// For example, with a limit of 2, 1920×1080 (2,073,600 pixels) is skipped and
			// 1600×1200 (1,920,000) is kept; any negative limit lets every size through.
			if (maxMegaPixels >= 0 && area > maxMegaPixels * 1000000f) {
				continue;
			}
			if (best == null || area > (long) best.width * best.height) {
				best = s;
			}
		}
		// Reached only when every size is above the limit.
		if (best == null) {
			best = smallest;
		}
		params.setPictureSize(best.width, best.height);
	}

	public void setMaxMegaPixels(float maxMegaPixels) {
		this.maxMegaPixels = maxMegaPixels;
		// Without an open camera, the value waits for the next openCamera.
		if (camera != null) {
			applyPictureParameters(parameters);
			camera.setParameters(parameters);
		}
	}

	/** "clip" or "fill"; anything else counts as "fill". */
	public void setScaleType(String scaleType) {
		// The view is not laid out again here; applyScaleType does that.
		this.scaleType = scaleType != null ? scaleType : "fill";
	}

	/** Lays the surface out again for the current scale type. */
	public void applyScaleType() {
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// For "fill", and while no preview size is known, the view takes the offered sizes as they
		// are.
		if (scaleType.equals("clip") && previewWidth > 0 && previewHeight > 0 && width > 0 && height > 0) {
			// The larger of the two scales covers the control in both directions.
			float scale = Math.max((float) width / previewWidth, (float) height / previewHeight);
			// For example, a 1080×1920 control with a 1080×1440 preview gives scale max(1.0,
			// 1.333) = 1.333, so the view is 1440×1920 and 180 pixels stick out on each side.
			width = Math.round(previewWidth * scale);
			height = Math.round(previewHeight * scale);
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * The angle the preview must turn to stand upright on the display, from the camera's mounting
	 * and the display rotation; a front camera's preview is mirrored, so it turns the other way.
	 */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// The display rotation constants become degrees, and ROTATION_0 leaves 0.
		int degrees = 0;
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90: degrees = 90; break;
		case Surface.ROTATION_180: degrees = 180; break;
		case Surface.ROTATION_270: degrees = 270; break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// For example, a front camera mounted at 270 with the display at 0 gives (360 − 270) %
			// 360 = 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// For example, a back camera mounted at 90 with the display at 90 gives 0.
		return (info.orientation - degrees + 360) % 360;
	}

	/** The largest supported preview size with the aspect ratio of the picture size. */
	private static Camera.Size choosePreviewSize(Camera.Parameters params) {
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		Camera.Size picture = params.getPictureSize();
		if (sizes == null || picture == null || picture.height == 0) {
			return null;
		}
		float aspect = (float) picture.width / picture.height;
		Camera.Size best = null;
		for (Camera.Size s : sizes) {
			// Ratios within 0.05 of each other count as equal: for a 4000×3000 picture (1.333),
			// 1440×1080 fits and 1920×1080 (1.778) does not.
			if (s.height == 0 || Math.abs((float) s.width / s.height - aspect) > 0.05f) {
				continue;
			}
			if (best == null || s.width * s.height > best.width * best.height) {
				best = s;
			}
		}
		// Null when no preview size fits; openCamera then keeps the camera's own preview size.
		return best;
	}

	private void startPreview() {
		try {
			// The surface must be attached before the preview can start.
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException e) {
			// Uses the same error key as a failed open.
			momlContext.setError("camera.open", "Can't show camera preview.", e.toString());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			// A new surface size needs the preview stopped and started again.
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// The preview cannot outlive its surface, but the camera stays open for the next
		// surfaceCreated.
		if (camera != null) {
			camera.stopPreview();
		}
	}

	private String text(String value) {
		// Parameters return null for settings the camera lacks, and such values read as NONE.
		return value != null ? value : "NONE";
	}

	public String getAntibanding() {
		return parameters != null ? text(parameters.getAntibanding()) : "NONE";
	}

	public String getColorEffect() {
		return parameters != null ? text(parameters.getColorEffect()) : "NONE";
	}

	public String getFlashMode() {
		return parameters != null ? text(parameters.getFlashMode()) : "NONE";
	}

	public String getFocusMode() {
		return parameters != null ? text(parameters.getFocusMode()) : "NONE";
	}

	public String getSceneMode() {
		return parameters != null ? text(parameters.getSceneMode()) : "NONE";
	}

	public float getFocalLength() {
		// The numeric getters give 0 while no camera is open.
		return parameters != null ? parameters.getFocalLength() : 0;
	}

	public float getHorizontalViewAngle() {
		return parameters != null ? parameters.getHorizontalViewAngle() : 0;
	}

	public int getJpegQuality() {
		return parameters != null ? parameters.getJpegQuality() : 0;
	}

	public int getMaxZoom() {
		return parameters != null ? parameters.getMaxZoom() : 0;
	}

	public int getPictureFormat() {
		return parameters != null ? parameters.getPictureFormat() : 0;
	}

	@SuppressWarnings("deprecation")
	public int getPreviewFrameRate() {
		return parameters != null ? parameters.getPreviewFrameRate() : 0;
	}
}
