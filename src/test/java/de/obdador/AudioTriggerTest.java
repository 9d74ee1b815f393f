/*
 * Tests the audio trigger under Robolectric. setUp fakes the microphone: each read waits about 5
 * ms, then returns either the error code or a buffer whose only nonzero sample is level. The fake
 * also counts reads and keeps the AudioRecord it read for. A PCM listener counts each written
 * buffer as a shot. The tests open Remote or Timer, work the warning, setup and waiting dialogs,
 * and use await to move the main looper on while the reading thread runs in real time. They check
 * crossing direction, delay, repeat, cancel, read errors and limits that overflow an int.
 */
package de.obdador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import de.obdador.plus.R;

/** The audio trigger from the screens' menus; the microphone reads a level the test sets. */
@RunWith(RobolectricTestRunner.class)
public class AudioTriggerTest {

	/**
	 * These fields are volatile because the reading thread and the test thread both use them.
	 */
	private volatile short level;
	private volatile int reads;
	private volatile int error;
	private volatile AudioRecord record;
	private int shots;
	/**
	 * Every PCM buffer written counts as one shot, so the tests only compare against zero or
	 * against an earlier count.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (track, data, format) -> shots++;

	@Before
	public void setUp() {
		SignalTrackFactory.CONTROL_TYPE = -1;
		ShadowAudioTrack.addAudioDataListener(pcm);
		// The source applies to every AudioRecord the code creates during the test.
		ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// Kept so a test can check, after a cancel or an error, that the recorder was
				// released.
				record = rec;
				try {
					// Slows the reads so the test's loops see a steady stream of them; if
					// interrupted, the read returns no samples.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return 0;
				}
				// A nonzero error is returned in place of a sample count, as a failed read.
				if (error != 0)
					return error;
				// The buffer is cleared first, so the only nonzero sample is the level.
				Arrays.fill(buffer, offset, offset + size, (short) 0);
				buffer[offset] = level;
				// Only successful reads are counted, so reads shows whether sampling continues.
				reads++;
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		// The listener is registered statically, so it is removed to keep later tests from
		// counting into this instance.
		ShadowAudioTrack.removeAudioDataListener(pcm);
	}

	/**
	 * Waits for up to 300 rounds: about 6 s of looper time and 3 s of real time.
	 */
	private static boolean await(BooleanSupplier done) {
		return await(300, done);
	}

	/**
	 * Always runs all 30 rounds (600 ms of looper time) so pending work can finish.
	 */
	private static void settle() {
		await(30, () -> false);
	}

	/** Lets the microphone thread run while the main looper's clock moves on, until done. */
	private static boolean await(int rounds, BooleanSupplier done) {
		// The condition is checked before each round, and its last value is the result.
		for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return done.getAsBoolean();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		Screens.idle();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Remote: warning, live level, upward crossing fires after the delay, repeat, cancel. */
	@Test
	public void remoteFiresOnCrossingRepeatsAndCancels() {
		Remote remote = Screens.open(Screens.start().get(), R.id.btn_remote, Remote.class);
		shadowOf(remote).clickMenuItem(R.id.remote_option_audio);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) warning.findViewById(R.id.chkbx_audio_trigger_warning_show)).setChecked(false);
		click(warning, AlertDialog.BUTTON_POSITIVE);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		level = 500;
		assertTrue("the dialog shows the level", await(() -> text(dialog, R.id.tv_audioTriggerCurr).equals("Current level: 500")));

