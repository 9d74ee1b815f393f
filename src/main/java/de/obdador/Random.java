/*
 * Runs a camera trigger a set number of times, waiting a random whole number of seconds between
 * shots; each wait is drawn uniformly between a minimum and a maximum interval. startRun reads the
 * fields, checks the interval bounds and takes the first shot or launches the HDR sub activity.
 * After that, mUpdateTimeTask calls update() once per second to count down either the interval
 * fields or the shutter fields. When update() returns false, ticking stops and mCheckPlayingTask
 * polls the SignalTrack until it stops and then ends the run through done(). Field values persist
 * in SharedPreferences, and onPause cancels the run unless the HDR sub activity is open.
 */
package de.obdador;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.quietlycoding.android.picker.NumberPickerDialog;

import de.obdador.plus.R;

public class Random extends AbstractFrame {

	public static final String TAG = "Random";

	// Preference Keys
	public static final String PREF_KEY_RANDOM_S_MM = "PREF_KEY_RANDOM_S_MM";
	public static final String PREF_KEY_RANDOM_S_SS = "PREF_KEY_RANDOM_S_SS";
	public static final String PREF_KEY_RANDOM_I_MIN_HH = "PREF_KEY_RANDOM_I_MIN_HH";
	public static final String PREF_KEY_RANDOM_I_MIN_MM = "PREF_KEY_RANDOM_I_MIN_MM";
	public static final String PREF_KEY_RANDOM_I_MIN_SS = "PREF_KEY_RANDOM_I_MIN_SS";
	public static final String PREF_KEY_RANDOM_I_MAX_HH = "PREF_KEY_RANDOM_I_MAX_HH";
	public static final String PREF_KEY_RANDOM_I_MAX_MM = "PREF_KEY_RANDOM_I_MAX_MM";
	public static final String PREF_KEY_RANDOM_I_MAX_SS = "PREF_KEY_RANDOM_I_MAX_SS";
	/**
	 * When read back, the shot count defaults to 1, while every time field defaults to 0.
	 */
	public static final String PREF_KEY_RANDOM_COUNT = "PREF_KEY_RANDOM_COUNT";

	// Components
	private TwoDigitEditText sMM, sSS;
	/**
	 * These fields only display the countdown of the current random interval; they have no click
	 * listener and are enabled only while a run is active.
	 */
	private TwoDigitEditText iHH, iMM, iSS;
	private TwoDigitEditText iminHH, iminMM, iminSS;
	private TwoDigitEditText imaxHH, imaxMM, imaxSS;
	private FourDigitEditText numShots;

	private Button bStart, bStop;
	private ToggleRadioButton sTgl;
	private TableRow shutterRow, hdrRow;
	private TextView shotsLabel;
	/**
	 * These two flags choose which countdown update() performs. If both are false, update()
	 * returns false and ticking stops.
	 */
	private boolean isIntervalActive = false;
	private boolean isShutterActive = false;
	private boolean useHDR = false;
	/**
	 * True when the shutter toggle is checked and HDR is off. Each shot then holds the shutter for
	 * the shutter time, and that time is counted down before the next interval starts.
	 */
	private boolean isBulb = false;
	private boolean isRunning = false;
	/**
	 * Taken at start so that done() and the end of each shutter countdown can restore the shutter
	 * fields.
	 */
	private int sStartMM, sStartSS;
	/**
	 * Interval bounds in total seconds, for example 0:01:30 gives 90.
	 */
	private int iminStart, imaxStart;
	private int startNum;
	private String title;
	/**
	 * True while the HDR sub activity is open. It keeps onPause from ending the run and keeps
	 * onResume and onRestart from reloading the fields.
	 */
	private boolean subStarted = false;
	private int irTriggerPref;
	/**
	 * Shutter time in milliseconds passed to playTimed, for example 2 min 5 s gives 125000.
	 */
	private double millis = 0;

	private java.util.Random randomGenerator = new java.util.Random();

	/**
	 * Stays null in HDR mode and is cleared by done(), so every use of it checks for null first.
	 */
	private SignalTrack track = null;

