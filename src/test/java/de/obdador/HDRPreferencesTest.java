/*
 * Tests the HDR settings screen, which is reached through HDR's menu after pref_control_type is
 * stored. open sets screen, and the helpers read preferences from it. click taps a preference's
 * row in the list view; choose also picks an entry by its label from the dialog that opens. The
 * tests check summaries, which rows are enabled for control types "1" and "0", and the values
 * saved.
 */
package de.obdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.obdador.plus.R;

/** The HDR settings screen, opened from the HDR screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class HDRPreferencesTest {

	/**
	 * Set by open; find, summary, click and choose all need it.
	 */
	private HDRPreferences screen;

	@Before
	public void setUp() {
		// Static, so it is reset before every test.
		SignalTrackFactory.CONTROL_TYPE = -1;
	}

	@Test
	public void summariesFollowTheChosenValues() {
		// With no HDR values stored, these summaries show the defaults.
		open("1");
		assertEquals("Pause between shots: 1,25 sec.", summary("hdr_pref_pause"));
		assertEquals("No dark frame pause.", summary("hdr_pref_darkframe"));
		assertEquals("Shortest time the camera takes: 1/60 sec.", summary("hdr_pref_min_time"));
		assertEquals("The shot follows the lock-up after 5 sec.", summary("hdr_pref_lockup_delay"));

		choose("hdr_pref_pause", "5 sec");
		choose("hdr_pref_darkframe", "1 x exposure");
		choose("hdr_pref_min_time", "1/125 sec");
		assertEquals("Pause between shots: 5 sec.", summary("hdr_pref_pause"));
		assertEquals("Extra pause of 1 times the exposure time.", summary("hdr_pref_darkframe"));
		assertEquals("Shortest time the camera takes: 1/125 sec.", summary("hdr_pref_min_time"));
		// Choosing "None" brings back the summary for no pause.
		choose("hdr_pref_darkframe", "None");
		assertEquals("No dark frame pause.", summary("hdr_pref_darkframe"));

		// on a cable the delay follows the lock-up box
		assertFalse(find("hdr_pref_lockup_delay").isEnabled());
		click("hdr_pref_lockup");
		assertTrue(find("hdr_pref_lockup_delay").isEnabled());
		choose("hdr_pref_lockup_delay", "2 sec");
		assertEquals("The shot follows the lock-up after 2 sec.", summary("hdr_pref_lockup_delay"));

		// the values chosen are those HDR reads
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
		// Pause and shortest time save their labels, while the dark frame saves a number; after
		// "None" it is "0".
		assertEquals("5 sec|0|1/125 sec|true|2 sec", prefs.getString("hdr_pref_pause", "") + "|" + prefs.getString("hdr_pref_darkframe", "")
				+ "|" + prefs.getString("hdr_pref_min_time", "") + "|" + prefs.getBoolean("hdr_pref_lockup", false)
				+ "|" + prefs.getString("hdr_pref_lockup_delay", ""));
	}

	@Test
	public void lockupIsOffForInfrared() {
		// The lock-up is stored as on, yet with control type "0" the box stays disabled.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("hdr_pref_lockup", true).commit();
		open("0");
		assertFalse(find("hdr_pref_lockup").isEnabled());
		assertFalse(find("hdr_pref_lockup_delay").isEnabled());
		assertTrue(find("hdr_pref_pause").isEnabled());
	}

	/**
	 * The control type is saved before the HDR screen opens.
	 */
	private void open(String controlType) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_control_type", controlType).commit();
		HDR hdr = Screens.open(Screens.start().get(), R.id.btn_hdr, HDR.class);
		shadowOf(hdr).clickMenuItem(R.id.hdr_preferences);
		screen = Screens.follow(hdr, HDRPreferences.class);
	}

	private Preference find(String key) {
		return screen.getPreferenceScreen().findPreference(key);
	}

	private String summary(String key) {
		return find(key).getSummary().toString();
	}

	/** Taps the preference's row in the list, as a user does. */
	private void click(String key) {
		// Finds the row by identity with the preference object, then clicks that row's position
		// with no view.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == find(key))
				list.performItemClick(null, i, adapter.getItemId(i));
		Screens.idle();
	}

	/** Opens a list preference and picks the entry with the given label. */
	private void choose(String key, String entry) {
		click(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// Each dialog row is matched by its toString and clicked at its own position, with that
		// position as the id.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i).toString().equals(entry))
				list.performItemClick(null, i, i);
		Screens.idle();
		assertFalse(dialog.isShowing());
	}
}
