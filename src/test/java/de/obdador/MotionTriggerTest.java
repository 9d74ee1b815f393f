/*
 * Drives the motion trigger overlay on the Remote and Timer screens through Robolectric.
 * Hand-built preview frames go to the shadow camera, and each AudioTrack write is counted as
 * shutter output. surfaceUp brings the preview surface up and takes the camera from
 * MotionTrigger's static field. frame hands one frame over, then waits on the trigger's own static
 * fields until that frame has been compared. image builds frames whose luminance differs in a
 * chosen share of pixels, which lets the tests probe the threshold and area limits, the delayed
 * shot, zoom, cancel and the screen turn.
 */
package de.obdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/** The motion trigger from the screens' menus; Robolectric's camera hands it preview frames. */
@RunWith(RobolectricTestRunner.class)
public class MotionTriggerTest {

	/**
	 * Bytes per frame, one for each pixel of the 320 by 240 surface that surfaceUp announces, so
	 * every frame image builds has this length.
	 */
	private static final int PIXELS = 320 * 240;
	private int shots;
	/**
	 * Counts every buffer written to any AudioTrack during a test; the tests read zero as no shot
	 * fired and one as a single shot.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> shots++;
	private Camera camera;

	@Before
	public void setUp() {
		// Set before any screen opens, so every test starts from the same value rather than one
		// left by an earlier test.
		SignalTrackFactory.CONTROL_TYPE = -1;
		// Added before each test and removed after it, so writes from one test never reach the
		// counter of the next.
		ShadowAudioTrack.addAudioDataListener(pcm);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(pcm);
	}

	/**
	 * The null receiver works only because the fields read here are static; a renamed field makes
	 * this throw NoSuchFieldException.
	 */
	private static Object motionField(String name) throws Exception {
		Field field = MotionTrigger.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Brings the overlay's preview surface up, as the window would, and skips the settling frames. */
	private void surfaceUp(Activity screen) throws Exception {
		// The fake holder does not call its callbacks by itself, so surfaceCreated is sent to each
		// registered one and then a 320 by 240 change is emitted.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) screen.findViewById(R.id.motion_trigger_preview)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGB_565, 320, 240);
		// Later calls to frame send their data to this camera.
		camera = (Camera) motionField("camera");
		for (int i = 0; i < 10; i++)
			shadowOf(camera).invokePreviewCallback(new byte[PIXELS]);
	}

	/** Hands one frame to the preview callback and waits for its comparison to finish. */
	private void frame(byte[] data) throws Exception {
		shadowOf(camera).invokePreviewCallback(data);
		// Polls every 5 ms, for at most 1000 rounds or about 5 s, until previousData is this very
		// array (compared by reference) and processing is clear. Only identity counts, so each
		// call needs a fresh array, which image always returns. Passing the same array twice would
		// end the wait at once.
		for (int i = 0; i < 1000 && (motionField("previousData") != data || ((AtomicBoolean) motionField("processing")).get()); i++)
			Thread.sleep(5);
		// Runs what the comparison posted to the main thread, such as the change of the triggered
		// view.
		Screens.idle();
	}

	/** A frame of the given luminance whose first share of pixels is raised by step. */
	private static byte[] image(int base, double share, int step) {
		// Example: image(20, 0.15, 30) fills all 76800 bytes with 20, then the first 11520 (0.15
		// times 76800) with 50. Values above 127, such as 200, become negative Java bytes but keep
		// their unsigned bit pattern.
		byte[] data = new byte[PIXELS];
		Arrays.fill(data, (byte) base);
		Arrays.fill(data, 0, (int) (PIXELS * share), (byte) (base + step));
		return data;
	}

	private static int triggered(Activity screen) {
		return screen.findViewById(R.id.motion_trigger_triggered).getVisibility();
	}

	/** Remote: overlay over the panel, motion shown while preparing, after Start a delayed shot, then the panel back. */
	@Test
	public void remoteShowsMotionThenFiresOnceAfterStart() throws Exception {
		// Without this feature flag the menu only shows the no-camera message, as the last test
		// checks.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Remote remote = Screens.open(Screens.start().get(), R.id.btn_remote, Remote.class);
		shadowOf(remote).clickMenuItem(R.id.remote_option_motion);
		assertEquals(View.INVISIBLE, remote.findViewById(R.id.main_panel).getVisibility());
		assertEquals(View.VISIBLE, remote.findViewById(R.id.motion_trigger_prepare_view).getVisibility());
		surfaceUp(remote);

		// Black then bright changes every pixel by 200, so triggered shows. The third frame equals
		// the second, so it hides again. No shot fires while preparing.
		frame(image(0, 0, 0));
		frame(image(200, 0, 0));
		assertEquals("frames that differ show triggered", View.VISIBLE, triggered(remote));
		frame(image(200, 0, 0));
		assertEquals(View.INVISIBLE, triggered(remote));
		assertEquals("preparing fires nothing", 0, shots);

		((EditText) remote.findViewById(R.id.et_motionTriggerDelay)).setText("250");
		remote.findViewById(R.id.btn_motionTriggerStart).performClick();
		assertEquals(View.GONE, remote.findViewById(R.id.motion_trigger_prepare_view).getVisibility());
		assertEquals(View.VISIBLE, remote.findViewById(R.id.motion_trigger_wait_view).getVisibility());
		// This frame differs from the bright one before it, so it counts as motion and starts the
		// 250 ms delay. After 200 ms nothing has fired; after 300 ms in all, the shot has.
		frame(image(0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("the delay holds the shot back", 0, shots);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue("motion fires the shot", shots > 0);

		// In once mode the shot tears the overlay down: the preview view is gone, the panel shows
		// again and the camera is released.
		assertNull("once removes the overlay", remote.findViewById(R.id.motion_trigger_preview));
		assertEquals(View.VISIBLE, remote.findViewById(R.id.main_panel).getVisibility());
		assertTrue(shadowOf(camera).isReleased());
	}

	/** Remote held upright: the trigger turns it to landscape and stays up; once with a delay fires one shot for a movement seen in several frames. */
	@Test
	public void staysUpThroughTheTurnAndFiresOncePerMovement() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Activity main = Screens.start().get();
		main.findViewById(R.id.btn_remote).performClick();
		// Built through a controller instead of Screens.open, so the test can send it a
		// configuration change.
		ActivityController<Remote> controller = Robolectric.buildActivity(Remote.class, shadowOf(main).getNextStartedActivity()).setup();
		Remote remote = controller.get();
		shadowOf(remote).clickMenuItem(R.id.remote_option_motion);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, remote.getRequestedOrientation());
		// Switches the resources to landscape and delivers the change; assertSame then shows the
		// activity kept its instance instead of being recreated.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame("the screen handles the turn itself", remote, controller.get());
		assertEquals(View.VISIBLE, remote.findViewById(R.id.motion_trigger_prepare_view).getVisibility());
		surfaceUp(remote);
		assertFalse("the camera stays open", shadowOf(camera).isReleased());

		// The frame before Start is the reference. Each of the three frames after it differs from
		// its predecessor, so motion is seen three times within the 300 ms delay, yet exactly one
		// shot must come out.
		frame(image(0, 0, 0));
		((EditText) remote.findViewById(R.id.et_motionTriggerDelay)).setText("300");
		remote.findViewById(R.id.btn_motionTriggerStart).performClick();
		frame(image(200, 0, 0));
		frame(image(0, 0, 0));
		frame(image(200, 0, 0));
		Screens.idle(300);
		assertEquals("one movement, one shot", 1, shots);
	}

	/** Remote: the saved zoom is on the slider and the camera; Cancel during the delay drops the shot and Repeated does not come back. */
	@Test
	public void savedZoomAndCancelDuringTheDelay() throws Exception {
		// Stored before the screen opens, so the trigger finds 50 when it sets up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(MotionTrigger.PREF_KEY_MOTION_TRIGGER_ZOOM, 50).commit();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Remote remote = Screens.open(Screens.start().get(), R.id.btn_remote, Remote.class);
		shadowOf(remote).clickMenuItem(R.id.remote_option_motion);
		// Zoom support and a maximum of 30 are set on the camera before its surface comes up. The
		// saved 50 percent of 30 then gives the asserted zoom of 15.
		Camera.Parameters params = ((Camera) motionField("camera")).getParameters();
		params.set("zoom-supported", "true");
		params.set("max-zoom", 30);
		surfaceUp(remote);
		assertEquals("the slider shows the saved zoom", 50, ((SeekBar) remote.findViewById(R.id.sb_motionTriggerZoom)).getProgress());
		assertEquals("the camera is zoomed to it", 15, camera.getParameters().getZoom());

		frame(image(0, 0, 0));
		((EditText) remote.findViewById(R.id.et_motionTriggerDelay)).setText("300");
		((RadioButton) remote.findViewById(R.id.rbtn_motionTriggerRepeated)).setChecked(true);
		remote.findViewById(R.id.btn_motionTriggerStart).performClick();
		// Motion starts the 300 ms delay and Cancel comes before it runs out; a full second of
		// idling shows the held shot never fires.
		frame(image(200, 0, 0));
		remote.findViewById(R.id.btn_motionTriggerCancel_2).performClick();
		Screens.idle(1000);
		assertEquals("cancel drops the waiting shot", 0, shots);
		assertNull("the trigger stays off", remote.findViewById(R.id.motion_trigger_preview));
	}

	/** No camera gives a message; on Timer the threshold and area rules decide; cancel gives the panel back. */
	@Test
	public void noCameraThresholdAreaAndCancel() throws Exception {
		Activity main = Screens.start().get();
		Timer timer = Screens.open(main, R.id.btn_timer, Timer.class);
		shadowOf(timer).clickMenuItem(R.id.timer_option_motion);
		assertEquals("This device has no camera.", ShadowToast.getTextOfLatestToast());
		assertNull(timer.findViewById(R.id.motion_trigger_preview));

		shadowOf(timer.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(timer).clickMenuItem(R.id.timer_option_motion);
		// On Timer the delay row is hidden, so there is no delay to set here.
		assertEquals(View.GONE, timer.findViewById(R.id.motion_trigger_delay_row).getVisibility());
		surfaceUp(timer);
		// Each frame is compared with the one before. First, 15% of pixels rise by 30 and it
		// triggers. Next, every pixel moves by 20 and it does not. Then pixels from 15% to 30% go
		// from 20 to 50, a change of 30 on 15%, and it triggers. Last, only 30% to 35% change, 5%
		// of pixels, and it does not. So the threshold lies above 20 and at most 30, and the area
		// above 5% and at most 15%.
		frame(image(0, 0, 0));
		frame(image(0, 0.15, 30));
		assertEquals("15% of pixels past the threshold", View.VISIBLE, triggered(timer));
		frame(image(20, 0.15, 30));
		assertEquals("a change of 20 stays under the threshold", View.INVISIBLE, triggered(timer));
		frame(image(20, 0.30, 30));
		assertEquals(View.VISIBLE, triggered(timer));
		frame(image(20, 0.35, 30));
		assertEquals("5% of pixels stay under the area", View.INVISIBLE, triggered(timer));

		// Cancel on the preparing view removes the overlay, shows the panel and releases the
		// camera without any shot.
		timer.findViewById(R.id.btn_motionTriggerCancel_1).performClick();
		assertNull(timer.findViewById(R.id.motion_trigger_preview));
		assertEquals(View.VISIBLE, timer.findViewById(R.id.main_panel).getVisibility());
		assertTrue(shadowOf(camera).isReleased());
	}
}
