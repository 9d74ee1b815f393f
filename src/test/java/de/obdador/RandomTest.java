/*
 * Runs the Random screen from the start screen, with fields set as a user would, and times each
 * shutter signal by the uptime at which an AudioTrack write arrives. nextSignal idles the main
 * looper until the next write and returns its time. The tests compare that time with the interval
 * the screen displays, which interval reads back in seconds. They cover plain runs, refused
 * bounds, stop, bulb exposures, HDR sequences run as a sub-screen through runHdr, and that a
 * paused or stopped run leaves nothing for the next.
 */
package de.obdador;

import static de.obdador.Screens.idle;
import static de.obdador.Screens.pick;
import static de.obdador.Screens.text;
import static de.obdador.Screens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/** Random: shots at intervals drawn between a minimum and a maximum, from the start screen. */
@RunWith(RobolectricTestRunner.class)
public class RandomTest {

	/** Uptime (ms) of each signal the app writes to an AudioTrack (IR dongle, the default). */
	private final List<Long> signals = new ArrayList<Long>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			// Robolectric's clock moves only as the looper is idled, so gaps between entries are
			// in simulated milliseconds.
			signals.add(SystemClock.uptimeMillis());
		}
	};

	@Before
	public void setUp() {
		// Set before any screen opens, so each test begins from the same value.
		SignalTrackFactory.CONTROL_TYPE = -1;
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void firesShotsAtRandomIntervals() {
		Random random = open().get();
		setUpRun(random, 3);

		// The first shot goes out on the touch itself, before any interval.
		touch(random, R.id.btn_start_random);
		assertEquals(1, signals.size());
		assertFalse(random.findViewById(R.id.btn_start_random).isEnabled());
		assertTrue(random.findViewById(R.id.btn_stop_random).isEnabled());
		assertFalse(random.findViewById(R.id.interval_min_seconds).isEnabled());
		// For shots 2 and 3 the displayed interval is read first. The next signal must then arrive
		// that many seconds after the previous one, within 100 ms; a display of 00:00:04 expects a
		// gap of 4000 plus or minus 100 ms.
		for (int shot = 2; shot <= 3; shot++) {
			int drawn = interval(random);
			assertTrue("drawn " + drawn, drawn >= 2 && drawn <= 5);
			assertEquals(drawn * 1000, nextSignal() - signals.get(shot - 2), 100);
		}
		// After the third shot no signal follows, the shot field is restored to 0003, the interval
		// reads 0 and the controls are unlocked.
		idle(3000);
		assertEquals(3, signals.size());
		assertEquals("0003", text(random, R.id.num_shots));
		assertEquals(0, interval(random));
		assertTrue(random.findViewById(R.id.btn_start_random).isEnabled());
		assertFalse(random.findViewById(R.id.btn_stop_random).isEnabled());
		assertTrue(random.findViewById(R.id.interval_min_seconds).isEnabled());
	}

	@Test
	public void refusesBadIntervalsAndStopsAtOnce() {
		Random random = open().get();
		// Only the maximum is set, so the minimum stays zero and start is refused with that
		// message.
		pick(random, R.id.interval_max_seconds, 5);
		touch(random, R.id.btn_start_random);
		assertEquals(random.getString(R.string.random_param_error_min_or_max_is_zero),
				ShadowToast.getTextOfLatestToast());

		// A minimum of 5 equal to the maximum of 5 is refused too; ten idle seconds confirm no
		// signal went out.
		pick(random, R.id.interval_min_seconds, 5);
		touch(random, R.id.btn_start_random);
		assertEquals(random.getString(R.string.random_param_error_max_not_greater_min),
				ShadowToast.getTextOfLatestToast());
		idle(10000);
		assertTrue(signals.isEmpty());
		assertTrue(random.findViewById(R.id.btn_start_random).isEnabled());

		pick(random, R.id.interval_min_seconds, 2);
		pick(random, R.id.num_shots, 3);
		// Stop right after start leaves only the immediate first shot, and the fields return to
		// their set values.
		touch(random, R.id.btn_start_random);
		touch(random, R.id.btn_stop_random);
		idle(10000);
		assertEquals(1, signals.size());
		assertEquals("0003", text(random, R.id.num_shots));
		assertEquals(0, interval(random));
		assertTrue(random.findViewById(R.id.btn_start_random).isEnabled());
	}

	@Test
	public void bulbShutterHoldsEachShot() {
		Random random = open().get();
		// A 2 s shutter makes each shot a bulb exposure of two signals, opening and closing, so
		// two shots give four signals.
		pick(random, R.id.shutter_seconds, 2);
		setUpRun(random, 2);

		touch(random, R.id.btn_start_random);
		int drawn = interval(random);
		idle(1500);
		// Halfway through the exposure the shutter field has counted down to 01; it reads 02 again
		// once the shutter closes.
		assertEquals("01", text(random, R.id.shutter_seconds));
		// IR bulb: the shutter opens with one signal and closes with the next, the exposure later
		assertEquals(2000, nextSignal() - signals.get(0), 100);
		assertEquals("02", text(random, R.id.shutter_seconds));
		// the next shot follows the drawn interval, counted from the closed shutter
		assertEquals(drawn * 1000, nextSignal() - signals.get(1), 100);
		assertEquals(2000, nextSignal() - signals.get(2), 100);
		idle(2000);
		assertEquals(4, signals.size());
		assertEquals("0002", text(random, R.id.num_shots));
		assertTrue(random.findViewById(R.id.btn_start_random).isEnabled());
	}

	@Test
	public void runsHdrSequencesAsSubScreen() {
		// HDR is switched on with a count of 3, 1 EV and 1/4 sec, all stored before Random opens.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("random_pref_hdr_on", "1").putString(HDR.PREF_KEY_HDR_COUNT, "3")
				.putString(HDR.PREF_KEY_HDR_EV, "1 EV").putString(HDR.PREF_KEY_HDR_TIME, "1/4 sec")
				.commit();
		ActivityController<Random> controller = open();
		Random random = controller.get();
		assertEquals(View.GONE, random.findViewById(R.id.random_shutter_row).getVisibility());
		assertEquals(View.VISIBLE, random.findViewById(R.id.random_hdr_row).getVisibility());
		assertEquals(random.getString(R.string.random_sequences), text(random, R.id.random_shots_label));
		setUpRun(random, 2);

		touch(random, R.id.btn_start_random);
		int drawn = interval(random);
		// The first sequence is requested at start. When it returns, the same drawn interval is
		// still shown, and the next request comes only once that interval has passed: none 100 ms
		// before, one at it.
		runHdr(controller);
		assertEquals(drawn, interval(random));
		idle(drawn * 1000 - 100);
		assertNull(shadowOf(random).peekNextStartedActivityForResult());
		idle(100);
		runHdr(controller);
		// After the second and last sequence no third one is requested.
		idle(1000);
		assertNull(shadowOf(random).peekNextStartedActivityForResult());
		assertEquals("0002", text(random, R.id.num_shots));
		assertTrue(random.findViewById(R.id.btn_start_random).isEnabled());
	}

	@Test
	public void pauseOrStopMidRunLeavesNothingForTheNextRun() {
		ActivityController<Random> controller = open();
		Random random = controller.get();
		setUpRun(random, 3);
		touch(random, R.id.btn_start_random);
		// Pausing mid-run ends it: on resume start is enabled and the shot count is restored.
		controller.pause().resume();
		assertTrue(random.findViewById(R.id.btn_start_random).isEnabled());
		assertEquals("0003", text(random, R.id.num_shots));

		// stopped in its interval, a bulb run then holds its shutter first
		touch(random, R.id.btn_start_random);
		touch(random, R.id.btn_stop_random);
		random.findViewById(R.id.toggle_shutter).performClick();
		pick(random, R.id.shutter_seconds, 2);
		touch(random, R.id.btn_start_random);
		idle(1500);
		// Reading 01 after 1.5 s means the 2 s exposure began at once, with no wait left over from
		// the stopped interval.
		assertEquals("01", text(random, R.id.shutter_seconds));
	}

	@Test
	public void stopBetweenHdrSequencesLetsSettingsReload() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("random_pref_hdr_on", "1").commit();
		ActivityController<Random> controller = open();
		Random random = controller.get();
		setUpRun(random, 2);
		touch(random, R.id.btn_start_random);
		runHdr(controller);
		// Stop between sequences, then HDR off in the preferences; pause and resume must reload
		// them, so the shutter row and the shots label return.
		touch(random, R.id.btn_stop_random);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("random_pref_hdr_on", "0").commit();
		controller.pause().resume();
		assertEquals(View.VISIBLE, random.findViewById(R.id.random_shutter_row).getVisibility());
		assertEquals(random.getString(R.string.random_shots), text(random, R.id.random_shots_label));
	}

	/** Runs the HDR sub-screen Random asked for until it finishes and hands its result back. */
	private void runHdr(ActivityController<Random> controller) {
		IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals(HDR.ACTION_START_HDR_SUB, request.intent.getAction());
		// Random is paused as it would be when covered, before the HDR screen is built from its
		// request.
		controller.pause();
		int before = signals.size();
		ActivityController<HDR> hdr = Robolectric.buildActivity(HDR.class, request.intent).setup();
		// Idles one second at a time, up to 3600 rounds or one simulated hour, until HDR finishes.
		// It must then report RESULT_OK and have written at least one new signal.
		for (int i = 0; i < 3600 && !hdr.get().isFinishing(); i++)
			idle(1000);
		assertTrue(hdr.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(hdr.get()).getResultCode());
		assertTrue(signals.size() > before);
		hdr.pause();
		// The result goes back with the request's intent, then Random resumes and continues its
		// run.
		shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
		controller.resume();
	}

	private static ActivityController<Random> open() {
		Activity main = Screens.start().get();
		main.findViewById(R.id.btn_random).performClick();
		ActivityController<Random> controller = Robolectric.buildActivity(Random.class,
				shadowOf(main).getNextStartedActivity()).setup();
		shadowOf(main).getNextStartedActivityForResult(); // the same start, also listed there
		Screens.idle();
		return controller;
	}

	/** Minimum 00:00:02, maximum 00:00:05 and the given shots, set as a user does. */
	private static void setUpRun(Random random, int shots) {
		pick(random, R.id.interval_min_seconds, 2);
		pick(random, R.id.interval_max_seconds, 5);
		pick(random, R.id.num_shots, shots);
	}

	/** The interval shown in the hours, minutes and seconds fields, in seconds. */
	private static int interval(Activity random) {
		// For example, fields 00, 01 and 05 give 0 + 60 + 5 = 65 seconds.
		return Integer.parseInt(text(random, R.id.interval_hours)) * 3600
				+ Integer.parseInt(text(random, R.id.interval_minutes)) * 60
				+ Integer.parseInt(text(random, R.id.interval_seconds));
	}

	/** Waits (at most 10 s) for the next signal and returns its time. */
	private long nextSignal() {
		int count = signals.size();
		// Up to 200 idles of 50 ms, 10 s in all. The first signal after the starting count is
		// returned, even if several arrived in the same step.
		for (int i = 0; i < 200 && signals.size() == count; i++)
			idle(50);
		assertTrue("no signal", signals.size() > count);
		return signals.get(count);
	}
}
