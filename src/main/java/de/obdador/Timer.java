/*
 * Runs a camera timer screen with an optional start delay, a bulb shutter time, an interval
 * between shots and a shot or HDR-sequence count, each held in digit fields that the run counts
 * down in place. startRun copies the field values, builds a SignalTrack when HDR is off, and
 * either fires the first shot at once or starts a one-second Handler tick. Each tick calls
 * update(), which steps whichever of the delay, interval or shutter phase is active and fires
 * shots through doShot() or doHDR(). When update() returns false the tick stops, and a 50 ms poll
 * waits for the signal to finish before done() restores the fields. In HDR mode each sequence runs
 * in a sub-activity, and ticking resumes from onActivityResult; field values persist in
 * SharedPreferences.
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

public class Timer extends AbstractFrame {
	
	public static final String TAG = "Timer";
	
    /**
     * Preference keys for the nine field values; saveParamsToPrefs writes all of them and
     * setParamsFromPrefs reads them back, with 0 as the default except the count, which defaults
     * to 1.
     */
    public static final String PREF_KEY_TIMER_D_HH = "PREF_KEY_TIMER_D_HH";
    public static final String PREF_KEY_TIMER_D_MM = "PREF_KEY_TIMER_D_MM";
    public static final String PREF_KEY_TIMER_D_SS = "PREF_KEY_TIMER_D_SS";
    public static final String PREF_KEY_TIMER_S_MM = "PREF_KEY_TIMER_S_MM";
    public static final String PREF_KEY_TIMER_S_SS = "PREF_KEY_TIMER_S_SS";
    public static final String PREF_KEY_TIMER_I_HH = "PREF_KEY_TIMER_I_HH";
    public static final String PREF_KEY_TIMER_I_MM = "PREF_KEY_TIMER_I_MM";
    public static final String PREF_KEY_TIMER_I_SS = "PREF_KEY_TIMER_I_SS";
    public static final String PREF_KEY_TIMER_COUNT = "PREF_KEY_TIMER_COUNT";

    /**
     * Delay (d), shutter (s) and interval (i) fields as hours, minutes and seconds, where the
     * shutter has no hours; during a run update() counts these down in place and done() restores
     * them from the start copies.
     */
    private TwoDigitEditText dHH;
    private TwoDigitEditText dMM;
    private TwoDigitEditText dSS;
    private TwoDigitEditText sMM;
    private TwoDigitEditText sSS;
    private TwoDigitEditText iHH;
    private TwoDigitEditText iMM;
    private TwoDigitEditText iSS;        
    /**
     * Remaining shots, or HDR sequences when HDR is on; doShot() and onActivityResult decrement it
     * once per shot or sequence.
     */
    private FourDigitEditText numShots;
    /**
     * Unchecking a toggle zeroes and disables its fields; startRun also unchecks a toggle whose
     * fields are all zero.
     */
    private ToggleRadioButton dTgl;
    private ToggleRadioButton sTgl;
    private ToggleRadioButton iTgl;
    private TextView shotsLabel;
    private TableRow shutterRow;
    private TableRow hdrRow;

    private Button bStart;
    private Button bStop;
    
    /**
     * Run phase flags; update() checks them in the order delay, interval, shutter and steps only
     * the first one that is set. isBulb means the shutter is held for the shutter time, which
     * needs a checked shutter toggle and HDR off.
     */
    private boolean isDelayActive = false;
    private boolean isIntervalActive = false;
    private boolean isShutterActive = false;
    private boolean useHDR = false;
    private boolean isBulb = false;
    
    /**
     * isRunning stops startRun from restarting a run and stops done from running twice; subStarted
     * is true while the HDR sub-activity is open, so onPause does not end the run.
     */
    private boolean isRunning = false;
    private boolean subStarted = false;
    
    /**
     * Field values copied at run start; done() writes them back, and the interval and shutter
     * phases reload from them on each cycle.
     */
    private int dStartHH;
    private int dStartMM;
    private int dStartSS;
    private int iStartHH;
    private int iStartMM;
    private int iStartSS;
	private int sStartMM;
	private int sStartSS;
	/**
	 * Shutter time in milliseconds, passed to playTimed; 1 min 30 s gives 90000. The int product
	 * is at most 3599000, so it cannot overflow.
	 */
	private double millis = 0;
	private int startNum;
	
	/**
	 * Uptime in milliseconds when ticking began, the base that mUpdateTimeTask aligns each tick
	 * to.
	 */
	private long mStartTime; 

	/**
	 * IR trigger choice from the timer_pref_ir_trigger preference, default 1; any other value
	 * brings up the warning toast in onCreate.
	 */
	private int irTriggerPref;
	
	/**
	 * Signal for the current run, built in startRun only when HDR is off and cleared by done().
	 */
	private SignalTrack track = null;
    
	/**
	 * Title captured once in onCreate, so setParamsFromPrefs can append the trigger suffix to it
	 * without stacking suffixes over repeated calls.
	 */
	private String title;

    private Handler mHandler = new Handler();
    /**
     * One-second tick that reschedules itself while update() returns true, and otherwise hands
     * over to mCheckPlayingTask.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
    	public void run() {
	        long start = mStartTime;
	        long curr = SystemClock.uptimeMillis();
	        final int seconds = (int) ((curr - start) / 1000);
	        final int minutes = seconds / 60;
	        final int sec = seconds % 60;
	
	        if(update()) {
	            // Ticks land on whole seconds after mStartTime rather than 1000 ms after this run,
	            // so handler delays don't add up; start 10000 and now 13050 give seconds 3 and a
	            // next tick at 14000.
	            mHandler.postAtTime(this, start + ((minutes * 60 + sec + 1) * 1000));
	        } else {
	        	mHandler.postDelayed(mCheckPlayingTask, 50);
	        }
    	}
	};
    /**
     * Polls every 50 ms while the track is still playing, so the last signal finishes before the
     * fields are restored. Once playback stops it ends the run only if the count has reached 0;
     * otherwise it stops polling and leaves the run as it is, as in HDR mode, where
     * onActivityResult resumes ticking.
     */
    private Runnable mCheckPlayingTask = new Runnable() {
    	public void run() {
    		if (track == null || !track.isPlaying()) {
    			if (numShots.getValue() == 0) {
    				done(false, true);
    			}
    		} else {
    			mHandler.postDelayed(this, 50);
    		}
    	}
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        init(R.layout.timer, R.layout.timer_astro, false);

		title = getTitle().toString();

        shutterRow = (TableRow) findViewById(R.id.timer_shutter_row);
        hdrRow = (TableRow) findViewById(R.id.timer_hdr_row);
        shotsLabel = (TextView) findViewById(R.id.timer_shots_label);
        
        // Delay
        dHH = (TwoDigitEditText) findViewById(R.id.delay_hours);
        DialogListener dHHListener = new DialogListener(this, dHH);
        dHH.setOnClickListener(dHHListener);
        // Hours allow 0 to 99, and minutes and seconds 0 to 59, so a borrow from the seconds takes
        // one minute.
        dHH.setRange(0, 99);
        dMM = (TwoDigitEditText) findViewById(R.id.delay_minutes);
        DialogListener dMMListener = new DialogListener(this, dMM);
        dMM.setOnClickListener(dMMListener);
        dMM.setRange(0, 59);
        dSS = (TwoDigitEditText) findViewById(R.id.delay_seconds);
        DialogListener dSSListener = new DialogListener(this, dSS);
        dSS.setOnClickListener(dSSListener);
        dSS.setRange(0, 59);
        
		dTgl = (ToggleRadioButton) findViewById(R.id.toggle_delay);
		dTgl.setChecked(true);
		// Checking only re-enables the fields and leaves their values as they are; unchecking
		// zeroes them and saves at once, so the zeros survive a restart.
		dTgl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dTgl.isChecked()) {
					dHH.setEnabled(true);
					dMM.setEnabled(true);
					dSS.setEnabled(true);
				} else {
					dHH.setValue(0);
					dHH.setEnabled(false);
					dMM.setValue(0);
					dMM.setEnabled(false);
					dSS.setValue(0);
					dSS.setEnabled(false);
					saveParamsToPrefs();
				}
			}
		});
        
        // Shutter
        sMM = (TwoDigitEditText) findViewById(R.id.shutter_minutes);
        DialogListener sMMListener = new DialogListener(this, sMM);
        sMM.setOnClickListener(sMMListener);
        sMM.setRange(0, 59);
        sSS = (TwoDigitEditText) findViewById(R.id.shutter_seconds);
        DialogListener sSSListener = new DialogListener(this, sSS);
        sSS.setOnClickListener(sSSListener);
        sSS.setRange(0, 59);
        
		sTgl = (ToggleRadioButton) findViewById(R.id.toggle_shutter);
		sTgl.setChecked(true);
		sTgl.setOnClickListener(new View.OnClickListener() {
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
		
        // Interval
        iHH = (TwoDigitEditText) findViewById(R.id.interval_hours);
        DialogListener iHHListener = new DialogListener(this, iHH);
        iHH.setOnClickListener(iHHListener);
        iHH.setRange(0, 99);
        iMM = (TwoDigitEditText) findViewById(R.id.interval_minutes);
        DialogListener iMMListener = new DialogListener(this, iMM);
        iMM.setOnClickListener(iMMListener);
        iMM.setRange(0, 59);
        iSS = (TwoDigitEditText) findViewById(R.id.interval_seconds);
        DialogListener iSSListener = new DialogListener(this, iSS);
        iSS.setOnClickListener(iSSListener);
        iSS.setRange(0, 59);
        
		iTgl = (ToggleRadioButton) findViewById(R.id.toggle_interval);
		iTgl.setChecked(true);
		// Unchecking the interval also fixes the count at 1 and disables it, which makes the run a
		// single shot.
		iTgl.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (iTgl.isChecked()) {
					iHH.setEnabled(true);
					iMM.setEnabled(true);
					iSS.setEnabled(true);
					numShots.setEnabled(true);
				} else {
					iHH.setValue(0);
					iHH.setEnabled(false);
					iMM.setValue(0);
					iMM.setEnabled(false);
					iSS.setValue(0);
					iSS.setEnabled(false);
					numShots.setValue(1);
					numShots.setEnabled(false);
					saveParamsToPrefs();
				}
			}
		});
        
        // Shots / Sequences
        numShots = (FourDigitEditText) findViewById(R.id.num_shots);
        DialogListener numShotsListener = new DialogListener(this, numShots);
        numShots.setOnClickListener(numShotsListener);
        // Ranges are set before setParamsFromPrefs loads the saved values into the fields.
        numShots.setRange(0, 9999);
        
        setParamsFromPrefs();
        
        bStart = (Button) findViewById(R.id.btn_start_timer);
        // Returning false lets the button's normal touch handling run too; ACTION_CANCEL is
        // reported as BUTTON_UP as well, so an aborted touch still releases the button.
        bStart.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onInternalButton1(ButtonEvent.BUTTON_DOWN);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					onInternalButton1(ButtonEvent.BUTTON_UP);
				}
				return false;
			}
		});
        bStop = (Button) findViewById(R.id.btn_stop_timer);
        // Stop stays disabled until a run starts.
        bStop.setEnabled(false);
        bStop.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onInternalButton2(ButtonEvent.BUTTON_DOWN);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					onInternalButton2(ButtonEvent.BUTTON_UP);
				}
				return false;
			}
		});
        
        // Display a warning if IR control uses a trigger other than the default one
        if (controlTypePref == 0 && irTriggerPref != 1) {
        	String warning = getString(R.string.ir_trigger_warning_pre) +
        		Preferences.getIrTriggerButton(irTriggerPref) +
        		getString(R.string.ir_trigger_warning_post);
        	Toast toast = Toast.makeText(this, warning, Toast.LENGTH_LONG);
        	toast.show();
        }
        
    }
    
	/**
	 * External triggers start the run with the buttons switched at once, whereas the start button
	 * switches them on BUTTON_UP in executeActionButton1.
	 */
	@Override
	public void onTrigger() {
		startRun(true);
	}
	
	/**
	 * Accepts 1 s to 3599 s, the most the shutter fields can show (59 min 59 s); out of range it
	 * shows a toast and returns false.
	 */
	@Override
	protected boolean checkExposure(float exposureTime) {
		if (exposureTime < 1.0F) {
			Toast.makeText(this, getString(R.string.timer_nd_warning_lower_limit), Toast.LENGTH_LONG).show();
			return false;
		} else if (exposureTime > 3599.0F) {
			Toast.makeText(this, getString(R.string.timer_nd_warning_upper_limit), Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	@Override
	protected void setExposure(float exposureTime) {
		// Applying an exposure turns HDR off, because HDR hides the shutter row; the shutter
		// fields are then shown and enabled so the value is visible and used as bulb time.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("timer_pref_hdr_on", "0");
		editor.commit();
    	shutterRow.setVisibility(View.VISIBLE);
    	hdrRow.setVisibility(View.GONE);
		shotsLabel.setText(getResources().getString(R.string.timer_shots));
    	sTgl.setChecked(true);
    	sMM.setEnabled(true);
    	sSS.setEnabled(true);
    	// Example: 125.4 s gives 5 s and 2 min. The whole seconds are split after rounding, so
    	// 119.6 s gives 2 min 0 s.
    	int seconds = Math.round(exposureTime);
    	sSS.setValue(seconds % 60);
    	sMM.setValue(seconds / 60);
		saveParamsToPrefs();
	}
	
	@Override
	protected void setInternalButtonsEnabled(boolean enabled) {
		bStart.setEnabled(enabled);
		bStop.setEnabled(enabled);
	}
	
	@Override
	protected void executeActionButton1(ButtonEvent buttonEvent) {
        // Button 1 starts the run on press; the start and stop buttons swap on release, and only
        // if a run is in progress.
        if (buttonEvent == ButtonEvent.BUTTON_DOWN) {
    		startRun(false);
		} else {
			if (isRunning) {
				bStart.setEnabled(false);
				bStop.setEnabled(true);
			}
		}
	}
	
	@Override
	protected void executeActionButton2(ButtonEvent buttonEvent) {
        // Both pending tasks are cancelled first so no tick fires after done(); done is told the
        // call is not internal, so it leaves the buttons alone, and they are swapped back on
        // release.
        if (buttonEvent == ButtonEvent.BUTTON_DOWN) {
            mHandler.removeCallbacks(mUpdateTimeTask);
            mHandler.removeCallbacks(mCheckPlayingTask);
    		if (track != null) track.stopPlay(false);
    		done(true, false);
        } else {
			bStart.setEnabled(true);
			bStop.setEnabled(false);
        }
	}

	private void startRun(boolean switchButtons) {
		
		if (!isRunning) {
    		isRunning = true;

			if (switchButtons) {
				bStart.setEnabled(false);
				bStop.setEnabled(true);
			}
			
    		// Set screen brightness
    		float brightness = prefs.getFloat("PREF_KEY_SCREEN_BRIGHTNESS", -1F);
    		setScreenBrightness(brightness);
			
    		// Read again on each start, so a preference change made between runs takes effect.
    		useHDR = Integer.parseInt(prefs.getString("timer_pref_hdr_on", "0")) == 1;

    		// In case everything is set to zero and the user starts a run
            if(dTgl.isChecked() && (dSS.getValue() == 0 && dMM.getValue() == 0 && dHH.getValue() == 0)) {
            	dHH.setEnabled(false);
            	dMM.setEnabled(false);
            	dSS.setEnabled(false);
            	dTgl.setChecked(false);
            }
            // A zero shutter is unchecked before isBulb is computed, so such a run is not bulb.
            if (sTgl.isChecked() && (sSS.getValue() == 0 && sMM.getValue() == 0)) {
            	sMM.setEnabled(false);
            	sSS.setEnabled(false);
            	sTgl.setChecked(false);
            }
            isBulb = sTgl.isChecked() && !useHDR;
            // A zero interval turns the run into a single shot by forcing the count to 1.
            if(iTgl.isChecked() && (iSS.getValue() == 0 && iMM.getValue() == 0 && iHH.getValue() == 0)) {
            	iHH.setEnabled(false);
            	iMM.setEnabled(false);
            	iSS.setEnabled(false);
            	numShots.setValue(1);
            	numShots.setEnabled(false);
            	iTgl.setChecked(false);
            }
            
            // Copy EditText values to variables
            dStartHH = dHH.getValue();
            dStartMM = dMM.getValue();
            dStartSS = dSS.getValue();
            sStartMM = sMM.getValue();
            sStartSS = sSS.getValue();
    		millis = (sStartMM * 60 + sStartSS) * 1000;
            iStartHH = iHH.getValue();
            iStartMM = iMM.getValue();
            iStartSS = iSS.getValue();
            startNum = numShots.getValue();
			
    		// Set up the signal track for this run
    		if (!useHDR) track = SignalTrackFactory.getTimerSignalTrack(context, controlTypePref, irCamPref, irHardwarePref, irTriggerPref,
    					cableHardwarePref, cableTriggerPref, swapChannels, isBulb);
            
    		// Set-up run mode
            isDelayActive = true;
            isIntervalActive = false;
            isShutterActive = false;
            boolean doRun = true;
            // With no delay the first shot fires now rather than on the first tick, branching as
            // update() does when the delay ends: HDR starts a sequence and waits for
            // onActivityResult, bulb opens the shutter phase, and a plain shot either enters the
            // interval phase or, if it was the last, skips ticking.
            if(dSS.getValue() == 0 && dMM.getValue() == 0 && dHH.getValue() == 0) {
                isDelayActive = false;
                if(useHDR) {
                	doHDR();
                	doRun = false;
                } else if (isBulb) {
            		// The result is ignored here; in bulb mode the end of the shutter phase checks
            		// for a zero count instead.
            		doShot();
                    isShutterActive = true;
                } else {
                    if (!doShot()) {
                        isIntervalActive = true;
                    } else {
                    	// Last shot
                    	isIntervalActive = false;
                    	doRun = false;
                    }
                }
            }

            // Begin Run
            if (doRun) {
                // removeCallbacks before posting keeps a single tick pending; the first tick comes
                // one second after start.
                mStartTime = SystemClock.uptimeMillis();
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler.postDelayed(mUpdateTimeTask, 1000);
            } else {
                mHandler.removeCallbacks(mUpdateTimeTask);
                // Without ticking, the poll waits for playback to end and finishes the run if the
                // count is 0.
                mHandler.postDelayed(mCheckPlayingTask, 50);
            }
		}
	}
	
	private void setParamsFromPrefs() {
        // Reloads the trigger choice, the HDR layout and all field values; called on create, and
        // on resume or restart when no run is active.
        irTriggerPref = Integer.parseInt(prefs.getString("timer_pref_ir_trigger", "1"));
		if (controlTypePref == 0) {
			String irTriggerButton = Preferences.getIrTriggerButton(irTriggerPref);
	        // With control type 0 the title shows the trigger button in brackets, except when the
	        // button is S.
	        if (!irTriggerButton.equals("S")) { 
	        	setTitle(title + " - [" + irTriggerButton + "]");
	        } else {
	        	setTitle(title);
	        }
		}
        // HDR on hides the shutter row and relabels the count as sequences, since each count is
        // then one HDR sequence.
        if(Integer.parseInt(prefs.getString("timer_pref_hdr_on", "0")) == 1) {
        	shutterRow.setVisibility(View.GONE);
        	hdrRow.setVisibility(View.VISIBLE);
    		shotsLabel.setText(getResources().getString(R.string.timer_sequences));
        } else {
        	shutterRow.setVisibility(View.VISIBLE);
        	hdrRow.setVisibility(View.GONE);
    		shotsLabel.setText(getResources().getString(R.string.timer_shots));
        }        
        
        dHH.setValue(prefs.getInt(PREF_KEY_TIMER_D_HH, 0));
        dMM.setValue(prefs.getInt(PREF_KEY_TIMER_D_MM, 0));
        dSS.setValue(prefs.getInt(PREF_KEY_TIMER_D_SS, 0));
    	sMM.setValue(prefs.getInt(PREF_KEY_TIMER_S_MM, 0));
    	sSS.setValue(prefs.getInt(PREF_KEY_TIMER_S_SS, 0));
        iHH.setValue(prefs.getInt(PREF_KEY_TIMER_I_HH, 0));
        iMM.setValue(prefs.getInt(PREF_KEY_TIMER_I_MM, 0));
        iSS.setValue(prefs.getInt(PREF_KEY_TIMER_I_SS, 0));
        numShots.setValue(prefs.getInt(PREF_KEY_TIMER_COUNT, 1));
	}

    private void saveParamsToPrefs() {
        // commit writes synchronously, so the values are stored before this method returns.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_TIMER_D_HH, dHH.getValue());
        editor.putInt(PREF_KEY_TIMER_D_MM, dMM.getValue());
        editor.putInt(PREF_KEY_TIMER_D_SS, dSS.getValue());
        editor.putInt(PREF_KEY_TIMER_S_MM, sMM.getValue());
        editor.putInt(PREF_KEY_TIMER_S_SS, sSS.getValue());
        editor.putInt(PREF_KEY_TIMER_I_HH, iHH.getValue());
        editor.putInt(PREF_KEY_TIMER_I_MM, iMM.getValue());
        editor.putInt(PREF_KEY_TIMER_I_SS, iSS.getValue());
        editor.putInt(PREF_KEY_TIMER_COUNT, numShots.getValue());
        editor.commit();
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timer_options, menu);
		
		// Feature-gated items are hidden, not removed, from the inflated menu.
		if (!AppInfo.hasFeature(AppInfo.Feature.NDCalculator))
			menu.findItem(R.id.timer_option_nd).setVisible(false);

		if (!AppInfo.hasFeature(AppInfo.Feature.MotionTrigger))
			menu.findItem(R.id.timer_option_motion).setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// The result of super is ignored; this method reports every item as handled.
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.timer_preferences:
			final Intent settingsActivity = new Intent(this, TimerPreferences.class);
			startActivity(settingsActivity);
			break;
		case R.id.timer_option_nd:
			ndCalculator.show();
			break;
		case R.id.timer_option_light:
			lightTrigger.start();
			break;
		case R.id.timer_option_audio:
			audioTrigger.start();
			break;
		case R.id.timer_option_motion:
			motionTrigger.start(getMainView());
			break;
		}
		return true;
	}
    
	/**
	 * Advances the run by one second. Returns true to keep ticking, and false to stop ticking:
	 * after the last shot, when an HDR sequence starts, at the end of the last bulb exposure, or
	 * when no phase is active.
	 */
	public boolean update() {
        if (isDelayActive) {
            if (dSS.getValue() != 0 || dMM.getValue() != 0 || dHH.getValue() != 0) {
                // decrement() returning OVERFLOW is treated as a borrow, like 00 wrapping to 59, so
                // the next higher field is decremented in turn.
                if (dSS.decrement() == AbstractDigitEditText.OVERFLOW) {
                    if (dMM.decrement() == AbstractDigitEditText.OVERFLOW) {
                        dHH.decrement();
                    }
                }
            }
            // When the delay reaches zero the first shot fires, branching as startRun does when
            // there is no delay.
            if(dSS.getValue() == 0 && dMM.getValue() == 0 && dHH.getValue() == 0) {
                isDelayActive = false;
                if(useHDR) {
                	doHDR();
                	return false;
                } else if (isBulb) {
            		doShot();
                    isShutterActive = true;
                } else {
                    if (!doShot()) {
                        isIntervalActive = true;
                    } else {
                    	// Last shot
                    	return false;
                    }
                }
            }
        } else if (isIntervalActive) {
            // Counts the interval down with the same borrow as the delay.
            if (iSS.getValue() != 0 || iMM.getValue() != 0 || iHH.getValue() != 0) {
                if (iSS.decrement() == AbstractDigitEditText.OVERFLOW) {
                    if (iMM.decrement() == AbstractDigitEditText.OVERFLOW) {
                        iHH.decrement();
                    }
                }
            }
        	if (iSS.getValue() == 0 && iMM.getValue() == 0 && iHH.getValue() == 0) {
        		// HDR reloads the interval now and stops ticking; onActivityResult restarts
        		// ticking once the sequence returns.
        		if(useHDR) {
        			doHDR();
                    iHH.setValue(iStartHH);
                    iMM.setValue(iStartMM);
                    iSS.setValue(iStartSS);
                    return false;
                } else if (isBulb) {
            		doShot();
            		isIntervalActive = false;
                    isShutterActive = true;
                } else {
                	// A plain shot keeps the interval phase and reloads it, so a 10 s interval
                	// gives a shot every 10 ticks.
                	isShutterActive = false;
                    if (doShot()) {
                    	// Last shot
                        isIntervalActive = false;
                    	return false;
                    }
                }
        		iHH.setValue(iStartHH);
        		iMM.setValue(iStartMM);
        		iSS.setValue(iStartSS);
        	}
        } else if (isShutterActive) {
            if (sSS.getValue() != 0 || sMM.getValue() != 0) {
                if (sSS.decrement() == AbstractDigitEditText.OVERFLOW) {
                    sMM.decrement();
                }
            }
        	// Remaining shutter time after this tick; 1 min 5 s passes 65 s to the warning.
        	int second = sSS.getValue();
        	int minute = sMM.getValue();
        	if (second != 0 || minute != 0) {
        		if (AppInfo.hasFeature(AppInfo.Feature.EndOfExposureWarning)) {
        			doEndOfExposureWarning(minute * 60 + second);
        		}
        	} else {
                isShutterActive = false;
                // A count of 0 means the exposure that just closed was the last, and returning
                // false leaves the poll to end the run; otherwise the shutter resets and the
                // interval to the next shot begins.
                if (numShots.getValue() == 0) {
                	return false;
                } else {
                	sMM.setValue(sStartMM);
            		sSS.setValue(sStartSS);
                    isIntervalActive = true;
                }
        	}
        } else {
        	// No phase is active, so ticking stops.
        	return false;
        }
        return true;
    }
    
    /**
     * Plays the timed signal if a track exists, then uses one shot from the counter. It returns
     * true when that was the last shot, which is when decrement() returns LIMIT.
     */
    private boolean doShot() {
    	// millis is the shutter time; corrMillis and headMillis come from the base frame.
    	if (track != null) track.playTimed(millis, corrMillis, headMillis);
    	
        if(numShots.decrement() == AbstractDigitEditText.LIMIT) {
        	// Last shot
        	return true;
        }
        
        return false;
    }
    
	protected void done(boolean isStopRun, boolean isCalledInternally) {
		// Acts only on a running run: it restores every field to its start value, drops the track
		// and brightness setting, and passes the stop flag to the base frame.
		if (isRunning) {
			dHH.setValue(dStartHH);
			dMM.setValue(dStartMM);
			dSS.setValue(dStartSS);
			sMM.setValue(sStartMM);
			sSS.setValue(sStartSS);
			iHH.setValue(iStartHH);
			iMM.setValue(iStartMM);
			iSS.setValue(iStartSS);
			numShots.setValue(startNum);
			track = null;
			resetScreenBrightness();
			isRunning = false;
			// Buttons are swapped here only when the run ends internally; the stop button swaps
			// them itself on release.
			if (isCalledInternally) {
				bStart.setEnabled(true);
				bStop.setEnabled(false);
			}
			super.done(isStopRun);
		}
	}
	
    private void doHDR() {
    	// Set before the HDR activity starts, so the pause it causes neither ends the run nor
    	// reloads the fields.
    	subStarted = true;
		Intent intent = new Intent(this, HDR.class);
		intent.setAction(HDR.ACTION_START_HDR_SUB);
    	startActivityForResult(intent, 4712);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	subStarted = false;
    	
		if(numShots.decrement() != AbstractDigitEditText.LIMIT) {
			isDelayActive = false;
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
		
		// Reloads only when no run is active, so returning from TimerPreferences picks up changes
		// without overwriting the counters mid-run or during an HDR sequence.
		if (!isRunning && !subStarted) setParamsFromPrefs();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		
		if (!isRunning && !subStarted) setParamsFromPrefs();
	}

	@Override
	public void onPause() {
		// Prevent run from continuing in the background
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.removeCallbacks(mCheckPlayingTask);
		// Stops any playing signal so no shots fire while the activity is hidden, and ends the
		// run unless it waits for the HDR sub-activity.
		if (track != null) track.stopPlay(true);
		if (!subStarted) done(true, true);
		
		super.onPause();
	}


	/**
	 * Opens a number picker for one digit field, bounded by that field's own range, and saves all
	 * fields as soon as a number is set.
	 */
	private class DialogListener implements View.OnClickListener {
        private Context context;
        private AbstractDigitEditText parent;
        
        public DialogListener(Context cont, AbstractDigitEditText et) {
            context = cont;
            parent = et;
        }

        public void onClick(View view) {
            showDialog();
        }

        private void showDialog() {
            // The picker starts from the text shown in the field, which parseInt reads as a plain
            // integer.
            final int initialValue = Integer.parseInt(parent.getText().toString());

            NumberPickerDialog numberPickerDialog = new NumberPickerDialog(context, -1, initialValue, parent.getMin(), parent.getMax(), parent.getFormatter());
            numberPickerDialog.setOnNumberSetListener(new NumberPickerDialog.OnNumberSetListener() {
                public void onNumberSet(int selectedNumber) {
                	parent.setValue(selectedNumber);
                	saveParamsToPrefs();
                }
            });
            numberPickerDialog.show();
        }
    }
}
