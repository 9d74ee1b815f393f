/*
 * Opens the timer's settings from its menu with the camera preference set to "2", changes the HDR
 * and IR-trigger list settings through their dialogs, and checks that titles, summaries, the
 * timer's title and its HDR row follow the choices. The timer's lifecycle calls are made by hand:
 * it is paused before the settings screen is followed and stopped after, then restarted, started
 * and resumed once the settings finish, the order used when one screen covers another.
 */
package de.obdador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/** The timer's settings screen, opened from the timer's menu. */
@RunWith(RobolectricTestRunner.class)
public class TimerPreferencesTest {

	@Before
	public void setUp() {
		SignalTrackFactory.CONTROL_TYPE = -1;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void hdrAndIrTriggerChoicesReachTheTimer() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_camera", "2").commit();
		MainActivity main = Screens.start().get();
		Timer timer = Screens.open(main, R.id.btn_timer, Timer.class);
		assertEquals("Infrared (Olympus)", timer.getTitle().toString());
		Instrumentation instrumentation = Screens.instrumentation();
		assertTrue(shadowOf(timer).clickMenuItem(R.id.timer_preferences));
		instrumentation.callActivityOnPause(timer);
		TimerPreferences settings = Screens.follow(timer, TimerPreferences.class);
		instrumentation.callActivityOnStop(timer);

		ListPreference hdr = (ListPreference) settings.findPreference("timer_pref_hdr_on");
		assertEquals("HDR off", hdr.getTitle());
		assertEquals("Each shot is a single exposure.", hdr.getSummary());
		choose(settings, hdr, 1);
		assertEquals("HDR on", hdr.getTitle());
		assertEquals("Each shot is an HDR sequence.", hdr.getSummary());

		ListPreference ir = (ListPreference) settings.findPreference("timer_pref_ir_trigger");
		assertArrayEquals(new CharSequence[] {"Button S", "Button W", "Button T", "Button +", "Button -"}, ir.getEntries());
		assertEquals("Button S", ir.getTitle());
		// Index 1 is the second entry, Button W, which the preference's title then shows.
		choose(settings, ir, 1);
		assertEquals("Button W", ir.getTitle());

		settings.finish();
		// Restart, start and resume in this order let the timer reread its settings: its title
		// gains " - [W]" and the HDR row shows.
		instrumentation.callActivityOnRestart(timer);
		instrumentation.callActivityOnStart(timer);
		instrumentation.callActivityOnResume(timer);
		assertEquals("Infrared (Olympus) - [W]", timer.getTitle().toString());
		assertEquals(View.VISIBLE, timer.findViewById(R.id.timer_hdr_row).getVisibility());

		// A Timer opened anew from the start screen keeps the W trigger and announces it in a
		// toast.
		Timer again = Screens.open(main, R.id.btn_timer, Timer.class);
		assertEquals("Infrared (Olympus) - [W]", again.getTitle().toString());
		assertEquals("The shot is fired with button W instead of S.", ShadowToast.getTextOfLatestToast());
	}

	/** Taps a list setting on the screen and the entry at index in its dialog. */
	@SuppressWarnings("deprecation")
	private static void choose(TimerPreferences settings, ListPreference pref, int index) {
		// Finds the row of pref by identity in the screen's adapter and clicks it; if pref is not
		// in the list nothing is clicked and the dialog check below sees whichever dialog came
		// last.
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		Screens.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// clickOnItem picks entry index in the list dialog; the idle() after it lets the choice
		// reach the preference before the caller reads its title.
		shadowOf(dialog).clickOnItem(index);
		Screens.idle();
	}
}
