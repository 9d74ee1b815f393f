/*
 * Tests the settings screen opened from the main menu and the IR test screen opened from its
 * pref_ir_test row. openSettings, find and click reach preferences the way a user taps rows.
 * Dialogs are taken from ShadowAlertDialog.getLatestAlertDialog and confirmed with their positive
 * button, then the looper is idled so stored values can be read. Every AudioTrack write is
 * appended to one byte stream and its track to a list, so tests can check both the total length
 * and the number of tracks started.
 */
package de.obdador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import de.obdador.plus.R;

/** The settings screen opened from the main menu, and the IR test screen opened from it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private final List<AudioTrack> tracks = new ArrayList<>();
	/**
	 * One stream for all writes, so total length is the sum of every buffer played.
	 */
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		tracks.add(track);
		pcm.write(data, 0, data.length);
	};

	@Before
	public void setUp() {
		// CONTROL_TYPE is static and must not carry over from an earlier test.
		SignalTrackFactory.CONTROL_TYPE = -1;
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	@Test
	public void everyKeyIsThereWithItsDefault() {
		Preferences settings = openSettings(Screens.start().get());
		String[][] lists = { { "pref_control_type", "0" }, { "pref_camera", "3" }, { "pref_ir_hardware", "0" },
				{ "pref_cable_hardware", "0" }, { "pref_trigger", "1" }, { "pref_trigger_time", "100" },
				{ "pref_trigger_trigger_time", "200" }, { "pref_orientation", "0" }, { "pref_notification_warn_time", "10" },
				{ "pref_streamtype", "3" }, { "pref_nd_filter", "2,4,8,16,64,400,1000" } };
		// List preferences hold strings, so each default, the ND filter list included, is compared
		// as text.
		for (String[] l : lists)
			assertEquals(l[0], l[1], ((ListPreference) find(settings, l[0])).getValue());
		String[] on = { "pref_fullscreen", "pref_volume_buttons" };
		String[] off = { "pref_bluetooth", "pref_astro", "pref_sleep", "pref_notification_sound",
				"pref_notification_vibrate", "pref_advanced_enabled", "pref_advanced_exchange_channels" };
		for (String key : on)
			assertTrue(key, ((CheckBoxPreference) find(settings, key)).isChecked());
		for (String key : off)
			assertTrue(key, !((CheckBoxPreference) find(settings, key)).isChecked());
		assertEquals("500", ((EditTextPreference) find(settings, "pref_advanced_cable_frequency")).getText());
		// Brightness is its own BrightnessDialog preference rather than a plain list or checkbox.
		assertTrue(find(settings, "pref_brightness") instanceof BrightnessDialog);
	}

	@Test
	public void chosenCameraTitlesTheStartScreenOnReturn() {
		ActivityController<MainActivity> main = Screens.start();
		Preferences settings = openSettings(main.get());
		// The main screen is paused and stopped before the change, so the new title can come only
		// from the restart and resume on return.
		main.pause().stop();
		click(settings, "pref_camera");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.idle();
		assertEquals("0", prefs.getString("pref_camera", null));
		settings.onBackPressed();
		main.restart().resume();
		Screens.idle();
		assertEquals("Infrared (Canon)", main.get().getTitle().toString());
	}

	@Test
	public void brightnessDialogStoresFractionOrUnchanged() {
		MainActivity main = Screens.start().get();
		Preferences settings = openSettings(main);
		Preference brightness = find(settings, "pref_brightness");

		click(settings, "pref_brightness");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.brightness_unchanged)).setChecked(false);
		((SeekBar) dialog.findViewById(R.id.brightness_slider)).setProgress(52);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Slider progress 52 is stored as 0.53 and shown as 53 percent, one above the progress;
		// the delta of 0 demands the exact float.
		assertEquals(0.53f, prefs.getFloat("PREF_KEY_SCREEN_BRIGHTNESS", 0), 0);
		assertEquals("Screen brightness while running: 53 percent", brightness.getSummary().toString());

		settings.onBackPressed();
		settings = openSettings(main);
		brightness = find(settings, "pref_brightness");
		assertEquals("the stored value when opened again", "Screen brightness while running: 53 percent", brightness.getSummary().toString());
		click(settings, "pref_brightness");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reopening turns the stored 0.53 back into progress 52.
		assertEquals(52, ((SeekBar) dialog.findViewById(R.id.brightness_slider)).getProgress());
		((CheckBox) dialog.findViewById(R.id.brightness_unchanged)).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		// Ticking unchanged stores -1 and restores the default summary text.
		assertEquals(-1f, prefs.getFloat("PREF_KEY_SCREEN_BRIGHTNESS", 0), 0);
		assertEquals(settings.getString(R.string.preferences_prefs_brightness_summary), brightness.getSummary().toString());
	}

	@Test
	public void chosenNdFiltersAreWhatTheCalculatorOffers() {
		MainActivity main = Screens.start().get();
		Preferences settings = openSettings(main);
		click(settings, "pref_nd_filter");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// untick all but ND8 and ND1000
		for (int i : new int[] { 0, 1, 3, 4, 5 })
			shadowOf(dialog).clickOnItem(i);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertEquals("8,1000", prefs.getString("pref_nd_filter", null));
		settings.onBackPressed();

		Timer timer = Screens.open(main, R.id.btn_timer, Timer.class);
		shadowOf(timer).clickMenuItem(R.id.timer_option_nd);
		ListView filters = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nd_filter);
		ListAdapter offered = filters.getAdapter();
		String[] names = new String[offered.getCount()];
		for (int i = 0; i < names.length; i++)
			names[i] = offered.getItem(i).toString();
		// The timer's ND dialog offers exactly the stored filters, in stored order.
		assertArrayEquals(new String[] { "ND8", "ND1000" }, names);
	}

	@Test
	public void irTestHoldsCableABulbSignalUntilRelease() {
		prefs.edit().putString("pref_control_type", "1").commit();
		Preferences settings = openSettings(Screens.start().get());
		click(settings, "pref_ir_test");
		IrTest test = Screens.follow(settings, IrTest.class);
		View button1 = test.findViewById(R.id.btn_doTest1);
		View button2 = test.findViewById(R.id.btn_doTest2);

		touch(button1, MotionEvent.ACTION_DOWN);
		assertEquals(1, tracks.size());
		AudioTrack track = tracks.get(0);
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
		// one second of 8-bit stereo at 44.1 kHz; cable A bulb: both channels toggle in antiphase
		byte[] data = pcm.toByteArray();
		// 88200 bytes is 44100 samples times two channels at one byte each.
		assertEquals(88200, data.length);
		for (int i = 0; i < data.length; i += 2)
			assertTrue(data[i] == -1 && data[i + 1] == 0 || data[i] == 0 && data[i + 1] == -1);
		// Three seconds of looper time later the track is still playing, so the held signal has no
		// time limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		// A second button pressed while the first is held starts no new track.
		touch(button2, MotionEvent.ACTION_DOWN);
		assertEquals(1, tracks.size());

		touch(button1, MotionEvent.ACTION_UP);
		// Releasing the first button releases its track, leaving it uninitialized; only then does
		// the second button start a track of its own.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		touch(button2, MotionEvent.ACTION_DOWN);
		assertEquals(2, tracks.size());
		touch(button2, MotionEvent.ACTION_UP);
	}

	/**
	 * follow throws unless the menu item started Preferences.
	 */
	private static Preferences openSettings(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.preferences);
		return Screens.follow(main, Preferences.class);
	}

	@SuppressWarnings("deprecation")
	private static Preference find(Preferences settings, String key) {
		Preference pref = settings.getPreferenceScreen().findPreference(key);
		assertNotNull(key, pref);
		return pref;
	}

	/** Taps the preference's row in the settings list, as a user does. */
	private static void click(Preferences settings, String key) {
		Preference pref = find(settings, key);
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				Screens.idle();
				return;
			}
		throw new AssertionError(key + " not listed");
	}

	/**
	 * The looper is not idled, so the assertions after a touch see only what the touch handler did
	 * directly.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
	}
}