	private long mStartTime;
	private Handler mHandler = new Handler();

	private Runnable mUpdateTimeTask = new Runnable() {
		@Override
		public void run() {
			// The next tick is set at mStartTime plus the whole elapsed seconds plus one, which
			// keeps ticks on whole-second marks and stops handler delays from adding up. For
			// example, a tick that runs 3200 ms after start schedules the next one at start +
			// 4000.
			long start = mStartTime;
			long curr = SystemClock.uptimeMillis();
			int seconds = (int) ((curr - start) / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;
			if (update()) {
				mHandler.postAtTime(this, start 
						+ (((minutes * 60) + seconds + 1) * 1000));
			} else {
				// update() has ended the countdown, so wait for any playing signal before deciding
				// whether to finish.
				mHandler.postDelayed(mCheckPlayingTask, 50);
			}
		}
	};

	private Runnable mCheckPlayingTask = new Runnable() {
		@Override
		public void run() {
			// Polls every 50 ms while the signal plays. Afterwards the run finishes only if the
			// count has reached 0; otherwise nothing is rescheduled here, and in HDR mode
			// onActivityResult continues the run.
			if (track != null && track.isPlaying()) {
				mHandler.postDelayed(this, 50);
			} else {
				if (numShots.getValue() == 0) {
					done(false, true);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.random, R.layout.random_astro, false);

		// The base title is kept so setParamsFromPrefs can rebuild the title with the trigger
		// button suffix without adding it twice.
		title = getTitle().toString();

		shutterRow = (TableRow) findViewById(R.id.random_shutter_row);
		hdrRow = (TableRow) findViewById(R.id.random_hdr_row);
		shotsLabel = (TextView) findViewById(R.id.random_shots_label);

		// shutter
		sMM = (TwoDigitEditText) findViewById(R.id.shutter_minutes);
		// Clicking opens a number picker whose bounds come from the field's range, so the setRange
		// calls also limit the picker.
		DialogListener sMMListener = new DialogListener(this, sMM);
		sMM.setOnClickListener(sMMListener);
		sMM.setRange(0, 59);

		sSS = (TwoDigitEditText) findViewById(R.id.shutter_seconds);
		DialogListener sSSListener = new DialogListener(this, sSS);
		sSS.setOnClickListener(sSSListener);
		sSS.setRange(0, 59);

		sTgl = (ToggleRadioButton) findViewById(R.id.toggle_shutter);
		// Unchecking the toggle zeroes and disables the shutter fields and saves them. A zero
		// shutter time makes startRun treat the run as non-bulb.
		sTgl.setChecked(true);
		sTgl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sTgl.isChecked()) {
					sMM.setEnabled(true);
					sSS.setEnabled(true);
				} else {
					sMM.setValue(0);
					sMM.setEnabled(false);
					sSS.setValue(0);
					sSS.setEnabled(false);
					saveParamsToPrefs();
				}
			}
		});

		// interval
		iHH = (TwoDigitEditText) findViewById(R.id.interval_hours);
		iHH.setRange(0, 99);
		iMM = (TwoDigitEditText) findViewById(R.id.interval_minutes);
		iMM.setRange(0, 59);
		iSS = (TwoDigitEditText) findViewById(R.id.interval_seconds);
		iSS.setRange(0, 59);

		iminHH = (TwoDigitEditText) findViewById(R.id.interval_min_hours);
		DialogListener iminHHListener = new DialogListener(this, iminHH);
		iminHH.setOnClickListener(iminHHListener);
		iminHH.setRange(0, 99);

		iminMM = (TwoDigitEditText) findViewById(R.id.interval_min_minutes);
		DialogListener iminMMListener = new DialogListener(this, iminMM);
		iminMM.setOnClickListener(iminMMListener);
		iminMM.setRange(0, 59);

		iminSS = (TwoDigitEditText) findViewById(R.id.interval_min_seconds);
		DialogListener iminSSListener = new DialogListener(this, iminSS);
		iminSS.setOnClickListener(iminSSListener);
		iminSS.setRange(0, 59);

