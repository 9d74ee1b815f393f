/*
 * Checks the Random settings screen: the HDR list switches its own title and summary, and the IR
 * button list is built from the chosen camera and control type. It also checks that Random reads
 * the settings again when it restarts. Settings are either chosen through their dialogs with
 * choose, as a user would, or written straight to the default shared preferences before a screen
 * opens. The second test captures the audio a shot writes and compares it with the track
 * SignalTrackFactory builds for the stored button.
 */
package de.obdador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/** Random settings, opened from the Random screen's menu: HDR on/off and the IR button. */
@RunWith(RobolectricTestRunner.class)
public class RandomPreferencesTest {

	@Before
	public void setUp() {
		SignalTrackFactory.CONTROL_TYPE = -1;
	}

	@Test
	public void settingsChangeTheRandomScreen() {
		camera("0"); // Canon: buttons S and 2S
		ActivityController<Random> controller = openRandom();
		Random random = controller.get();
		shadowOf(random).clickMenuItem(R.id.random_preferences);
		// Random is paused and stopped as it would be once the settings screen covers it; restart
		// and resume later bring it back.
		controller.pause().stop();
		RandomPreferences settings = Screens.follow(random, RandomPreferences.class);

		ListPreference hdr = (ListPreference) settings.findPreference("random_pref_hdr_on");
		assertEquals(settings.getString(R.string.hdr_off), hdr.getTitle());
		assertEquals(settings.getString(R.string.random_preferences_hdr_off_summary), hdr.getSummary());
		// Index 1 of the HDR list turns the title and summary from off to on.
		choose(settings, hdr, 1);
		assertEquals(settings.getString(R.string.hdr_on), hdr.getTitle());
		assertEquals(settings.getString(R.string.random_preferences_hdr_on_summary), hdr.getSummary());

		ListPreference ir = (ListPreference) settings.findPreference("random_pref_ir_trigger");
		assertArrayEquals(new CharSequence[] {"Button S", "Button 2S"}, ir.getEntries());
		assertEquals("Button S", ir.getTitle());
		choose(settings, ir, 1);
		assertEquals("Button 2S", ir.getTitle());

		settings.finish();
		controller.restart().resume();
		// Back on Random with HDR on, the shutter row is hidden, the HDR row shows, shots are
		// labelled as sequences and the title names the chosen button.
		assertEquals(View.GONE, random.findViewById(R.id.random_shutter_row).getVisibility());
		assertEquals(View.VISIBLE, random.findViewById(R.id.random_hdr_row).getVisibility());
		assertEquals(random.getString(R.string.random_sequences),
				((TextView) random.findViewById(R.id.random_shots_label)).getText());
		assertTrue(random.getTitle().toString().endsWith(" - [2S]"));
	}

	@Test
	public void irButtonsFollowCameraAndControlType() {
		camera("2"); // Olympus: S, W, T, +, -
		prefs().edit().putString("random_pref_ir_trigger", "7").commit(); // Video: not Olympus's
		RandomPreferences settings = openSettings();
		ListPreference ir = (ListPreference) settings.findPreference("random_pref_ir_trigger");
		// Only the five Olympus button values are offered. The stored 7 is not among them, so the
		// value reads 1, titled Button S.
		assertArrayEquals(new CharSequence[] {"1", "3", "4", "5", "6"}, ir.getEntryValues());
		assertEquals("1", ir.getValue());
		assertEquals("Button S", ir.getTitle());
		assertTrue(ir.isEnabled());

		// Canon with 2S: Random warns on opening and its shot sends the 2S code
		camera("0");
		// Button 2 and the shutter bounds are stored before Random opens, so the warning toast
		// appears as it opens.
		prefs().edit().putString("random_pref_ir_trigger", "2")
				.putInt(Random.PREF_KEY_RANDOM_I_MIN_SS, 2).putInt(Random.PREF_KEY_RANDOM_I_MAX_SS, 5).commit();
		final List<byte[]> written = new ArrayList<byte[]>();
		// Keeps each buffer written to an AudioTrack; removing it in finally keeps a failed
		// assertion from leaving it registered.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			@Override
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				written.add(data);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			Random random = openRandom().get();
			assertEquals("The shot is fired with button 2S instead of S.", ShadowToast.getTextOfLatestToast());
			View start = random.findViewById(R.id.btn_start_random);
			// A down then an up touch makes start fire exactly one buffer, byte for byte the data
			// of the track the factory gives for code 2.
			start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
			assertEquals(1, written.size());
			assertArrayEquals(((WavSignalTrack) SignalTrackFactory.getSignalTrack(random, 2, false)).data,
					written.get(0));
		} finally {
			ShadowAudioTrack.removeAudioDataListener(listener);
		}

		// With control type 1 stored, a freshly opened settings screen shows the IR list disabled.
		prefs().edit().putString("pref_control_type", "1").commit(); // cable: no IR button
		settings = openSettings();
		assertFalse(settings.findPreference("random_pref_ir_trigger").isEnabled());
	}

	/** Picks an entry of a list setting through its dialog, as a user does. */
	private static void choose(RandomPreferences settings, ListPreference pref, int index) {
		// Finds the preference's row by identity among the adapter's items and clicks it to open
		// its dialog. If it has no row, nothing opens and the item click goes to whichever dialog
		// was shown last. Idling after each click lets the dialog appear and the change be stored.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, 0);
		Screens.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		Screens.idle();
	}

	private static RandomPreferences openSettings() {
		Random random = openRandom().get();
		shadowOf(random).clickMenuItem(R.id.random_preferences);
		return Screens.follow(random, RandomPreferences.class);
	}

	private static ActivityController<Random> openRandom() {
		Activity main = Screens.start().get();
		main.findViewById(R.id.btn_random).performClick();
		// Built from the intent the start screen launched, so callers get the controller for
		// lifecycle steps; setup runs create, start and resume.
		ActivityController<Random> controller = Robolectric.buildActivity(Random.class,
				shadowOf(main).getNextStartedActivity()).setup();
		Screens.idle();
		return controller;
	}

	private static void camera(String value) {
		prefs().edit().putString("pref_camera", value).commit();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}
}
