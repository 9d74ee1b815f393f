/*
 * Places the WidgetS widget through Robolectric's AppWidgetManager shadow, taps it and hands the
 * resulting broadcast to its receiver, then checks the PCM written to AudioTrack. The listener
 * keeps a copy of each write and the music volume at that moment, so one tap shows both the signal
 * and that the volume is at its maximum while it plays and back to the old value after.
 */
package de.obdador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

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
import de.obdador.plus.WidgetS;

/** The home-screen widget: a tap fires the shutter with the saved settings. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final List<byte[]> pcm = new ArrayList<>();
	private final List<Integer> volumes = new ArrayList<>();
	private AudioManager audio;
	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
		pcm.add(data.clone());
		volumes.add(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	};

	@Before
	public void setUp() {
		SignalTrackFactory.CONTROL_TYPE = -1;
		// The listener registry is static, so the listener is added before and removed after each
		// test.
		ShadowAudioTrack.addAudioDataListener(listener);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(listener);
	}

	/** Taps the placed widget and hands the broadcast its PendingIntent sends to the receiver it names, as the system does. */
	private static void tap(Context context, int id) throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		shadowOf(manager).getViewFor(id).findViewById(R.id.widget_s).performClick();
		Screens.idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the tap's, after the update sent when the widget was placed.
		Intent tap = sent.get(sent.size() - 1);
		// The receiver named by the intent's component is built with its no-argument constructor
		// and called directly.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(tap.getComponent().getClassName()).getDeclaredConstructor().newInstance();
		receiver.onReceive(context, tap);
	}

	@Test
	public void tapPlaysTheShutterWithTheSavedSettingsAtFullVolume() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString("pref_camera", "0").commit();
		audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// A volume of 4, below the maximum, makes both the raise during play and the restore after
		// it visible.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);

		// Placing the widget sends APPWIDGET_UPDATE; WidgetS.onUpdate wires the tap.
		int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetS.class, R.layout.widget_s);
		tap(context, id);
		// With camera "0" one tap makes exactly one write, byte for byte equal to
		// RemoteTest.CANON.
		assertEquals(1, pcm.size());
		assertArrayEquals(RemoteTest.CANON, pcm.get(0));
		assertEquals(List.of(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), volumes);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Cable A with "focus then shutter": the focus head, then the one-shot bulb signal.
		prefs.edit().putString("pref_control_type", "1").putString("pref_trigger", "2").commit();
		pcm.clear();
		tap(context, id);
		// The expected write is the 100 ms focus head followed by the one-shot bulb signal, joined
		// into one array, so both must go out in a single write.
		byte[] head = new WavSignalTrack("", 3, SignalTrack.TYPE_CABLE_A_R, 44100, 1000, new double[] { 100 }).data;
		byte[] shot = new WavSignalTrack("", 3, SignalTrack.TYPE_CABLE_A_LR, 44100, 1000, new double[] { SignalTrackFactory.ONE_SHOT_MILLIS }).data;
		byte[] expected = java.util.Arrays.copyOf(head, head.length + shot.length);
		System.arraycopy(shot, 0, expected, head.length, shot.length);
		assertArrayEquals(expected, pcm.get(0));
	}
}