		imaxHH = (TwoDigitEditText) findViewById(R.id.interval_max_hours);
		DialogListener imaxHHListener = new DialogListener(this, imaxHH);
		imaxHH.setOnClickListener(imaxHHListener);
		imaxHH.setRange(0, 99);

		imaxMM = (TwoDigitEditText) findViewById(R.id.interval_max_minutes);
		DialogListener imaxMMListener = new DialogListener(this, imaxMM);
		imaxMM.setOnClickListener(imaxMMListener);
		imaxMM.setRange(0, 59);

		imaxSS = (TwoDigitEditText) findViewById(R.id.interval_max_seconds);
		DialogListener imaxSSListener = new DialogListener(this, imaxSS);
		imaxSS.setOnClickListener(imaxSSListener);
		imaxSS.setRange(0, 59);

		numShots = (FourDigitEditText) findViewById(R.id.num_shots);
		DialogListener numShotsListener = new DialogListener(this, numShots);
		numShots.setOnClickListener(numShotsListener);
		// Count range is 0 to 9999.
		numShots.setRange(0, 9999);

		// Saved values are loaded into the fields before the buttons are wired.
		setParamsFromPrefs();

		bStart = (Button) findViewById(R.id.btn_start_random);
		// Returning false leaves the touch to the button's own handling as well, so pressed states
		// still work.
		bStart.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onInternalButton1(ButtonEvent.BUTTON_DOWN);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP) {
					onInternalButton1(ButtonEvent.BUTTON_UP);
				} 
				return false;
			}
		});

		bStop = (Button) findViewById(R.id.btn_stop_random);
		bStop.setEnabled(false);
		bStop.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onInternalButton2(ButtonEvent.BUTTON_DOWN);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL ||
						event.getAction() == MotionEvent.ACTION_UP) {
					onInternalButton2(ButtonEvent.BUTTON_UP);
				} 
				return false;
			}
		});

		// show warning if not default value
		if (controlTypePref == 0) {
			// irTriggerPref has already been read by setParamsFromPrefs above; the warning shows
			// only when it is not the default 1.
			if (irTriggerPref != 1) {
				String warning = getString(R.string.ir_trigger_warning_pre) 
										+ Preferences.getIrTriggerButton(irTriggerPref) 
										+ getString(R.string.ir_trigger_warning_post);
				Toast toast = Toast.makeText(this, warning, Toast.LENGTH_LONG);
				toast.show();
			}
		}		
	}
	
	@Override
	public void onTrigger() {
		// Unlike the start button, an external trigger swaps the buttons at once, because no
		// button release will follow.
		startRun(true);
	}
	
	@Override
	protected boolean checkExposure(float seconds) {
		// check for limits of this frame
		if (seconds < 1) {
			Toast.makeText(this, getString(R.string.random_nd_warning_lower_limit), Toast.LENGTH_LONG).show();
		} else if (seconds > 3599) {
			Toast.makeText(this, getString(R.string.random_nd_warning_upper_limit), Toast.LENGTH_LONG).show();
		} else {
			return true;
		}
		return false;
	}

	@Override
	protected void setExposure(float seconds) {
		// Applying an exposure switches HDR off and shows the shutter row, because the shutter
		// time is used only in non-HDR mode.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("random_pref_hdr_on", "0");
		editor.commit();
		shutterRow.setVisibility(TableRow.VISIBLE);
		hdrRow.setVisibility(TableRow.GONE);
		shotsLabel.setText(getResources().getString(R.string.random_shots));
		sTgl.setChecked(true);
		sMM.setEnabled(true);
		sSS.setEnabled(true);
		// The seconds are rounded before they are split. For example, 125.6 s gives 2 min 6 s.
		int wholeSeconds = Math.round(seconds);
		sSS.setValue(wholeSeconds % 60);
		sMM.setValue(wholeSeconds / 60);
		saveParamsToPrefs();
	}

	@Override
	protected void setInternalButtonsEnabled(boolean enabled) {
		bStart.setEnabled(enabled);
		bStop.setEnabled(enabled);	
	}

	@Override
	protected void executeActionButton1(ButtonEvent event) {
		// The run starts on press without swapping buttons. On release the buttons swap only if
		// the run really started, since failed validation has already reset them through done().
		if (event == ButtonEvent.BUTTON_DOWN) {
			startRun(false);
		} else {
			if (isRunning) {
				bStart.setEnabled(false);
				bStop.setEnabled(true);
			}	
		}
	}

	@Override
	protected void executeActionButton2(ButtonEvent event) {
		if (event == ButtonEvent.BUTTON_DOWN) {
			// Both tasks are cancelled before done() so that no tick runs on the reset state.
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.removeCallbacks(mCheckPlayingTask);
			if (track != null) {
				track.stopPlay(false);
			}
			done(true, false);
		} else {
			bStart.setEnabled(true);
			bStop.setEnabled(false);
		} 
	}

	/**
	 * Guarded by isRunning, so repeated presses or triggers during a run are ignored.
	 */
	private void startRun(boolean switchButtons) {
		if (!isRunning) {
			isRunning = true;
			if (switchButtons) {
				bStart.setEnabled(false);
				bStop.setEnabled(true);
			}

			useHDR = Integer.parseInt(prefs.getString("random_pref_hdr_on", "0")) == 1;
			// A checked toggle with a 0:00 shutter is turned off, so isBulb becomes false and
			// shots are plain triggers.
			if (sTgl.isChecked() && sSS.getValue() == 0 && sMM.getValue() == 0) {
				sMM.setEnabled(false);
				sSS.setEnabled(false);
				sTgl.setChecked(false);
			}
			isBulb = sTgl.isChecked() && !useHDR;
			sStartMM = sMM.getValue();
			sStartSS = sSS.getValue();
			// For example, 1 min 30 s gives (60 + 30) * 1000 = 90000.
			millis = ((sStartMM * 60) + sStartSS) * 1000;
			iminStart = (iminHH.getValue() * 3600) + (iminMM.getValue() * 60) 
					+ iminSS.getValue();
			imaxStart = (imaxHH.getValue() * 3600) + (imaxMM.getValue() * 60) 
					+ imaxSS.getValue();
			startNum = numShots.getValue();
			if (!useHDR) {
				// A track is built only without HDR; HDR shots are taken by the HDR sub activity
				// instead.
				track = SignalTrackFactory.getTimerSignalTrack(context, 
						controlTypePref, irCamPref, irHardwarePref, irTriggerPref,
						cableHardwarePref, cableTriggerPref, swapChannels, isBulb); 
			}

			// The minimum must be above 0 and the maximum strictly above it. For example, min 90
			// and max 90 fails with the max-not-greater message, and min 0 fails with the zero
			// message.
			if (iminStart > 0 && (imaxStart > iminStart)) {
				// Start
				float brightness = prefs.getFloat("PREF_KEY_SCREEN_BRIGHTNESS", -1f);
				setScreenBrightness(brightness);
				// The first interval is drawn only when more than one shot is planned, because a
				// single shot needs no wait after it.
				if (numShots.getValue() > 1) {
					int iRandom = getRandom(iminStart, imaxStart);
					int hh = getHours(iRandom);
					int mm = getMinutes(iRandom);
					int ss = getSeconds(iRandom);
					iHH.setValue(hh);
					iMM.setValue(mm);
					iSS.setValue(ss);	
				}

				iHH.setEnabled(true);
				iMM.setEnabled(true);
				iSS.setEnabled(true);

				iminHH.setEnabled(false);
				iminMM.setEnabled(false);
				iminSS.setEnabled(false);

				imaxHH.setEnabled(false);
				imaxMM.setEnabled(false);
				imaxSS.setEnabled(false);

				// HDR hands off to the sub activity and only posts the poll task. Bulb takes a
				// shot and counts down the shutter. A plain shot starts the interval countdown,
				// unless it was the last shot, in which case polling ends the run.
				boolean startTimer = false;
				if (useHDR) {
					doHDR();
					startTimer = false;
				} else {
					if (isBulb) {
						doShot();
						isIntervalActive = false;
						isShutterActive = true;
						startTimer = true;
					} else {
						isIntervalActive = !doShot();
						startTimer = isIntervalActive;
					}
				}

				if (startTimer) {
					mStartTime = SystemClock.uptimeMillis();
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mUpdateTimeTask, 1000);			
				} else {
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.postDelayed(mCheckPlayingTask, 50);	
				}
			} else {
				String msg;
				if (iminStart == 0) {
					msg = getString(R.string.random_param_error_min_or_max_is_zero);
				} else {
					msg = getString(R.string.random_param_error_max_not_greater_min);
				}
				Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
				toast.show();
				// Resets the fields and swaps the buttons back, because the run never began.
				done(true, true);
			}
		}
	}

	private void setParamsFromPrefs() {
		// The trigger preference is stored as a string, and "1" is the default.
		irTriggerPref = Integer.parseInt(prefs.getString("random_pref_ir_trigger", "1"));
		if (controlTypePref == 0) {
			String irTriggerButton = Preferences.getIrTriggerButton(irTriggerPref);
			if (!irTriggerButton.equals("S")) {
				setTitle(title + " - [" + irTriggerButton + "]");
			} else {
				setTitle(title);
			}
		}
		// HDR mode replaces the shutter row with the HDR row and relabels the count as sequences.
		if (Integer.parseInt(prefs.getString("random_pref_hdr_on", "0")) == 1) {
			shutterRow.setVisibility(TableRow.GONE);
			hdrRow.setVisibility(TableRow.VISIBLE);
			shotsLabel.setText(getResources().getString(R.string.random_sequences));
		} else {
			shutterRow.setVisibility(TableRow.VISIBLE);
			hdrRow.setVisibility(TableRow.GONE);
			shotsLabel.setText(getResources().getString(R.string.random_shots));
		}

		sMM.setValue(prefs.getInt(PREF_KEY_RANDOM_S_MM, 0));
		sSS.setValue(prefs.getInt(PREF_KEY_RANDOM_S_SS, 0));

		iminHH.setValue(prefs.getInt(PREF_KEY_RANDOM_I_MIN_HH, 0));
		iminMM.setValue(prefs.getInt(PREF_KEY_RANDOM_I_MIN_MM, 0));
		iminSS.setValue(prefs.getInt(PREF_KEY_RANDOM_I_MIN_SS, 0));

		imaxHH.setValue(prefs.getInt(PREF_KEY_RANDOM_I_MAX_HH, 0));
		imaxMM.setValue(prefs.getInt(PREF_KEY_RANDOM_I_MAX_MM, 0));
		imaxSS.setValue(prefs.getInt(PREF_KEY_RANDOM_I_MAX_SS, 0));

		numShots.setValue(prefs.getInt(PREF_KEY_RANDOM_COUNT, 1));

	}

	private void saveParamsToPrefs() {
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(PREF_KEY_RANDOM_S_MM, sMM.getValue());
		e.putInt(PREF_KEY_RANDOM_S_SS, sSS.getValue());

		e.putInt(PREF_KEY_RANDOM_I_MIN_HH, iminHH.getValue());
		e.putInt(PREF_KEY_RANDOM_I_MIN_MM, iminMM.getValue());
		e.putInt(PREF_KEY_RANDOM_I_MIN_SS, iminSS.getValue());

		e.putInt(PREF_KEY_RANDOM_I_MAX_HH, imaxHH.getValue());
		e.putInt(PREF_KEY_RANDOM_I_MAX_MM, imaxMM.getValue());
		e.putInt(PREF_KEY_RANDOM_I_MAX_SS, imaxSS.getValue());

		e.putInt(PREF_KEY_RANDOM_COUNT, numShots.getValue());
		e.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.random_options, menu);
		if (!AppInfo.hasFeature(AppInfo.Feature.NDCalculator)) {
			menu.findItem(R.id.random_option_nd).setVisible(false);
		}
		if (!AppInfo.hasFeature(AppInfo.Feature.MotionTrigger)) {
			menu.findItem(R.id.random_option_motion).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.random_preferences:
			Intent settingsActivity = new Intent(this, RandomPreferences.class);
			startActivity(settingsActivity);
			break;
		case R.id.random_option_nd:
			ndCalculator.show();
			break;
		case R.id.random_option_light:
			lightTrigger.start();
			break;
		case R.id.random_option_audio:
			audioTrigger.start();
			break;
		case R.id.random_option_motion:
			motionTrigger.start(getMainView());
			break;
		}
		return true;
	}


	/**
	 * Returns true to keep ticking once per second. Returns false to stop ticking;
	 * mCheckPlayingTask or onActivityResult then takes over.
	 */
	public boolean update() {
		if (isIntervalActive) {
			// reduce values by 1 second
			if (iSS.getValue() != 0 || iMM.getValue() != 0 || iHH.getValue() != 0) {
				// decrement() returning OVERFLOW is treated as a borrow out of this field, so minutes,
				// and then hours, are reduced only when the lower field rolls over.
				if (iSS.decrement() == AbstractDigitEditText.OVERFLOW) {
					if (iMM.decrement() == AbstractDigitEditText.OVERFLOW) {
						iHH.decrement();
					}
				}
			}

			// check for shot
			if (iSS.getValue() == 0 && iMM.getValue() == 0 && iHH.getValue() == 0) {
				// calculate next interval, set and start
				int iStartHH = 0;
				int iStartMM = 0;
				int iStartSS = 0;
				if (numShots.getValue() > 1) {
					int iRandom = getRandom(iminStart, imaxStart);
					iStartHH = getHours(iRandom);
					iStartMM = getMinutes(iRandom);
					iStartSS = getSeconds(iRandom);	
				}

				// take shot or start shutter
				if (useHDR) {
					// Ticking stops while the sub activity runs, and onActivityResult restarts it
					// with the interval loaded here.
					doHDR();
					iHH.setValue(iStartHH);
					iMM.setValue(iStartMM);
					iSS.setValue(iStartSS);
					return false;
				} else {
					boolean done = true;
					// The result of doShot is ignored here. Once the shutter time has run out, the
					// shutter branch checks whether the count is 0.
					if (isBulb) {
						done = doShot();
						isIntervalActive = false;
						isShutterActive = true;
					} else {
						isShutterActive = false;
						// A plain last shot returns false at once, so the poll task ends the run
						// after playback.
						done = doShot();
						if (done) {
							isIntervalActive = false;
							return false;
						}
					}
				}

				// The next interval is loaded, and the countdown continues on the next tick.
				iHH.setValue(iStartHH);
				iMM.setValue(iStartMM);
				iSS.setValue(iStartSS);
			} 
		} else if (isShutterActive) {
			// reduce values by 1 second
			if (sSS.getValue() != 0 || sMM.getValue() != 0) {
				if (sSS.decrement() == AbstractDigitEditText.OVERFLOW) {
					sMM.decrement();
				}
			}
			int ss = sSS.getValue();
			int mm = sMM.getValue();

			// shutter should be closed
			if (ss == 0 && mm == 0) {
				isShutterActive = false;	
				if (numShots.getValue() == 0) {
					return false;
				} else {
					sMM.setValue(sStartMM);
					sSS.setValue(sStartSS);
					isIntervalActive = true;
				}
				// check for end of shutter
			} else if (AppInfo.hasFeature(AppInfo.Feature.EndOfExposureWarning)){ 
				// Called each tick with the remaining seconds, for example 1:05 gives 65.
				doEndOfExposureWarning(mm*60 + ss);	
			}
		} else {
			// should not be here, cleanup
			return false;
		}		
		return true;
	}

	private boolean doShot() {
		if (track != null) {
			// corrMillis and headMillis come from the base class and are passed along with the
			// shutter time.
			track.playTimed(millis, corrMillis, headMillis);
		}
		// decrement() returning LIMIT is taken to mean the counter has reached its end. The caller
		// reads true as "this was the last shot".
		return (numShots.decrement() == AbstractDigitEditText.LIMIT);
	}

	/**
	 * Guarded by isRunning, so a stop followed by onPause resets only once. It restores the fields
	 * from the values taken at start, clears the countdown and unlocks the bounds for editing.
	 */
	protected void done(boolean aborted, boolean switchButtons) {
		if (isRunning) {	
			sMM.setValue(sStartMM);
			sSS.setValue(sStartSS);

			iHH.setValue(0);
			iMM.setValue(0);
			iSS.setValue(0);
			iHH.setEnabled(false);
			iMM.setEnabled(false);
			iSS.setEnabled(false);

			iminHH.setEnabled(true);
			iminMM.setEnabled(true);
			iminSS.setEnabled(true);

			imaxHH.setEnabled(true);
			imaxMM.setEnabled(true);
			imaxSS.setEnabled(true);

			numShots.setValue(startNum);
			track = null;
			resetScreenBrightness();

			isRunning = false;
			if (switchButtons) {
				bStart.setEnabled(true);
				bStop.setEnabled(false);
			}
			super.done(aborted);
		}
	}

	// sub activities for HDR sequence
	private void doHDR() {
		// Set before launching so that the onPause that follows does not end the run.
		subStarted = true;
		Intent intent = new Intent(this, HDR.class);
		intent.setAction(HDR.ACTION_START_HDR_SUB);
		// onActivityResult ignores this request code and handles every result the same way.
		startActivityForResult(intent, 4712); 
	}

	private int getSeconds(int iRandom) {
		// The three getters split total seconds, for example 3725 gives 1 h, (3725 - 3600) / 60 =
		// 2 min and 3725 % 60 = 5 s.
		return iRandom % 60;
	}

	private int getMinutes(int iRandom) {
		return (iRandom - ((iRandom / 3600) * 3600)) / 60;
	}

	private int getHours(int iRandom) {
		return iRandom / 3600;
	}

	private int getRandom(int min, int max) {
		// Both bounds are inclusive. For example, min 90 and max 120 gives nextInt(31) + 90, which
		// is 90 to 120.
		return  randomGenerator.nextInt((max - min) + 1) + min;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each finished HDR sequence uses up one count. If any remain, interval ticking restarts
		// from a fresh base time; otherwise the run finishes.
		subStarted = false;
		if (numShots.decrement() != AbstractDigitEditText.LIMIT) {
			isIntervalActive = true;
			mStartTime = SystemClock.uptimeMillis();
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, 1000);	
		} else {
			done(false, true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fields are reloaded only when idle, so settings changed elsewhere apply without
		// overwriting a running countdown or a pending HDR sequence.
		if (!isRunning && !subStarted) {
			setParamsFromPrefs();
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (!isRunning && !subStarted) {
			setParamsFromPrefs();
		}
	}

	@Override
	public void onPause() {
		// Pending ticks and playback are cancelled while paused, and the run ends unless it waits
		// for the HDR sub activity.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.removeCallbacks(mCheckPlayingTask);
		if (track != null) {
			track.stopPlay(true);
		}
		if (!subStarted) {
			done(true, true);
		}
		super.onPause();
	}


	/**
	 * Opens a number picker seeded from the field's displayed text. On confirm it sets the value
	 * and saves every field, not just this one.
	 */
	private class DialogListener implements View.OnClickListener {

		private Context context;
		private AbstractDigitEditText parent;

		public DialogListener(Context cont, AbstractDigitEditText et) {
			context = cont;
			parent = et;
		}

		public void onClick(View v) {
			showDialog();
		}

		private void showDialog() {
			// The field's text must parse as an integer, or Integer.parseInt throws.
			int initialValue = Integer.parseInt(parent.getText().toString());
			NumberPickerDialog dialog = new NumberPickerDialog(context, -1,
					initialValue, 
					parent.getMin(), 
					parent.getMax(), 
					parent.getFormatter());

			dialog.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() 
			{
				public void onNumberSet(int selectedNumber) 
				{
					parent.setValue(selectedNumber);
					saveParamsToPrefs();
				}
			});
			dialog.show();
		}
	}


}
