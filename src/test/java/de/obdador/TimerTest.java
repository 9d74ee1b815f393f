/*
 * Runs the timer screen as a user does: Screens.pick sets values, Screens.touch starts and stops
 * runs, and Screens.idle advances the clock. A shot is seen as a PCM write to an AudioTrack: the
 * listener records each write's uptime and size, and assertShotsAt compares those times, taken
 * from the start touch, with the expected offsets. Each test opens its Timer through open(), which
 * keeps the MainActivity so a second Timer can show what was saved. Preferences select cable
 * control, HDR mode or the end-of-exposure warning where a test needs them.
 */
package de.obdador;

import static org.junit.Assert.assertArrayEquals;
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
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import de.obdador.plus.R;

/** The timer screen run as a user runs it, opened from the start screen's Timer button. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	/**
	 * The nine number fields in screen order; the first eight show two digits and num_shots, at
	 * index 8, shows four, which the format checks below rely on.
	 */
	private static final int[] FIELDS = {R.id.delay_hours, R.id.delay_minutes, R.id.delay_seconds,
			R.id.shutter_minutes, R.id.shutter_seconds, R.id.interval_hours, R.id.interval_minutes,
			R.id.interval_seconds, R.id.num_shots};

	/** Uptime of each PCM write and its size in bytes. */
	private final List<long[]> writes = new ArrayList<>();
	/**
	 * The audio listener registry is static, so setUp adds this listener and tearDown removes it,
	 * keeping the writes to one test.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
			(track, data, format) -> writes.add(new long[] {SystemClock.uptimeMillis(), data.length});
	private MainActivity main;

	@Before
	public void setUp() {
		SignalTrackFactory.CONTROL_TYPE = -1;
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void eachFieldPicksSavesAndComesBack() {
		Timer timer = open();
		// pick returns the field's maximum; field i gets 11 + i, within every range, so
		// delay_hours shows "11" and num_shots gets 19 and shows "0019".
		int[] max = {99, 59, 59, 59, 59, 99, 59, 59, 9999};
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals(max[i], pick(timer, FIELDS[i], 11 + i));
			assertEquals(String.format(i < 8 ? "%02d" : "%04d", 11 + i), text(timer, FIELDS[i]));
		}
		Timer again = Screens.open(main, R.id.btn_timer, Timer.class);
		for (int i = 0; i < FIELDS.length; i++)
			assertEquals(String.format(i < 8 ? "%02d" : "%04d", 11 + i), text(again, FIELDS[i]));
	}

	@Test
	public void togglesTurnRowsOffAndOn() {
		Timer timer = open();
		for (int i = 0; i < FIELDS.length; i++)
			pick(timer, FIELDS[i], 5);
		int[] toggles = {R.id.toggle_delay, R.id.toggle_shutter, R.id.toggle_interval};
		// Turning the three toggles off zeroes the eight time fields and sets num_shots to 1, in
		// this Timer and in a fresh one, and disables all nine fields; turning them on enables
		// them again.
		for (int id : toggles)
			timer.findViewById(id).performClick();
		for (Activity screen : new Activity[] {timer, Screens.open(main, R.id.btn_timer, Timer.class)}) {
			for (int i = 0; i < 8; i++)
				assertEquals("00", text(screen, FIELDS[i]));
			assertEquals("0001", text(screen, R.id.num_shots));
		}
		for (int id : FIELDS)
			assertFalse(timer.findViewById(id).isEnabled());
		for (int id : toggles)
			timer.findViewById(id).performClick();
		for (int id : FIELDS)
			assertTrue(timer.findViewById(id).isEnabled());
	}

	@Test
	public void runFiresShotsOnScheduleAndRestores() {
		Timer timer = open();
		pick(timer, R.id.delay_seconds, 2);
		timer.findViewById(R.id.toggle_shutter).performClick();
		pick(timer, R.id.interval_seconds, 3);
		pick(timer, R.id.num_shots, 3);
		// Delay 2 s, no shutter time, interval 3 s and 3 shots put shots at 2000, 5000 and 8000
		// ms: at 1500 ms the delay shows 1 s left, at 3500 ms the interval shows 2 s left with two
		// shots to go, and after the last shot the fields show their set values again.
		long start = touch(timer, R.id.btn_start_timer);
		assertButtons(timer, false);
		idle(1500);
		assertEquals("01", text(timer, R.id.delay_seconds));
		idle(2000);
		assertEquals("02", text(timer, R.id.interval_seconds));
		assertEquals("0002", text(timer, R.id.num_shots));
		idle(6000);
		assertShotsAt(start, 2000, 5000, 8000);
		assertEquals("02", text(timer, R.id.delay_seconds));
		assertEquals("03", text(timer, R.id.interval_seconds));
		assertEquals("0003", text(timer, R.id.num_shots));
		assertButtons(timer, true);
	}

	@Test
	public void stopEndsRunAndZeroRunFiresOnce() {
		Timer timer = open();
		pick(timer, R.id.delay_seconds, 2);
		pick(timer, R.id.interval_seconds, 3);
		pick(timer, R.id.num_shots, 3);
		long start = touch(timer, R.id.btn_start_timer);
		// Stopped at 3500 ms, only the 2000 ms shot has fired; the fields show their set values at
		// once and no write follows in the next 10 s.
		idle(3500);
		touch(timer, R.id.btn_stop_timer);
		assertButtons(timer, true);
		assertEquals("02", text(timer, R.id.delay_seconds));
		assertEquals("0003", text(timer, R.id.num_shots));
		idle(10000);
		assertShotsAt(start, 2000);

		// With delay, interval and shot count all 0, one shot fires at the start touch and the run
		// ends.
		writes.clear();
		pick(timer, R.id.delay_seconds, 0);
		pick(timer, R.id.interval_seconds, 0);
		pick(timer, R.id.num_shots, 0);
		start = touch(timer, R.id.btn_start_timer);
		idle(5000);
		assertShotsAt(start, 0);
		assertButtons(timer, true);
	}

	@Test
	public void bulbHoldsShutterForItsTime() {
		// Control type "1" is cable control, so the exposure goes out as a bulb signal.
		prefs().putString("pref_control_type", "1").commit();
		Timer timer = open();
		pick(timer, R.id.shutter_seconds, 5);
		pick(timer, R.id.interval_seconds, 2);
		pick(timer, R.id.num_shots, 2);
		long start = touch(timer, R.id.btn_start_timer);
		WavSignalTrack bulb = (WavSignalTrack) SignalTrackFactory.getSignalTrack(timer, 1, false);
		assertEquals(SignalTrack.TYPE_CABLE_A_LR, bulb.getType());
		// playLength is the shutter time in frames: 5 s times 44100 per second is 220500, and it
		// stays so after both shots.
		assertEquals(5 * 44100, bulb.playLength);
		idle(4500);
		assertEquals("01", text(timer, R.id.shutter_seconds));
		idle(8000);
		// both shots hold a one-second bulb signal looped for the 5 s, the second after 5 s + 2 s
		assertShotsAt(start, 0, 7000);
		// The second write is 88200 bytes, one second of 44100 frames at 2 bytes each, the signal
		// that is looped.
		assertEquals(88200, writes.get(1)[1]);
		assertEquals(5 * 44100, bulb.playLength);
		// the run ends only once the held signal has played out
		assertButtons(timer, false);
		// the device's head position after the loops (the shadow counts only frames written)
		ReflectionHelpers.setField(Shadow.extract(bulb.track), "numBytesReceived", bulb.playLength * 2);
		idle(100);
		assertButtons(timer, true);
		assertEquals("05", text(timer, R.id.shutter_seconds));
		assertEquals("0002", text(timer, R.id.num_shots));
	}

	@Test
	public void endOfExposureWarningAtSetSecondsLeft() {
		prefs().putString("pref_control_type", "1").putString("pref_notification_warn_time", "10")
				.putBoolean("pref_notification_sound", true).putBoolean("pref_notification_vibrate", true).commit();
		Context app = RuntimeEnvironment.getApplication();
		Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		// The alarm URI gets media info so ShadowMediaPlayer can prepare and play it, the alarm
		// stream is set to full volume, and each created player's shadow is collected for
		// started().
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Timer timer = open();
		// A 12 s exposure with a 10 s warning time warns 2 s after the start: not yet at 1500 ms,
		// but by 2500 ms, when the shutter shows 10 s left.
		pick(timer, R.id.shutter_seconds, 12);
		timer.findViewById(R.id.toggle_interval).performClick();
		touch(timer, R.id.btn_start_timer);
		Vibrator vibrator = (Vibrator) timer.getSystemService(Context.VIBRATOR_SERVICE);
		idle(1500);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(started(players));
		idle(1000);
		assertEquals("10", text(timer, R.id.shutter_seconds));
		assertTrue(shadowOf(vibrator).isVibrating());
		// By then the warning vibrates in this pattern and an alarm player has started.
		assertArrayEquals(new long[] {0, 180, 100, 180, 100, 180, 400, 180, 100, 180, 100, 180, 100},
				shadowOf(vibrator).getPattern());
		assertTrue(started(players));
		touch(timer, R.id.btn_stop_timer);
	}

	@Test
	public void hdrOnRunsOneSequencePerShot() {
		// Robolectric's legacy spinner shadow only calls the listener on setSelection and keeps
		// position 0; the HDR sub-screen needs the spinners' real selection.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		prefs().putString("timer_pref_hdr_on", "1").commit();
		Timer timer = open();
		// With HDR on, the shutter row is hidden, the HDR row shows and shots are counted as
		// sequences.
		assertEquals(View.GONE, timer.findViewById(R.id.timer_shutter_row).getVisibility());
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timer_hdr_row).getVisibility());
		assertEquals("Sequences", text(timer, R.id.timer_shots_label));
		pick(timer, R.id.interval_seconds, 3);
		pick(timer, R.id.num_shots, 2);
		touch(timer, R.id.btn_start_timer);
		for (int sequence = 0; sequence < 2; sequence++) {
			// Each sequence starts the HDR screen for a result with request code 4712, and the
			// timer is paused and stopped around it as when it is covered.
			assertEquals(4712, shadowOf(timer).peekNextStartedActivityForResult().requestCode);
			Instrumentation instrumentation = Screens.instrumentation();
			instrumentation.callActivityOnPause(timer);
			HDR hdr = Screens.follow(timer, HDR.class);
			instrumentation.callActivityOnStop(timer);
			writes.clear();
			// Advances 1 s at a time, at most 600 times, until the HDR screen finishes; it must
			// end with RESULT_OK and have written audio.
			for (int i = 0; i < 600 && !hdr.isFinishing(); i++)
				idle(1000);
			assertTrue(hdr.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(hdr).getResultCode());
			assertFalse(writes.isEmpty());
			instrumentation.callActivityOnRestart(timer);
			instrumentation.callActivityOnStart(timer);
			// The result reaches the timer between its start and its resume, where Android
			// delivers onActivityResult.
			shadowOf(timer).receiveResult(hdr.getIntent(), Activity.RESULT_OK, null);
			instrumentation.callActivityOnResume(timer);
			if (sequence == 0) {
				// After the first sequence the 3 s interval runs: 1.5 s in it shows 2 s and
				// nothing new has started; 1.6 s more passes 3 s, so the next loop finds the
				// second HDR request.
				idle(1500);
				assertEquals("02", text(timer, R.id.interval_seconds));
				assertNull(shadowOf(timer).peekNextStartedActivity());
				idle(1600);
			}
		}
		// After the second sequence no further screen starts and the fields are back at 3 s and 2
		// sequences.
		idle(10000);
		assertNull(shadowOf(timer).peekNextStartedActivity());
		assertEquals("03", text(timer, R.id.interval_seconds));
		assertEquals("0002", text(timer, R.id.num_shots));
		assertButtons(timer, true);
	}

	@Test
	public void pauseOrStopMidRunLeavesNothingForTheNextRun() {
		Timer timer = open();
		pick(timer, R.id.interval_seconds, 3);
		pick(timer, R.id.num_shots, 3);
		touch(timer, R.id.btn_start_timer);
		Instrumentation instrumentation = Screens.instrumentation();
		// Pausing mid-run ends the run: on resume the buttons are idle and the shot count is back
		// to 3.
		instrumentation.callActivityOnPause(timer);
		instrumentation.callActivityOnResume(timer);
		assertButtons(timer, true);
		assertEquals("0003", text(timer, R.id.num_shots));

		// stopped in its interval, a bulb run with a delay then holds its shutter
		touch(timer, R.id.btn_start_timer);
		touch(timer, R.id.btn_stop_timer);
		timer.findViewById(R.id.toggle_delay).performClick();
		timer.findViewById(R.id.toggle_shutter).performClick();
		pick(timer, R.id.delay_seconds, 2);
		pick(timer, R.id.shutter_seconds, 5);
		writes.clear();
		long start = touch(timer, R.id.btn_start_timer);
		idle(3500);
		// At 3500 ms the 2 s delay is over and the 5 s exposure is 1.5 s in, so 4 s show.
		assertEquals("04", text(timer, R.id.shutter_seconds));
		idle(4000);
		// Exactly two writes, 5000 ms apart as the shutter time is set, and none left over from
		// the runs ended before.
		assertShotsAt(start, 2000, 7000);
	}

	@Test
	public void stopBetweenHdrSequencesLetsSettingsReload() {
		prefs().putString("timer_pref_hdr_on", "1").commit();
		Timer timer = open();
		pick(timer, R.id.interval_seconds, 3);
		pick(timer, R.id.num_shots, 2);
		touch(timer, R.id.btn_start_timer);
		// getNextStartedActivityForResult takes the request off the queue; answering it while the
		// timer is paused leaves the run going with one sequence left.
		Intent request = shadowOf(timer).getNextStartedActivityForResult().intent;
		// the sub-screen covers the timer, and the run waits for it
		Instrumentation instrumentation = Screens.instrumentation();
		instrumentation.callActivityOnPause(timer);
		shadowOf(timer).receiveResult(request, Activity.RESULT_OK, null);
		instrumentation.callActivityOnResume(timer);
		assertButtons(timer, false);
		assertEquals("0001", text(timer, R.id.num_shots));
		touch(timer, R.id.btn_stop_timer);
		// After Stop, switching HDR off and a pause and resume reload the settings: the shutter
		// row returns and the label reads Shots again.
		prefs().putString("timer_pref_hdr_on", "0").commit();
		instrumentation.callActivityOnPause(timer);
		instrumentation.callActivityOnResume(timer);
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timer_shutter_row).getVisibility());
		assertEquals("Shots", text(timer, R.id.timer_shots_label));
	}

	private Timer open() {
		main = Screens.start().get();
		return Screens.open(main, R.id.btn_timer, Timer.class);
	}

	private static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	/**
	 * The number of writes must equal the number of offsets, and each write's uptime minus start
	 * must lie within 100 ms of its offset.
	 */
	private void assertShotsAt(long start, long... millis) {
		assertEquals(millis.length, writes.size());
		for (int i = 0; i < millis.length; i++)
			assertEquals(millis[i], writes.get(i)[0] - start, 100);
	}

	/**
	 * idle true means Start enabled and Stop disabled; false means the reverse, as during a run.
	 */
	private static void assertButtons(Activity timer, boolean idle) {
		assertEquals(idle, timer.findViewById(R.id.btn_start_timer).isEnabled());
		assertEquals(!idle, timer.findViewById(R.id.btn_stop_timer).isEnabled());
	}

	private static boolean started(List<ShadowMediaPlayer> players) {
		for (ShadowMediaPlayer player : players)
			if (player.getState() == ShadowMediaPlayer.State.STARTED)
				return true;
		return false;
	}
}
