/*
 * A camera picture callback that stores the JPEG bytes, their rotation and a mirror flag on the
 * MOMLUICamera. It then either restarts the preview or shows a reduced, turned copy as a review
 * image; when autoReview is positive, a delayed post restarts the preview later.
 */
package org.fenmevex.moml.core.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;

import org.fenmevex.moml.framework.pub.ui.MOMLUICamera;

/**
 * Receives the JPEG of a picture a CAMERA control took and keeps it for save(), with the angle
 * that turns it upright for the way the device was held.
 *
 * Then, by the control's autoReview: below 0 the preview goes on at once; 0 shows the picture
 * until the camera is opened again; a number of milliseconds shows it that long before the
 * preview goes on. The picture shown is turned and, for the "clip" scale type, cut the way
 * save() writes it.
 */
public class CameraJpegCallback implements Camera.PictureCallback {
	private MOMLUICamera camera;

	public CameraJpegCallback(MOMLUICamera camera) {
		this.camera = camera;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera hwCamera) {
		final CameraView controller = MOMLUICamera.getCameraController(camera);
		// The control was closed, or has no camera, by the time the picture arrived, so nothing is
		// stored.
		if (controller == null || controller.getCamera() == null) {
			return;
		}
		camera.setCameraState(0);
		// takePicture stops the preview, so the preview is restarted even when no picture came.
		if (data == null || data.length == 0) {
			controller.getCamera().startPreview();
			return;
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(controller.getCameraId(), info);
		boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		// The device orientation is rounded to the nearest quarter turn.
		int orientation = ((MOMLUICamera.getOrientation(camera) + 45) / 90 * 90) % 360;
		// A front camera's picture is handled as mirrored: its angle is the one seen in the
		// mirrored preview, and save() turns it back the other way.
		int rotation = front ? (orientation - info.orientation + 360) % 360 : (info.orientation + orientation) % 360;

		MOMLUICamera.setPictureData(camera, data);
		MOMLUICamera.setPictureRotation(camera, rotation);
		MOMLUICamera.setMirrored(camera, front);

		int review = MOMLUICamera.getAutoReview(camera);
		if (review < 0) {
			controller.getCamera().startPreview();
			return;
		}
		// The review copy is not mirrored, so a front picture is turned by the opposite angle; for
		// example, 90 becomes 270.
		Bitmap picture = reviewBitmap(data, front ? (360 - rotation) % 360 : rotation);
		if (picture != null) {
			MOMLUICamera.setImageBitmap(camera, picture);
		}
		// With 0 no timer is set, so the picture stays on screen.
		if (review > 0) {
			camera.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Only when the same camera is still open and showing the picture.
					if (camera.isOpen() && MOMLUICamera.getCameraController(camera) == controller && controller.getCamera() != null) {
						MOMLUICamera.releaseImage(camera);
						controller.getCamera().startPreview();
					}
				}
			}, review);
		}
	}

	/** The picture decoded at about the control's size and turned by angle degrees. */
	private Bitmap reviewBitmap(byte[] data, int angle) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		int sample = 1;
		int width = Math.max(camera.getWidth(), 1);
		int height = Math.max(camera.getHeight(), 1);
		// Doubles the sample size while both sides would stay at least the control's size; for
		// example, a 4000×3000 picture for a 1000×700 control gives sample 4 and a 1000×750
		// bitmap.
		while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap decoded;
		try {
			decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
		if (decoded == null) {
			return null;
		}
		Bitmap turned = decoded;
		if (angle != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			turned = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
			// createBitmap may return its source bitmap, and that one must not be recycled.
			if (turned != decoded) {
				decoded.recycle();
			}
		}
		if ("clip".equals(camera.getAttrValue("scaleType")) && camera.getWidth() > 0 && camera.getHeight() > 0) {
			Bitmap cut = camera.cropToAspect(turned);
			if (cut != turned) {
				turned.recycle();
			}
			turned = cut;
		}
		return turned;
	}
}
