package de.obdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/**
 * HDR bracketing from the start screen. Spinners select as on a device (robolectric's default
 * calls the listener inside setSelection, which saves the selections before they are restored).
 */
@RunWith(RobolectricTestRunner.class)
public class HDRTest {

	private static final int[] SPEEDS = { R.id.btn_hdr_speed1, R.id.btn_hdr_speed2, R.id.btn_hdr_speed3,
			R.id.btn_hdr_speed4, R.id.btn_hdr_speed5, R.id.btn_hdr_speed6, R.id.btn_hdr_speed7,
			R.id.btn_hdr_speed8, R.id.btn_hdr_speed9 };

	private HDR hdr;
	/** Per PCM buffer written: its bytes, the clock and the highlighted speed cell (1-9, 0 none). */
	private final List<Integer> writes = new ArrayList<Integer>();
	private final List<Long> times = new ArrayList<Long>();
	private final List<Integer> lit = new ArrayList<Integer>();
	/**
	 * Each write adds one item to each of the three lists, so index i refers to the same buffer in
	 * all of them.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		writes.add(data.length);
		times.add(SystemClock.uptimeMillis());
		lit.add(litCell());
	};

	@Before
	public void setUp() {
		// Must be set before the screen is built. tearDown clears it so other tests keep
		// Robolectric's default.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		SignalTrackFactory.CONTROL_TYPE = -1;
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void bracketRunsWithPausesCountdownAndHighlights() throws InterruptedException {
		// Pentax IR (the defaults); pause 2,5 sec plus twice the exposure as dark frame
		prefs("1 EV", "3", "1/4 sec").putString("hdr_pref_pause", "2,5 sec").putString("hdr_pref_darkframe", "2").commit();
		hdr = Screens.open(Screens.start().get(), R.id.btn_hdr, HDR.class);

		Spinner ev = hdr.findViewById(R.id.spnr_hdrEv), count = hdr.findViewById(R.id.spnr_hdrCount), time = hdr.findViewById(R.id.spnr_hdrTime);
		assertEquals("3 EV", ev.getItemAtPosition(4).toString());
		assertEquals("9", count.getItemAtPosition(4).toString());
		// the times run from 30 min down to the shortest the Pentax signal fits in
		assertEquals("30 min", time.getItemAtPosition(0).toString());
		// The shortest time depends on the control type's signal length, not on a fixed list end.
		assertEquals("1/13 sec", time.getItemAtPosition(time.getCount() - 1).toString());
		assertEquals("1 EV|3|1/4 sec", ev.getSelectedItem() + "|" + count.getSelectedItem() + "|" + time.getSelectedItem());
		// Three shots 1 EV apart around 1/4 sec give 1/8, 1/4 and 0,5 sec.
		assertEquals("|1/8\nsec|1/4\nsec|0,5\nsec|", labels());

		tap(R.id.btn_start_hdr);
		Screens.idle();
		// Right after start only the first shot's buffer is written.
		assertEquals(1, writes.size());
		assertFalse(hdr.findViewById(R.id.btn_start_hdr).isEnabled());
		assertTrue(hdr.findViewById(R.id.btn_stop_hdr).isEnabled());
		assertFalse(ev.isEnabled() || count.isEnabled() || time.isEnabled());
		idleFor(200);
		// pausing: the cell is back, the separator after it lit, the countdown runs (on the wall clock)
		assertEquals(0, litCell());
		assertEquals(R.drawable.hdr_sep11h, res(((ImageView) hdr.findViewById(R.id.btn_hdr_sep4)).getDrawable()));
		assertEquals("00h 00m 03s", text());
		// The countdown follows the wall clock, so only a real sleep moves it. Looper time alone
		// does not.
		Thread.sleep(1000);
		idleFor(100);
		assertEquals("00h 00m 02s", text());

		idleFor(10000);
		// each IR shot is signal (29 ms), exposure, signal: shortest first, in the cells shown
		assertEquals(List.of(bytes(58 + 125), bytes(58 + 250), bytes(58 + 500)), writes);
		assertEquals(List.of(4, 5, 6), lit);
		// 50 ms poll, then 2500 ms plus twice the exposure just taken
		assertGap(1, 50 + 2500 + 250);
		assertGap(2, 50 + 2500 + 500);
		assertEquals(0, litCell());
		assertEquals("00h 00m 00s", text());
		assertTrue(hdr.findViewById(R.id.btn_start_hdr).isEnabled());
		assertFalse(hdr.findViewById(R.id.btn_stop_hdr).isEnabled());
		assertTrue(ev.isEnabled() && count.isEnabled() && time.isEnabled());
	}

	@Test
	public void stopEndsTheExposureAtOnce() {
		// one 2 sec IR shot: a signal opens it, a second closes it 2 s later
		prefs("1 EV", "1", "2 sec").commit();
		hdr = Screens.open(Screens.start().get(), R.id.btn_hdr, HDR.class);
		tap(R.id.btn_start_hdr);
		Screens.idle();
		idleFor(1000);
		assertEquals(1, writes.size());
		tap(R.id.btn_stop_hdr);
		// Stop writes the closing 29 ms signal at once, instead of after the remaining second.
		assertEquals(List.of(bytes(29), bytes(29)), writes);
		assertEquals("00h 00m 00s", text());
		assertTrue(hdr.findViewById(R.id.btn_start_hdr).isEnabled());
		assertFalse(hdr.findViewById(R.id.btn_stop_hdr).isEnabled());
		assertTrue(hdr.findViewById(R.id.spnr_hdrTime).isEnabled());
		idleFor(5000);
		// Nothing more is written once stopped.
		assertEquals(2, writes.size());
	}

	@Test
	public void bracketBeyondTheTimesRefuses() {
		// 9 shots 3 EV apart around 13 sec reach past both ends of the list
		prefs("3 EV", "9", "13 sec").commit();
		hdr = Screens.open(Screens.start().get(), R.id.btn_hdr, HDR.class);
		// Around 13 sec the list holds 1/5 sec to 13 min 3 EV apart. The four cells past either
		// end show X.
		assertEquals("|X|X|1/5\nsec|1,6\nsec|13\nsec|1,6\nmin|13\nmin|X|X|", labels());
		tap(R.id.btn_start_hdr);
		Screens.idle();
		assertEquals(hdr.getString(R.string.hdr_param_error_short_time), ShadowToast.getTextOfLatestToast());
		assertTrue(hdr.findViewById(R.id.btn_start_hdr).isEnabled());
		assertFalse(hdr.findViewById(R.id.btn_stop_hdr).isEnabled());

		// 3 shots around 30 min: only the longer end is missing
		((Spinner) hdr.findViewById(R.id.spnr_hdrCount)).setSelection(1);
		((Spinner) hdr.findViewById(R.id.spnr_hdrTime)).setSelection(0);
		Screens.idle();
		// Three shots 3 EV around 30 min: 4 min fits, the longer one would be past the list.
		assertEquals("|4\nmin|30\nmin|X|", labels());
		tap(R.id.btn_start_hdr);
		Screens.idle();
		assertEquals(hdr.getString(R.string.hdr_param_error_long_time), ShadowToast.getTextOfLatestToast());
		idleFor(5000);
		// A refused bracket writes nothing, even later.
		assertEquals(0, writes.size());
	}

	@Test
	public void cableMirrorLockupGoesBeforeEachShot() {
		prefs("1/3 EV", "3", "0,5 sec").putString("pref_control_type", "1").putBoolean("hdr_pref_lockup", true)
				.putString("hdr_pref_lockup_delay", "2 sec").commit();
		hdr = Screens.open(Screens.start().get(), R.id.btn_hdr, HDR.class);
		tap(R.id.btn_start_hdr);
		Screens.idle();
		assertEquals(hdr.getString(R.string.hdr_lockup_triggered) + "2 sec.", ShadowToast.getTextOfLatestToast());
		idleFor(15000);
		// the lock-up is one 200 ms trigger pulse; a cable shot is the exposure itself
		assertEquals(List.of(bytes(200), bytes(400), bytes(200), bytes(500), bytes(200), bytes(600)), writes);
		// The 2 sec lock-up delay separates each pulse from its shot.
		assertGap(1, 2000);
		// 1250 is the default 1,25 sec pause after the 50 ms poll.
		assertGap(2, 50 + 1250);
		assertGap(3, 2000);
		assertGap(4, 50 + 1250);
		assertGap(5, 2000);
	}

	@Test
	public void subScreenRunsAtOnceAndReturnsItsResult() {
		prefs("1 EV", "1", "1/4 sec").commit();
		Screens.start();
		// the intent Timer and Random start HDR with
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDR.class).setAction(HDR.ACTION_START_HDR_SUB);
		// With this action the run starts during setup, with no tap.
		hdr = Robolectric.buildActivity(HDR.class, intent).setup().get();
		Screens.idle();
		assertEquals(List.of(bytes(58 + 250)), writes);
		idleFor(100);
		assertTrue(hdr.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(hdr).getResultCode());

		// a bracket it cannot shoot comes back cancelled, refused before any shot
		prefs("3 EV", "9", "13 sec").commit();
		hdr = Robolectric.buildActivity(HDR.class, intent).setup().get();
		Screens.idle();
		assertTrue(hdr.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(hdr).getResultCode());
		assertEquals(hdr.getString(R.string.hdr_param_error_short_time), ShadowToast.getTextOfLatestToast());
		// Still the one write from the first run.
		assertEquals(1, writes.size());
	}

	@Test
	public void pauseEndsTheRunAndTheSubScreenComesBackCancelled() {
		prefs("1 EV", "1", "2 sec").commit();
		hdr = Screens.open(Screens.start().get(), R.id.btn_hdr, HDR.class);
		tap(R.id.btn_start_hdr);
		Screens.idle();
		Instrumentation instrumentation = Screens.instrumentation();
		// Pausing ends the run, so the controls are free again after resume.
		instrumentation.callActivityOnPause(hdr);
		instrumentation.callActivityOnResume(hdr);
		assertTrue(hdr.findViewById(R.id.btn_start_hdr).isEnabled());
		assertFalse(hdr.findViewById(R.id.btn_stop_hdr).isEnabled());
		assertTrue(hdr.findViewById(R.id.spnr_hdrTime).isEnabled());
		int before = writes.size();
		tap(R.id.btn_start_hdr);
		Screens.idle();
		assertEquals(before + 1, writes.size());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HDR.class).setAction(HDR.ACTION_START_HDR_SUB);
		ActivityController<HDR> sub = Robolectric.buildActivity(HDR.class, intent).setup();
		Screens.idle();
		sub.pause();
		assertTrue(sub.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sub.get()).getResultCode());
	}

	private static SharedPreferences.Editor prefs(String ev, String count, String time) {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(HDR.PREF_KEY_HDR_EV, ev).putString(HDR.PREF_KEY_HDR_COUNT, count)
				.putString(HDR.PREF_KEY_HDR_TIME, time);
	}

	/** PCM bytes of a buffer of the given milliseconds (8-bit stereo, 44100 Hz). */
	private static int bytes(double millis) {
		// 44.1 frames per ms and 2 bytes per frame, e.g. 29 ms gives 2 * 1279 = 2558 bytes.
		return 2 * (int) Math.round(millis * 44.1);
	}