		((EditText) dialog.findViewById(R.id.et_audioTriggerDelay)).setText("300");
		((RadioButton) dialog.findViewById(R.id.rbtn_audioTriggerRepeated)).setChecked(true);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isShowing());
		// The limit is checked over 20 further reads at level 500.
		int r = reads;
		await(() -> reads > r + 20);
		assertEquals("no shot below the limit", 0, shots);

		// Crossing upward closes the waiting dialog at once, while the shot waits out the 300 ms
		// delay.
		level = 3000;
		assertTrue(await(() -> !waiting.isShowing()));
		assertEquals("the delay holds the shot back", 0, shots);
		assertTrue("the shot fires after the delay", await(() -> shots > 0));

		// Falling back below the limit opens the waiting dialog again, because repeat was chosen.
		level = 500;
		assertTrue("repeat arms the trigger again", await(() -> waiting.isShowing()));
		int first = shots;
		level = 3000;
		assertTrue("a second crossing fires again", await(() -> shots > first));

		level = 500;
		assertTrue(await(() -> waiting.isShowing()));
		click(waiting, AlertDialog.BUTTON_NEGATIVE);
		settle();
		// One read may already be running when the count is taken, so one extra read is allowed.
		int before = reads;
		level = 3000;
		settle();
		assertTrue("cancel stops the microphone", reads <= before + 1);
		assertTrue("and releases it", await(() -> record.getState() == AudioRecord.STATE_UNINITIALIZED));

		// The warning was unchecked earlier, so the setup dialog, with its level view, opens
		// directly.
		shadowOf(remote).clickMenuItem(R.id.remote_option_audio);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue("an unchecked warning does not come again", again.findViewById(R.id.tv_audioTriggerCurr) != null);
		((EditText) again.findViewById(R.id.et_audioTriggerValue)).setText("");
		click(again, AlertDialog.BUTTON_POSITIVE);
		assertEquals("an empty limit counts as 0", 0,
				PreferenceManager.getDefaultSharedPreferences(remote).getInt(AudioTrigger.PREF_KEY_AUDIO_TRIGGER_LIMIT, -1));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
	}

	/** Remote: a failed read shows the error and frees the microphone, the next start samples again; numbers too large for an int start. */
	@Test
	public void readErrorFreesMicrophoneAndLargeNumbersStart() {
		// Turns the warning off so the menu opens the setup dialog straight away.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(AudioTrigger.PREF_KEY_SHOW_WARNING, false).commit();
		Remote remote = Screens.open(Screens.start().get(), R.id.btn_remote, Remote.class);
		shadowOf(remote).clickMenuItem(R.id.remote_option_audio);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		await(() -> reads > 5);
		// Keeps the failing recorder, since a later start replaces record.
		AudioRecord failed = record;
		error = AudioRecord.ERROR_INVALID_OPERATION;
		assertTrue("the error is shown", await(() -> "The microphone failed.".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue("the dialog closes and the microphone is freed", await(() -> !dialog.isShowing() && failed.getState() == AudioRecord.STATE_UNINITIALIZED));

		// Clears the error so the next start reads normally again.
		error = 0;
		shadowOf(remote).clickMenuItem(R.id.remote_option_audio);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		level = 700;
		assertTrue("the next start samples again", await(() -> text(again, R.id.tv_audioTriggerCurr).equals("Current level: 700")));
		((EditText) again.findViewById(R.id.et_audioTriggerValue)).setText("99999999999");
		((EditText) again.findViewById(R.id.et_audioTriggerDelay)).setText("99999999999");
		click(again, AlertDialog.BUTTON_POSITIVE);
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isShowing());
		assertEquals(Integer.MAX_VALUE, PreferenceManager.getDefaultSharedPreferences(remote).getInt(AudioTrigger.PREF_KEY_AUDIO_TRIGGER_LIMIT, 0));
		assertEquals(Integer.MAX_VALUE, PreferenceManager.getDefaultSharedPreferences(remote).getInt(AudioTrigger.PREF_KEY_AUDIO_TRIGGER_DELAY, 0));
		click(waiting, AlertDialog.BUTTON_NEGATIVE);
	}

	/** Timer: no delay row, a downward crossing fires once; a checked warning comes again. */
	@Test
	public void timerDownwardCrossingOnceAndWarningAgain() {
		Timer timer = Screens.open(Screens.start().get(), R.id.btn_timer, Timer.class);
		shadowOf(timer).clickMenuItem(R.id.timer_option_audio);
		// Accepts the warning with its box left checked, so it returns at the end of the test.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.audio_trigger_delay_row).getVisibility());
		((RadioButton) dialog.findViewById(R.id.rbtn_audioTriggerDown)).setChecked(true);
		((EditText) dialog.findViewById(R.id.et_audioTriggerValue)).setText("1000");
		// Starts above the limit of 1000, so the first readings after OK begin high and then fall.
		level = 3000;
		await(() -> reads > 20);
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		AlertDialog waiting = ShadowAlertDialog.getLatestAlertDialog();
		// Falling to 2000 stays above 1000, so there is no shot until the level drops to 200.
		level = 2000;
		await(() -> reads > 60);
		assertEquals("falling above the limit does not fire", 0, shots);
		level = 200;
		assertTrue("the timer's shot fires", await(() -> shots > 0));
		// The Timer's start button becomes enabled again once the shot has fired.
		assertTrue(await(() -> timer.findViewById(R.id.btn_start_timer).isEnabled()));
		int before = reads;
		settle();
		assertTrue("once stops the microphone", reads <= before + 1);
		assertFalse(waiting.isShowing());

		shadowOf(timer).clickMenuItem(R.id.timer_option_audio);
		assertTrue("a checked warning comes again",
				ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.chkbx_audio_trigger_warning_show) != null);
	}
}
