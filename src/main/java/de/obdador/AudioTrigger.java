/*
 * Fires a TriggerListener when the microphone level crosses a threshold. start may first show a
 * warning, and then doStart opens a parameter dialog while a MicListener is already sampling.
 * During that time onAmplitude runs in display mode and shows the recent peak level. Pressing
 * start saves the settings, sets isInTriggerMode and shows a waiting dialog. From then on
 * onAmplitude compares each reading with the previous one and, on a crossing, posts mStartTask,
 * optionally after a delay. activate, deactivate and the callbacks share the sampler and the mode
 * flag, and restart re-enters trigger mode with the saved settings without any dialog.
 */
package de.obdador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.obdador.plus.R;

public class AudioTrigger implements Trigger, MicListener.AudioAmplitudeListener {
	public static final String PREF_KEY_AUDIO_TRIGGER_DIR = "PREF_KEY_AUDIO_TRIGGER_DIR";
	public static final String PREF_KEY_AUDIO_TRIGGER_LIMIT = "PREF_KEY_AUDIO_TRIGGER_LIMIT";
	public static final String PREF_KEY_AUDIO_TRIGGER_DELAY = "PREF_KEY_AUDIO_TRIGGER_DELAY";
	public static final String PREF_KEY_AUDIO_TRIGGER_ONCE = "PREF_KEY_AUDIO_TRIGGER_ONCE";
	public static final String PREF_KEY_SHOW_WARNING = "PREF_KEY_SHOW_WARNING";

	/**
	 * Created lazily by activate and set back to null by deactivate(true), so a non-null value
	 * means a sampler exists.
	 */
	private MicListener micListener = null;
	private Activity parent;
	private TriggerListener listener;
	private SharedPreferences prefs;
	/**
	 * Trigger settings, copied from the parameter dialog when its start button is pressed; restart
	 * reuses them unchanged.
	 */
	private boolean triggerDirUp;
	private int triggerValue;
	private int delayValue;
	private boolean triggerOnce;
	private boolean isInTriggerMode = false;
	/**
	 * Previous amplitude; a trigger needs it on the other side of triggerValue from the new
	 * reading.
	 */
	private short lastReading = 0;
	/**
	 * Peak and count of readings for the live display built by mDisplayTask.
	 */
	private short maxReading = 0;
	private short readings = 0;
	private Dialog waitForTrigger;
	private TextView audioTriggerCurrValue;
	private Dialog paramDialog;
	/**
	 * When false the delay row is hidden and triggers are posted without waiting.
	 */
	private boolean hasDelay = false;
	
	/**
	 * Bound to the constructing thread's looper, so both tasks run there whatever thread delivers
	 * the amplitudes.
	 */
	private Handler mHandler = new Handler();

	private Runnable mStartTask = new Runnable() {
		public void run() {
			// Passes the inverse of triggerOnce, so it is true when the repeated option was
			// chosen.
			listener.onTrigger(AudioTrigger.this, !triggerOnce);
		}
	};

	private Runnable mDisplayTask = new Runnable() {
		public void run() {
			if (lastReading > maxReading) {
				maxReading = lastReading;
			}
			// show the peak of the last readings
			if (++readings > 10) {
				audioTriggerCurrValue.setText(parent.getString(R.string.audio_trigger_curr_value)
						+ String.valueOf(maxReading));
				maxReading = 0;
				readings = 0;
			}
		}
	};

	public AudioTrigger(TriggerListener triggerListener, boolean withDelay) {
		listener = triggerListener;
		// The listener must also be the Activity that owns the dialogs; any other type fails this
		// cast.
		parent = (Activity) triggerListener;
		hasDelay = withDelay;
		prefs = PreferenceManager.getDefaultSharedPreferences(parent);
		
		waitForTrigger = new AlertDialog.Builder(parent)
				.setTitle(parent.getString(R.string.option_audio_trigger))
				.setIcon(R.drawable.mic)
				.setMessage(parent.getString(R.string.audio_trigger_waiting))
				.setNegativeButton(parent.getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							// Cancelling the wait clears the trigger in the listener and stops
							// sampling.
							public void onClick(DialogInterface dialog, int which) {
								listener.setTrigger(null);
								deactivate(true);
							}
						}).create();

