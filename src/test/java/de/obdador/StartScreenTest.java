/*
 * Drives MainActivity under Robolectric from a fresh launch: the licence dialog and its three ways
 * out, the start screen's title and four buttons, the mapping of an old control-type setting, and
 * the options menu. Every test reads and writes the application's default shared preferences, and
 * each check that needs a first start builds a new MainActivity.
 */
package de.obdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.obdador.plus.R;

/** Licence, start screen and main menu, as a user meets them from the program's start. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * CONTROL_TYPE is a static field, so it outlives one test's activities; putting it back to -1
	 * before each test keeps one test's control type from reaching the next.
	 */
	@Before
	public void freshTracks() {
		SignalTrackFactory.CONTROL_TYPE = -1;
	}

	@Test
	public void licenceShowsAssetAndAcceptRefuseOrCancelDecide() throws Exception {
		String text;
		try (InputStream in = context.getAssets().open("eula_plus")) {
			// The \A delimiter matches only the start of input, so next() returns the whole asset
			// as one token, decoded as ISO-8859-1; the dialog must show exactly this text.
			text = new Scanner(in, StandardCharsets.ISO_8859_1.name()).useDelimiter("\\A").next();
		}

		MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertEquals(text, shadowOf(eula).getMessage().toString());
		// Screens.idle() runs after each button or cancel here, before isFinishing is read.
		eula.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screens.idle();
		assertTrue(refused.isFinishing());

		MainActivity cancelled = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Cancelling the dialog without a button counts as a refusal and also finishes the
		// activity.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		Screens.idle();
		assertTrue(cancelled.isFinishing());

		MainActivity accepted = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertFalse(accepted.isFinishing());
		// Accepting leaves the activity running and is remembered, as Eula.accepted reports.
		assertTrue(Eula.accepted(context));

		// reset() clears the latest dialog, so null after this launch shows that an accepted
		// licence is not asked again.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void defaultStartScreenOpensTheFourScreens() {
		MainActivity main = Screens.start().get();
		assertEquals("Infrared (Pentax)", main.getTitle().toString());
		// no IR blaster under Robolectric: detection falls back to the audio dongle
		assertEquals("0", prefs.getString("pref_ir_hardware", null));

		// Screens.open taps each button on the same MainActivity and yields the screen it opens as
		// the given class.
		Screens.open(main, R.id.btn_remote, Remote.class);
		Screens.open(main, R.id.btn_timer, Timer.class);
		Screens.open(main, R.id.btn_random, Random.class);
		Screens.open(main, R.id.btn_hdr, HDR.class);
	}

	@Test
	public void legacyTypeBecomesCable() {
		// Only the old pref_type key is set; the start maps its "2" to control type "1" with cable
		// hardware "1", shown as Cable S.
		prefs.edit().putString("pref_type", "2").commit();
		ActivityController<MainActivity> controller = Screens.start();
		MainActivity main = controller.get();
		assertEquals("1", prefs.getString("pref_control_type", null));
		assertEquals("1", prefs.getString("pref_cable_hardware", null));
		assertEquals("Cable S", main.getTitle().toString());

		// legacy "1" is cable A; the screen is read again on every resume
		prefs.edit().remove("pref_control_type").putString("pref_type", "1").commit();
		// Pausing and resuming the same controller triggers the reread, and this time "1" becomes
		// cable hardware "0".
		controller.pause().resume();
		assertEquals("0", prefs.getString("pref_cable_hardware", null));
		assertEquals("Cable A", main.getTitle().toString());
	}

	@Test
	public void mainMenuOpensSettingsInfoAndExits() throws Exception {
		MainActivity main = Screens.start().get();

		shadowOf(main).clickMenuItem(R.id.preferences);
		Screens.follow(main, Preferences.class);

		shadowOf(main).clickMenuItem(R.id.info);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		assertTrue(shadowOf(info).getTitle().toString().endsWith(" " + version));
		WebView web = info.findViewById(R.id.infowebview);
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals("file:///android_asset/info_plus.htm", url);
		// Opening and closing the path after the asset prefix throws, and so fails the test, if
		// the loaded page is not among the assets.
		context.getAssets().open(url.substring("file:///android_asset/".length())).close();

		shadowOf(main).clickMenuItem(R.id.exit);
		assertTrue(main.isFinishing());
	}
}
