/*
 * Tests the light trigger using Robolectric's sensor manager. setUp creates a light sensor, and a
 * test adds it to the manager only when a sensor should exist. read sends one lux value to the
 * registered listeners and idles. wait moves the main looper's clock on, so delays and rearming
 * happen without real sleeps. Each PCM buffer written counts as a shot. The tests cover saved
 * settings, strict limits in both directions, delay, repeat, once, cancel and back.
 */
package de.obdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/** The light trigger from the screens' menus, fed by Robolectric's sensor manager. */
@RunWith(RobolectricTestRunner.class)
public class LightTriggerTest {

	private int shots;
	private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> shots++;
	/**
	 * A new sensor for each test; the manager only knows it after addSensor.
	 */
	private Sensor light;

	@Before
	public void setUp() {
		SignalTrackFactory.CONTROL_TYPE = -1;
		ShadowAudioTrack.addAudioDataListener(pcm);
		light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(pcm);
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Delivers one reading to every listener, then runs the main looper so the trigger can react.
	 */
	private void read(float lux) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { lux }).build());
		Screens.idle();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Screens.idle();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void wait(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Remote: saved settings shown, live reading, upward limit with delay, repeated, then cancel. */
	@Test
	public void remoteFiresAfterDelayRepeatsAndCancels() {
		// The stored settings (upward, limit 50, delay 300, repeated) should appear in the dialog.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(LightTrigger.PREF_KEY_LIGHT_TRIGGER_DIR, true).putInt(LightTrigger.PREF_KEY_LIGHT_TRIGGER_LIMIT, 50)
				.putInt(LightTrigger.PREF_KEY_LIGHT_TRIGGER_DELAY, 300).putBoolean(LightTrigger.PREF_KEY_LIGHT_TRIGGER_ONCE, false).commit();
		shadowOf(sensors()).addSensor(light);
		Remote remote = Screens.open(Screens.start().get(), R.id.btn_remote, Remote.class);

		shadowOf(remote).clickMenuItem(R.id.remote_option_light);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(((RadioButton) dialog.findViewById(R.id.rbtn_lightTriggerUp)).isChecked());
		assertEquals("50", text(dialog, R.id.et_lightTriggerValue));
		assertEquals("300", text(dialog, R.id.et_lightTriggerDelay));
		assertTrue(((RadioButton) dialog.findViewById(R.id.rbtn_lightTriggerRepeated)).isChecked());
		// 42.7 shows as 42, so the displayed value drops the fraction.
		read(42.7f);
		assertEquals("Current light: 42", text(dialog, R.id.tv_lightTriggerCurr));
		((EditText) dialog.findViewById(R.id.et_lightTriggerValue)).setText("80");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isShowing());
		assertEquals(80, PreferenceManager.getDefaultSharedPreferences(remote).getInt(LightTrigger.PREF_KEY_LIGHT_TRIGGER_LIMIT, 0));

		// Readings of 70 and 80 do not fire: an upward crossing needs a value above 80.
		read(70);
		read(80);
		wait(1000);
		assertEquals("no shot below or at the limit", 0, shots);
		read(90);
		assertFalse(waiting.isShowing());
		// The shot has not fired at 250 ms but has at 350 ms, consistent with the 300 ms delay.
		wait(250);
		assertEquals("the delay holds the shot back", 0, shots);
		wait(100);
		assertTrue("the shot fires after the delay", shots > 0);

		int first = shots;
		// After the shot, repeat opens the waiting dialog again within 600 ms.
		wait(600);
		assertTrue("repeat arms the trigger again", waiting.isShowing());
		read(95);
		wait(400);
		assertTrue("the second reading fires again", shots > first);

		wait(600);
		assertTrue(waiting.isShowing());
		click(waiting, AlertDialog.BUTTON_NEGATIVE);
		int before = shots;
		// After cancel, a reading far above the limit gives no shot and no sensor listener
		// remains.
		read(200);
		wait(1000);
		assertEquals("cancel stops listening", before, shots);
		assertTrue(shadowOf(sensors()).getListeners().isEmpty());
	}

	/** Remote: back on the setup dialog stops the live reading; a lone point counts as 0; back in a repeated shot's delay drops it. */
	@Test
	public void backStopsReadingPointCountsAsZeroBackDropsDelayedShot() {
		// No limit is stored; the dialog's limit field is overwritten with "." below.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(LightTrigger.PREF_KEY_LIGHT_TRIGGER_DIR, true)
				.putInt(LightTrigger.PREF_KEY_LIGHT_TRIGGER_DELAY, 300).putBoolean(LightTrigger.PREF_KEY_LIGHT_TRIGGER_ONCE, false).commit();
		shadowOf(sensors()).addSensor(light);
		Remote remote = Screens.open(Screens.start().get(), R.id.btn_remote, Remote.class);
		shadowOf(remote).clickMenuItem(R.id.remote_option_light);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.onBackPressed();
		Screens.idle();
		assertFalse(dialog.isShowing());
		assertTrue("back stops the live reading", shadowOf(sensors()).getListeners().isEmpty());

		shadowOf(remote).clickMenuItem(R.id.remote_option_light);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_lightTriggerValue)).setText(".");
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isShowing());
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(remote).getInt(LightTrigger.PREF_KEY_LIGHT_TRIGGER_LIMIT, -1));
		// Any light above 0 fires; within 1000 ms the shot has passed and the waiting dialog is
		// back.
		read(1);
		wait(1000);
		assertTrue("a limit of 0 fires on any light", shots > 0 && waiting.isShowing());
		int before = shots;
		// This reading starts another delay, and pressing back on Remote inside it cancels the
		// shot.
		read(1);
		remote.onBackPressed();
		wait(1000);
		assertEquals("back during the delay drops the shot", before, shots);
		assertFalse(waiting.isShowing());
	}

	/** No sensor gives a message; Timer has no delay; downward limit is strict; once stays off. */
	@Test
	public void noSensorMessageAndTimerDownOnce() {
		// No sensor has been added yet, so HDR's light menu shows a message instead of a dialog.
		android.app.Activity main = Screens.start().get();
		HDR hdr = Screens.open(main, R.id.btn_hdr, HDR.class);
		shadowOf(hdr).clickMenuItem(R.id.hdr_option_light);
		assertEquals("This device has no light sensor.", ShadowToast.getTextOfLatestToast());
		hdr.finish();

		shadowOf(sensors()).addSensor(light);
		Timer timer = Screens.open(main, R.id.btn_timer, Timer.class);
		shadowOf(timer).clickMenuItem(R.id.timer_option_light);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.light_trigger_delay_row).getVisibility());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing fires at 100 or 150; 99 is the first reading to fire, so at this limit the
		// downward check is strict.
		read(100);
		read(150);
		assertEquals(0, shots);
		read(99);
		// Timer has no delay, so the shot fires during read's idle with no clock advance.
		assertTrue("the timer's shot fires at once", shots > 0);
		wait(2000);
		assertFalse("once does not arm again", waiting.isShowing());
		// With once, later readings below the limit add no shots.
		int before = shots;
		read(10);
		wait(1000);
		assertEquals(before, shots);
	}
}