		// Back or an outside touch does the same as the cancel button.
		waitForTrigger.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.setTrigger(null);
				deactivate(true);
			}
		});
	}
	
	public void start() {
		// Defaults to true, so the warning keeps appearing until Ok is pressed with the checkbox
		// unticked.
		boolean showWarning = prefs.getBoolean(PREF_KEY_SHOW_WARNING,true);
		if (showWarning) {
			// show warning first
			View dialogView = LayoutInflater.from(parent).inflate(
					R.layout.audio_trigger_warning, null);
			final CheckBox chk = (CheckBox) dialogView
					.findViewById(R.id.chkbx_audio_trigger_warning_show);
			Dialog warnDialog = new AlertDialog.Builder(parent)
					.setTitle(parent.getString(R.string.audio_trigger_warning_title))
					.setIcon(R.drawable.info)
					.setView(dialogView)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean(PREF_KEY_SHOW_WARNING, chk.isChecked());
							editor.commit();
							// Only the Ok button goes on to the parameter dialog.
							doStart();
						}
					}).create();
			warnDialog.show();
		} else {
			doStart();
		}
	}
	
	public void doStart() {
		View dialogView = LayoutInflater.from(parent).inflate(
				R.layout.audio_trigger, null);
		audioTriggerCurrValue = (TextView) dialogView
				.findViewById(R.id.tv_audioTriggerCurr);
		final RadioButton btnUp = (RadioButton) dialogView
				.findViewById(R.id.rbtn_audioTriggerUp);
		final RadioButton btnDown = (RadioButton) dialogView
				.findViewById(R.id.rbtn_audioTriggerDown);
		// Prefill from saved settings; the defaults are rising direction, level 1000, delay 0 and
		// a single trigger.
		if (prefs.getBoolean(PREF_KEY_AUDIO_TRIGGER_DIR, true)) {
			btnUp.setChecked(true);
		} else {
			btnDown.setChecked(true);
		}
		final EditText value = (EditText) dialogView.findViewById(R.id.et_audioTriggerValue);
		value.setText(String.valueOf(prefs.getInt(PREF_KEY_AUDIO_TRIGGER_LIMIT, 1000)));
		final EditText delay = (EditText) dialogView.findViewById(R.id.et_audioTriggerDelay);
		if (hasDelay) {
			delay.setText(String.valueOf(prefs.getInt(PREF_KEY_AUDIO_TRIGGER_DELAY, 0)));
		} else {
			TableRow delayRow = (TableRow) dialogView.findViewById(R.id.audio_trigger_delay_row);
			delayRow.setVisibility(View.GONE);
			View delaySpacing = dialogView.findViewById(R.id.audio_trigger_delay_spacing);
			delaySpacing.setVisibility(View.GONE);
		}
		final RadioButton btnOnce = (RadioButton) dialogView
				.findViewById(R.id.rbtn_audioTriggerOnce);
		final RadioButton btnRepeat = (RadioButton) dialogView
				.findViewById(R.id.rbtn_audioTriggerRepeated);
		if (prefs.getBoolean(PREF_KEY_AUDIO_TRIGGER_ONCE, true)) {
			btnOnce.setChecked(true);
		} else {
			btnRepeat.setChecked(true);
		}
		
		paramDialog = new AlertDialog.Builder(parent)
				.setTitle(parent.getString(R.string.option_audio_trigger))
				.setIcon(R.drawable.mic)
				.setView(dialogView)
				.setPositiveButton(parent.getString(R.string.button_start),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								triggerDirUp = btnUp.isChecked();
								triggerValue = Trigger.parseNonNegative(value.getText().toString());
								// Without a delay, delayValue keeps its last value and the stored
								// delay is left as it is.
								if (hasDelay) {
									delayValue = Trigger.parseNonNegative(delay.getText().toString());
								}
								triggerOnce = btnOnce.isChecked();
								// Save settings
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean(PREF_KEY_AUDIO_TRIGGER_DIR,triggerDirUp);
								editor.putInt(PREF_KEY_AUDIO_TRIGGER_LIMIT,triggerValue);
								if (hasDelay)
									editor.putInt(PREF_KEY_AUDIO_TRIGGER_DELAY,delayValue);
								editor.putBoolean(PREF_KEY_AUDIO_TRIGGER_ONCE,triggerOnce);
								editor.commit();
								// Let's go
								isInTriggerMode = true;
								// The positive button also closes the parameter dialog, while the
								// sampler started by activate(true) keeps running and now feeds
								// trigger mode.
								waitForTrigger.show();
							}
						})
				.setNegativeButton(parent.getString(R.string.dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deactivate(true);
							}
						}).create();
		paramDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				deactivate(true);
			}
		});
		// Sampling starts before the dialog appears so the live level is visible while the user
		// picks a threshold.
		activate(true);
		paramDialog.show();
	}
	
	public void restart() {
		// Reuses a running sampler or, after a single trigger disposed of it, creates a new one,
		// then enters trigger mode straight away with the saved settings.
		activate(false);
		waitForTrigger.show();
	}

	private void activate(boolean paramMode) {
		if (micListener==null) {
			micListener = new MicListener();
			micListener.startSampling(this);
		}
		if (paramMode) {
			isInTriggerMode = false;
		} else {
			isInTriggerMode = true;
		}
	}

	public void deactivate(boolean doStop) {
		// With doStop false only trigger mode ends; sampling goes on and readings return to the
		// display task.
		isInTriggerMode = false;
		if (micListener!=null && doStop) {
			micListener.stopSampling();
			micListener = null;
		}
	}

	public void onAmplitude(short amplitude) {
		if (isInTriggerMode) {
			// trigger mode
			boolean triggered = (triggerDirUp && amplitude > triggerValue && lastReading < triggerValue)
					|| (!triggerDirUp && amplitude < triggerValue && lastReading > triggerValue);
			if (triggered) {
				deactivate(false); // leave trigger mode as long as we do not call restart()
				// Drops a start still pending from an earlier trigger so only one onTrigger is
				// queued.
				mHandler.removeCallbacks(mStartTask);
				if (hasDelay) {
					// postDelayed takes milliseconds, so the delay setting is in milliseconds.
					mHandler.postDelayed(mStartTask, delayValue);
				} else {
					mHandler.post(mStartTask);
				}
				if (triggerOnce) {
					deactivate(true); // stop sampling and dispose of sampler
				}
				// dismiss does not run the cancel listener, so setTrigger(null) is not called
				// here.
				waitForTrigger.dismiss();
			}
			// Stored after the test so the next reading is compared with this one.
			lastReading = amplitude;
		} else {
			// Display-mode readings also update lastReading, so the first trigger-mode comparison
			// uses the last displayed value.
			lastReading = amplitude;
			// display mode
			mHandler.post(mDisplayTask);
		}
	}
	
	/**
	 * AUDIO_ERROR_UNINITIALIZED and AUDIO_ERROR_BAD_VALUE get specific messages; any other code
	 * shows a generic error. Sampling has ended, so the sampler is dropped and the next start makes
	 * a new one.
	 */
	public void onAudioError(int error) {
		String errMsg;
		switch (error) {
		case MicListener.AUDIO_ERROR_UNINITIALIZED:
			errMsg = parent.getString(R.string.audio_trigger_error_uninitialized); 
			break;
		case MicListener.AUDIO_ERROR_BAD_VALUE:
			errMsg = parent.getString(R.string.audio_trigger_error_bad_value); 
			break;
		default:
			errMsg = parent.getString(R.string.audio_trigger_error);
			break;
		}
		Toast t = Toast.makeText(parent, errMsg, Toast.LENGTH_LONG);
		t.show();
		deactivate(true);
		// Closing the dialogs with dismiss does not run their cancel listeners, so the listener's
		// trigger is not cleared here.
		if (paramDialog.isShowing()) {
			paramDialog.dismiss();
		}
		if (waitForTrigger.isShowing()) {
			waitForTrigger.dismiss();
		}
	}
}
