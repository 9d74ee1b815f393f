/*
 * Opens the ND calculator dialog from the Timer, HDR and Random menus and picks a filter and a
 * base speed by list position. The tests check the combination and result shown, and what Apply
 * writes back to each screen or refuses. open and pick both work on the latest AlertDialog, and
 * pick can be called again on an open dialog to change both choices. The last test clears the
 * stored filter choice to check an empty list.
 */
package de.obdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/** The ND calculator from the Timer, HDR and Random menus. */
@RunWith(RobolectricTestRunner.class)
public class NDCalculatorTest {

	private Activity main;

	@Before
	public void setUp() {
		// Set before the start screen opens, so each test begins from the same value.
		SignalTrackFactory.CONTROL_TYPE = -1;
		main = Screens.start().get();
	}

	/** Opens the calculator from the menu and picks a filter and a base speed by their list positions. */
	private static AlertDialog open(Activity screen, int menuId, int filter, int speed) {
		shadowOf(screen).clickMenuItem(menuId);
		return pick(ShadowAlertDialog.getLatestAlertDialog(), filter, speed);
	}

	/**
	 * The row view is passed as null and the position doubles as the row id.
	 */
	private static AlertDialog pick(AlertDialog dialog, int filter, int speed) {
		((ListView) dialog.findViewById(R.id.nd_filter)).performItemClick(null, filter, filter);
		((ListView) dialog.findViewById(R.id.nd_times)).performItemClick(null, speed, speed);
		return dialog;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Timer: ND400 at 8'' gives 3200 s, shown and applied to the shutter fields. */
	@Test
	public void timerAppliesExposureToShutter() {
		Timer timer = Screens.open(main, R.id.btn_timer, Timer.class);
		AlertDialog dialog = open(timer, R.id.timer_option_nd, 5, 15);
		// ND400 at 8 seconds: 400 times 8 is 3200 s, or 53 min 20 s. Apply writes 53 to the
		// minutes field and 20 to the seconds field.
		assertEquals("ND400 at 8''", text(dialog, R.id.nd_result_combo));
		assertEquals("3200''", text(dialog, R.id.nd_result_seconds));
		assertEquals("00h 53m 20s", text(dialog, R.id.nd_result_time));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("53", text(timer, R.id.shutter_minutes));
		assertEquals("20", text(timer, R.id.shutter_seconds));
	}

	/** HDR: short results snap to a listed speed; too long is refused; Apply picks the nearest middle time. */
	@Test
	public void hdrRefusesTooLongAndSetsNearestMiddleTime() {
		HDR hdr = Screens.open(main, R.id.btn_hdr, HDR.class);
		AlertDialog dialog = open(hdr, R.id.hdr_option_nd, 2, 7);
		// 8 times 1/30 is about 0.27 s, shown as the listed speed 1/4; being under a second, the
		// clock reads all zeros.
		assertEquals("ND8 at 1/30", text(dialog, R.id.nd_result_combo));
		assertEquals("1/4", text(dialog, R.id.nd_result_seconds));
		assertEquals("00h 00m 00s", text(dialog, R.id.nd_result_time));

		// These positions give more than 15 minutes; the toast appears and the dialog stays open
		// so another pick can follow.
		pick(dialog, 6, 17);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("The exposure is longer than 15 minutes.", ShadowToast.getTextOfLatestToast());
		assertTrue("a refused exposure keeps the dialog open", dialog.isShowing());

		pick(dialog, 3, 13);
		// 32 s is not an entry of the HDR time spinner, so Apply selects 30 sec and says the
		// nearest time was set.
		assertEquals("32''", text(dialog, R.id.nd_result_seconds));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("30 sec", ((Spinner) hdr.findViewById(R.id.spnr_hdrTime)).getSelectedItem().toString());
		assertEquals("The exact time is not in the list, the nearest time was set.", ShadowToast.getTextOfLatestToast());
	}

	/** Random: under a second is refused with its message; 32 s goes to the shutter fields. */
	@Test
	public void randomRefusesTooShortAndAppliesShutter() {
		Random random = Screens.open(main, R.id.btn_random, Random.class);
		AlertDialog dialog = open(random, R.id.random_option_nd, 0, 0);
		// 2 times 1/4000 is 1/2000 s, below one second, so Apply refuses it and the dialog stays.
		assertEquals("ND2 at 1/4000", text(dialog, R.id.nd_result_combo));
		assertEquals("1/2000", text(dialog, R.id.nd_result_seconds));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("The exposure must be at least 1 second.", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		pick(dialog, 4, 11);
		// 64 times 1/2 is 32 s, under a minute, so the minutes field gets 00 and the seconds 32.
		assertEquals("ND64 at 1/2", text(dialog, R.id.nd_result_combo));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("00", text(random, R.id.shutter_minutes));
		assertEquals("32", text(random, R.id.shutter_seconds));
	}

	/** With every filter cleared in the settings, the calculator opens empty and applies nothing. */
	@Test
	public void noFilterChosenOpensEmpty() {
		// An empty string stored as the filter setting leaves the filter list with no rows. Apply
		// then changes nothing and the dialog stays open.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("pref_nd_filter", "").commit();
		Timer timer = Screens.open(main, R.id.btn_timer, Timer.class);
		shadowOf(timer).clickMenuItem(R.id.timer_option_nd);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, ((ListView) dialog.findViewById(R.id.nd_filter)).getCount());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(dialog.isShowing());
		assertEquals("00", text(timer, R.id.shutter_seconds));
	}
}
