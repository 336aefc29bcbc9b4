/*
 * Drives the CAMERA control and the AR view on Robolectric shadows in place of hardware. The
 * camera tests load a page, open the camera through its script, hand the surface callbacks a
 * created surface, then play the hardware's part by delivering a JPEG through the callbacks the
 * control left on the camera, and check what the script and storage see. The AR test feeds a
 * location and an orientation reading, redraws the compass onto a recording canvas and checks
 * where its yellow dots land on screen.
 */
package org.fenmevex.moml;

import android.Manifest;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.fenmevex.moml.component.MOMLHelper;
import org.fenmevex.moml.core.framework.CameraView;
import org.fenmevex.moml.core.framework.CompassView;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;
import org.fenmevex.moml.framework.pub.core.MOMLView;
import org.fenmevex.moml.framework.pub.ui.MOMLUIAR;
import org.fenmevex.moml.framework.pub.ui.MOMLUICamera;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import static org.fenmevex.moml.MomlLoaderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The CAMERA control on the shadow camera, and the AR view on the shadow sensors. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	@Before
	public void grantPermissions() {
		// Runs before each test: the shadow then reports a single camera, back-facing, with id 0
		// and orientation 0.
		grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowCamera.clearCameraInfo();
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 0;
		ShadowCamera.addCameraInfo(0, back);
	}

	private static String run(MOMLView view, String function) {
		// Script functions live under function.root; the string returned is what the named
		// function gives back.
		return MOMLHelper.runFunction(view.getRoot(), "function.root." + function);
	}

	private static MOMLUICamera openCamera(MOMLView view) throws Exception {
		view.loadUrl(url("camera/camera.xml"));
		MOMLUICamera cam = (MOMLUICamera) waitFor(view, "root.cam");
		run(view, "open");
		assertTrue(cam.isOpen());
		// the platform makes the camera surface
		CameraView surface = MOMLUICamera.getCameraController(cam);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
		// A copy of the callback list is walked, so a callback that adds or removes holder
		// callbacks while it runs does not disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		return cam;
	}

	/** What the camera's event handler does when the hardware has taken the picture. */
	private static void deliverPicture(Camera camera, byte[] jpeg) {
		// The control's takePicture call leaves its callbacks in these Camera fields; the shutter
		// fires first, then the JPEG bytes arrive, as the hardware would order them.
		Camera.ShutterCallback shutter = ReflectionHelpers.getField(camera, "mShutterCallback");
		Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
		shutter.onShutter();
		callback.onPictureTaken(jpeg, camera);
	}

	private static byte[] jpeg() throws Exception {
		// A 64 by 48 picture with one red pixel, encoded by ImageIO; the saved file is compared
		// byte for byte with it, so the control must store the bytes exactly as delivered.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void takesThePictureTheCameraGivesAndSavesIt() throws Exception {
		MOMLView view = newView();
		MOMLUICamera cam = openCamera(view);
		Camera camera = MOMLUICamera.getCameraController(cam).getCamera();
		assertTrue("preview on the surface", shadowOf(camera).isPreviewing());
		assertEquals(View.INVISIBLE, MOMLUICamera.getPlaceholderLayout(cam).getVisibility());

		run(view, "shoot");
		byte[] picture = jpeg();
		deliverPicture(camera, picture);
		// Taking a picture leaves the camera open.
		assertTrue("the preview goes on", cam.isOpen());

		run(view, "save");
		String saved = run(view, "saved");
		// The saved name is a storage: path under pics with a numeric file name.
		assertTrue(saved, saved.matches("storage:pics/\\d+\\.jpg"));
		String path = MOMLContextManager.getInstance().findMomlContext(view).getResFileManager()
				.convertStoragePathToAbolutePath(saved);
		assertArrayEquals(picture, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void nothingIsSavedWithoutAPictureAndCloseLetsTheCameraGo() throws Exception {
		MOMLView view = newView();
		MOMLUICamera cam = openCamera(view);
		Camera camera = MOMLUICamera.getCameraController(cam).getCamera();

		// With no picture taken, saving fails and the script's saved reads none.
		assertFalse(cam.savePicture());
		assertEquals("none", run(view, "saved"));

		run(view, "close");
		settle();
		// Closing releases the camera, drops the controller and shows the placeholder again.
		assertFalse(cam.isOpen());
		assertTrue(shadowOf(camera).isReleased());
		assertNull(MOMLUICamera.getCameraController(cam));
		assertEquals(View.VISIBLE, MOMLUICamera.getPlaceholderLayout(cam).getVisibility());
		// a closed camera takes no picture, and opens again
		run(view, "shoot");
		// Shooting while closed leaves the placeholder shown instead of failing.
		assertEquals(View.VISIBLE, MOMLUICamera.getPlaceholderLayout(cam).getVisibility());
		run(view, "open");
		assertTrue(cam.isOpen());
	}

	/** The dots a compass draws, as centres. */
	static final class Recorder extends Canvas {
		final ArrayList<float[]> dots = new ArrayList<float[]>();

		@Override
		public void drawCircle(float cx, float cy, float radius, Paint paint) {
			// Only yellow circles are kept, so anything else the compass draws is ignored; each
			// dot is stored as its centre x and y.
			if (paint.getColor() == Color.YELLOW)
				dots.add(new float[] { cx, cy });
		}
	}

	/** Screen angle of a dot, clockwise from up, in degrees. */
	private static double angle(CompassView compass, float[] dot) {
		// atan2 of the offset right and the offset up from the view centre: a dot straight above
		// gives 0, one right of centre 90, one below 180; adding 360 before the remainder folds
		// negative results into 0 to 360.
		double a = Math.toDegrees(Math.atan2(dot[0] - compass.getWidth() / 2f, compass.getHeight() / 2f - dot[1]));
		return (a + 360) % 360;
	}

	private static <T> T find(View view, Class<T> cls) {
		// Depth first, the view itself before its children, returning the first match or null.
		if (cls.isInstance(view))
			return cls.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void arPlacesItsPointsByBearingTurnedWithTheHeading() throws Exception {
		MOMLView view = newView();
		Context context = view.getContext();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// The orientation sensor is registered before the page loads, so the AR view finds one to
		// listen to.
		@SuppressWarnings("deprecation")
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);

		// the page names its points' source by an absolute url
		File dir = Files.createTempDirectory("ar").toFile();
		File points = new File(CameraTest.class.getResource("/moml/camera/points.xml").toURI());
		// The page's @POINTS@ marker is replaced by the file URI of the points list, and the page
		// is then loaded from a temporary file.
		String page = new String(Files.readAllBytes(new File(CameraTest.class.getResource("/moml/camera/ar.xml").toURI()).toPath()),
				StandardCharsets.UTF_8).replace("@POINTS@", points.toURI().toString());
		File pageFile = new File(dir, "ar.xml");
		Files.write(pageFile.toPath(), page.getBytes(StandardCharsets.UTF_8));

		view.loadUrl("storage:" + pageFile.getPath());
		// an AR element takes no id, so its compass is looked up in the view tree
		CompassView compass = null;
		// Polls up to 100 times, 20 ms apart, running the main looper each time, until the page
		// has built the compass.
		for (int i = 0; i < 100 && (compass = find(view, CompassView.class)) == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(compass);
		assertTrue(compass.getParent() instanceof MOMLUIAR);
		assertTrue(compass.getWidth() > 0 && compass.getHeight() > 0);

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.0);
		here.setLongitude(127.0);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// The first value of an orientation event is the heading, here 30 degrees.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[] { 30, 0, 0 }).build());

		Recorder canvas = new Recorder();
		// Redraws onto a fresh canvas until two dots appear or 100 tries pass, since the fix and
		// heading reach the view through the looper.
		for (int i = 0; i < 100 && canvas.dots.size() < 2; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			canvas = new Recorder();
			compass.draw(canvas);
		}
		// east and north of here, the point without a position left out; facing 30 degrees
		assertEquals(2, canvas.dots.size());
		// A point due east has bearing 90; turned by the heading of 30 it lands at 60. Due north,
		// bearing 0 less 30 gives -30, drawn at 330.
		assertEquals(60, angle(compass, canvas.dots.get(0)), 1);
		assertEquals(330, angle(compass, canvas.dots.get(1)), 1);
	}
}
