/*
 * Tests the remote screen under Robolectric by setting preferences, starting the main screen
 * through Screens, opening Remote and driving it with touches, clicks or key events. A
 * ShadowAudioTrack listener records each written PCM buffer in pcm and the AudioTrack that wrote
 * it in tracks. Results are compared with buffers built directly through ir and cable. setUp and
 * tearDown reset static factory and background state and register or remove the listener, so one
 * test's tracks don't carry into the next.
 */
package de.obdador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import de.obdador.plus.R;

/** The remote screen, opened from the start screen: its buttons and volume keys send the signals. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {

	/**
	 * Expected buffers: PENTAX is what the shutter plays while pref_camera is unset; CANON and
	 * CANON_2S are what shutter and shutter2, or volume up and down, play with pref_camera "0".
	 * CANON_2S differs from CANON only in its fourth and eighth intervals (5.36 instead of 7.33).
	 */
	static final byte[] PENTAX = ir(38000, 13, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1);
	static final byte[] CANON = ir(32768, 0.01, 13, 0.488, 7.33, 0.488, 40, 0.488, 7.33, 0.488);
	static final byte[] CANON_2S = ir(32768, 0.01, 13, 0.488, 5.36, 0.488, 40, 0.488, 5.36, 0.488);

	/**
	 * Each write in order; the clone keeps a copy that later changes to the written array cannot
	 * alter.
	 */
	private final List<byte[]> pcm = new ArrayList<>();
	/**
	 * Parallel to pcm: tracks.get(i) wrote pcm.get(i), which lets the cable test read the play
	 * state of the track it heard.
	 */
	private final List<AudioTrack> tracks = new ArrayList<>();
	/**
	 * Registered in setUp and removed in tearDown, because the listener list is global and would
	 * keep recording in later tests otherwise.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		tracks.add(track);
		pcm.add(data.clone());
	};
	private SharedPreferences prefs;

	/**
	 * Builds the expected IR buffer with the same 44100 Hz rate, STREAM_MUSIC and TYPE_IR as the
	 * tracks under test, so only the carrier and intervals vary.
	 */
	static byte[] ir(int frequency, double... intervals) {
		return new WavSignalTrack("", AudioManager.STREAM_MUSIC, SignalTrack.TYPE_IR, 44100, frequency, intervals).data;
	}

	/**
	 * Fixed frequency 1000 and a single interval of 1000 with only the cable type varying; the
	 * comparison holds only while the app builds its cable tracks with these same parameters.
	 */
	static byte[] cable(int type) {
		return new CableWavSignalTrack("", AudioManager.STREAM_MUSIC, type, 44100, 1000, new double[] { 1000 }).data;
	}

	@Before
	public void setUp() {
		// CONTROL_TYPE is static and lives on between tests, so it is set to -1 before each one.
		SignalTrackFactory.CONTROL_TYPE = -1;
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
		// Clears the looping background track that the bluetooth test starts, so later tests begin
		// without it.
		WavSignalTrack.resetBackground();
	}

	/**
	 * Clearing after the screen opens drops anything played during start-up, so each test counts
	 * writes from zero.
	 */
	private Remote openRemote(Activity main) {
		Remote remote = Screens.open(main, R.id.btn_remote, Remote.class);
		pcm.clear();
		tracks.clear();
		return remote;
	}

	private static void touch(Activity screen, int id, int action) {
		// Touches land at (1,1), inside the view; idling the main looper runs work the handler
		// posted, so playback has happened before the caller asserts.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0);
		screen.findViewById(id).dispatchTouchEvent(event);
		event.recycle();
		Screens.idle();
	}

	/** Presses and releases a hardware key; true when the screen consumed both events. */
	private static boolean key(Activity screen, int keyCode) {
		// With pref_volume_buttons off the screen leaves both events unconsumed, so this returns
		// false.
		boolean down = screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		Screens.idle();
		boolean up = screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		Screens.idle();
		return down && up;
	}

	/**
	 * One press must produce exactly one write; the buffer returned is that write.
	 */
	private byte[] pressed(Activity screen, int id) {
		pcm.clear();
		touch(screen, id, MotionEvent.ACTION_DOWN);
		touch(screen, id, MotionEvent.ACTION_UP);
		assertEquals(1, pcm.size());
		return pcm.get(0);
	}

	private static boolean shown(Activity screen, int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void shutterSendsTheChosenCamerasCode() {
		Activity main = Screens.start().get();
		Remote remote = openRemote(main);
		assertArrayEquals(PENTAX, pressed(remote, R.id.btn_shutter));

		// The new camera takes effect only on a freshly opened Remote, hence the second
		// openRemote.
		prefs.edit().putString("pref_camera", "0").commit();
		remote = openRemote(main);
		assertArrayEquals(CANON, pressed(remote, R.id.btn_shutter));
		assertArrayEquals(CANON_2S, pressed(remote, R.id.btn_shutter2));
	}

	@Test
	public void extraButtonsShowForTheCamerasThatHaveThem() {
		Activity main = Screens.start().get();
		// One string per camera index 0 to 7, made of the visible tokens in fixed order; camera 2,
		// for example, shows both zoom buttons and both focus buttons, giving "W T + -".
		String[] expected = { "2S", "", "W T + -", "", "2S video", "", "2S", "" };
		for (int cam = 0; cam < 8; cam++) {
			prefs.edit().putString("pref_camera", String.valueOf(cam)).commit();
			Remote remote = openRemote(main);
			// Zoom and focus buttons count only when their row is visible too, so a visible button
			// inside a hidden row adds nothing; trim removes the trailing space.
			String buttons = (shown(remote, R.id.btn_shutter2) ? "2S " : "") + (shown(remote, R.id.btn_focus) ? "F " : "")
					+ (shown(remote, R.id.line_zoom) && shown(remote, R.id.btn_wide) ? "W " : "")
					+ (shown(remote, R.id.line_zoom) && shown(remote, R.id.btn_tele) ? "T " : "")
					+ (shown(remote, R.id.line_focus) && shown(remote, R.id.btn_plus) ? "+ " : "")
					+ (shown(remote, R.id.line_focus) && shown(remote, R.id.btn_minus) ? "- " : "")
					+ (shown(remote, R.id.line_video) ? "video" : "");
			assertEquals("camera " + cam, expected[cam], buttons.trim());
		}
	}

	@Test
	public void olympusClickPlaysOnceAndLongPressRepeatsUntilRelease() {
		prefs.edit().putString("pref_camera", "2").commit();
		Activity main = Screens.start().get();
		Remote remote = openRemote(main);

		// A plain click plays once per button, and wide and tele must send different buffers.
		remote.findViewById(R.id.btn_wide).performClick();
		remote.findViewById(R.id.btn_tele).performClick();
		assertEquals(2, pcm.size());
		assertFalse(java.util.Arrays.equals(pcm.get(0), pcm.get(1)));

		pcm.clear();
		touch(remote, R.id.btn_plus, MotionEvent.ACTION_DOWN);
		// One second of looper time while held must repeat the signal more than five times; a
		// further second after release must add none.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(remote, R.id.btn_plus, MotionEvent.ACTION_UP);
		int repeated = pcm.size();
		assertTrue("repeats: " + repeated, repeated > 5);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(repeated, pcm.size());
	}

	@Test
	public void cableShutterIsHeldAsLongAsTheButton() {
		prefs.edit().putString("pref_control_type", "1").commit();
		Activity main = Screens.start().get();
		for (int cableHardware = 0; cableHardware < 2; cableHardware++) {
			prefs.edit().putString("pref_cable_hardware", String.valueOf(cableHardware)).commit();
			Remote remote = openRemote(main);
			touch(remote, R.id.btn_shutter, MotionEvent.ACTION_DOWN);
			// Hardware 0 expects the A bulb type and 1 the S bulb type; tracks.get(0) is the track
			// that wrote pcm.get(0).
			assertArrayEquals(cable(cableHardware == 0 ? SignalTrack.TYPE_CABLE_A_LR : SignalTrack.TYPE_CABLE_S_LR), pcm.get(0));
			AudioTrack track = tracks.get(0);
			assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
			touch(remote, R.id.btn_shutter, MotionEvent.ACTION_UP);
			assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
			// The signal lasts as long as the button because the track keeps playing until
			// release, not because the buffer is written again: there is one write in all.
			assertEquals(1, pcm.size());
		}
	}

	@Test
	public void cableFocusPlaysOnItsChannelOrTheSwappedOne() {
		prefs.edit().putString("pref_control_type", "1").commit();
		Activity main = Screens.start().get();
		Remote remote = openRemote(main);
		assertFalse(shown(remote, R.id.btn_shutter2));
		assertArrayEquals(cable(SignalTrack.TYPE_CABLE_A_R), pressed(remote, R.id.btn_focus));

		// Channels are swapped only with both flags set, and focus then plays the left channel
		// instead of the right.
		prefs.edit().putBoolean("pref_advanced_enabled", true).putBoolean("pref_advanced_exchange_channels", true).commit();
		remote = openRemote(main);
		assertArrayEquals(cable(SignalTrack.TYPE_CABLE_A_L), pressed(remote, R.id.btn_focus));
	}

	@Test
	public void volumeKeysActAsTheTwoButtonsOnlyWhenChosen() {
		prefs.edit().putString("pref_camera", "0").commit();
		Activity main = Screens.start().get();
		Remote remote = openRemote(main);
		assertTrue(key(remote, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(key(remote, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(2, pcm.size());
		assertArrayEquals(CANON, pcm.get(0));
		assertArrayEquals(CANON_2S, pcm.get(1));

		// Off, the keys are left to the system as volume keys and send nothing.
		prefs.edit().putBoolean("pref_volume_buttons", false).commit();
		remote = openRemote(main);
		// False means at least one of the down and up events went unconsumed.
		assertFalse(key(remote, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(key(remote, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, pcm.size());
	}

	@Test
	public void bluetoothToneLoopsAndPausesAroundEachSignal() {
		prefs.edit().putString("pref_control_type", "1").putBoolean("pref_bluetooth", true).commit();
		Activity main = Screens.start().get();
		Remote remote = openRemote(main);
		// With bluetooth on, the background track is already playing once the remote opens.
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, WavSignalTrack.backgroundTrack.getPlayState());
		assertFalse(shown(remote, R.id.btn_focus));

		List<Integer> background = new ArrayList<>();
		// Records the background track's state at the moment of each signal write; exactly one
		// write with the background paused proves the pause brackets the signal.
		ShadowAudioTrack.OnAudioDataWrittenListener during = (track, data, format) -> background.add(WavSignalTrack.backgroundTrack.getPlayState());
		ShadowAudioTrack.addAudioDataListener(during);
		touch(remote, R.id.btn_shutter, MotionEvent.ACTION_DOWN);
		touch(remote, R.id.btn_shutter, MotionEvent.ACTION_UP);
		ShadowAudioTrack.removeAudioDataListener(during);
		assertEquals(List.of(AudioTrack.PLAYSTATE_PAUSED), background);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, WavSignalTrack.backgroundTrack.getPlayState());
	}
}