	/** The clock between writes i-1 and i; a played buffer may move it on by a few ms. */
	private void assertGap(int i, long millis) {
		long gap = times.get(i) - times.get(i - 1);
		// Up to 40 ms over is allowed, for a played buffer moving the clock.
		assertTrue("gap " + i + ": " + gap, gap >= millis && gap < millis + 40);
	}

	/** Presses and releases a button, as a finger does. */
	private void tap(int id) {
		View button = hdr.findViewById(id);
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static int res(android.graphics.drawable.Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	private int litCell() {
		// hdr is still null while a sub screen writes during setup, and such writes record 0.
		for (int i = 0; hdr != null && i < SPEEDS.length; i++)
			if (res(hdr.findViewById(SPEEDS[i]).getBackground()) == R.drawable.hdr_h1)
				return i + 1;
		return 0;
	}

	private String text() {
		return ((TextView) hdr.findViewById(R.id.remaining_time)).getText().toString();
	}

	/** The labels of the visible speed cells, left to right. */
	private String labels() {
		StringBuilder s = new StringBuilder("|");
		for (int id : SPEEDS) {
			TextView b = hdr.findViewById(id);
			// Hidden cells are left out, so the string holds only the cells in use.
			if (b.getVisibility() == View.VISIBLE)
				s.append(b.getText()).append('|');
		}
		return s.toString();
	}
}
