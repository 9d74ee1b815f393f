/*
 * Runs a bracketed exposure series: it sends a fixed number of timed shutter signals whose
 * durations step through one shared table of shutter times, with a pause between shots. The
 * spinner listeners call setSequence, which turns the EV step, shot count and middle time into a
 * start index, an end index and an index step, and labels the row of speed buttons. start checks
 * those indices, builds the signal track and posts mPausingTask. From there the Handler runnables
 * chain on the UI thread: pause, shot, poll until playback ends, pause again, until runCount
 * reaches zero and done restores the UI. setValuesFromPrefs must run before any adapter or
 * sequence is built, because it fills the time lists, pauses and maxIndex that the other methods
 * index into.
 */
package de.obdador;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.obdador.plus.R;

import java.util.ArrayList;

/**
 * Activity for High Dynamic Range Photography.
 */
public class HDR extends AbstractFrame
{
    public static final String TAG = "HDR";

    /**
     * Intent action that marks a sub run. The activity then starts the series from onCreate, and
     * done returns RESULT_OK or RESULT_CANCELED and finishes.
     */
    public static final String ACTION_START_HDR_SUB = "DSLR_REMOTE_START_HDR_SUB";

    /* Settings */
    public static final String PREF_KEY_HDR_EV = "PREF_KEY_HDR_EV";
    /**
     * Preference keys under which setSequence saves the selected item text of each spinner, and
     * which setParamsFromPrefs reads back to match against the spinner items.
     */
    public static final String PREF_KEY_HDR_COUNT = "PREF_KEY_HDR_COUNT";
    public static final String PREF_KEY_HDR_TIME = "PREF_KEY_HDR_TIME";
    public static final String PREF_KEY_HDR_SIGNAL = "PREF_KEY_HDR_SIGNAL";

    /**
     * Exposure length in milliseconds for each entry of R.array.hdrTimeValues, at the same index;
     * onCreate fills it through calculateMillis.
     */
    public static double[] millis = null;
    /**
     * Pause after the shot at the same index: that shot's length times the dark-frame factor, plus
     * the fixed pause preference, as computed in setValuesFromPrefs.
     */
    public static long[] pauseMillis = null;
    /**
     * Text of the shutterTimes entry at maxIndex; checkExposure parses it as the shortest time it
     * accepts and shows it in its warning.
     */
    public static String lowerLimit = null;

    private TextView remainingTime;
    private Button speed1, speed2, speed3, speed4, speed5, speed6, speed7, speed8, speed9;
    /**
     * Nine progress buttons in layout order. setSequence labels a centred run of them, and
     * runButton indexes into this array during a run.
     */
    private Button[] speeds;
    private ImageView sep1, sep2, sep3, sep4, sep5, sep6, sep7, sep8;
    /**
     * Eight separators, where seps[k] sits between speeds[k] and speeds[k+1]; the one after the
     * current shot is highlighted while the pause runs.
     */
    private ImageView[] seps;
    private Spinner spinnerEV, spinnerCount, spinnerTime;
    /**
     * Shutter time labels up to maxIndex, so position i in spinnerTime matches index i in millis
     * and pauseMillis.
     */
    private Object[] timeValues;
    private Button bStart, bStop;

    /**
     * Normal and highlighted backgrounds for the speed buttons; the normal one depends on astro
     * mode.
     */
    private Drawable drawSpeedN, drawSpeedH;
    private Drawable drawSepN, drawSepH;

    private boolean isSub = false;
    /**
     * Set by setSequence: the run covers indices startIndex, startIndex - delta, and so on down to
     * endIndex, count shots in all. maxIndex is the last usable time index, set by
     * setValuesFromPrefs.
     */
    private int startIndex, endIndex, middleIndex, maxIndex, delta, count;

    /**
     * True from scheduling a pause until mPausingTask runs; mCheckPausingTask keeps polling only
     * while it holds.
     */
    private boolean isPausing;
    private boolean isRunning;
    /**
     * Shots still to take; it is decremented after each exposure ends, and set to 0 to stop.
     */
    private int runCount = 0;
    /**
     * Index into millis and pauseMillis of the current shot. It moves down by delta after each
     * shot.
     */
    private int runIndex = 0;
    /**
     * Wall-clock start of the current exposure or pause, or 0 when that period is 1000 ms or
     * shorter, which turns off the countdown display.
     */
    private long runStartMillis;
    private int runMillis;
    private int runPrevSecondsRemaining;
    private int runSecondsRemaining;
    /**
     * Index of the speed button for the current shot. start sets it one below the first visible
     * button because mPausingTask pre-increments it before each shot.
     */
    private int runButton = 0;

    /* Mirror lockup support */
    private boolean mirrorLockup = false;
    /**
     * Delay in milliseconds between firing the lockup signal and running the next step.
     */
    private long mirrorLockupDelay = 0;
    /**
     * Non-null only while a lockup is pending. mDoShotTask creates it for the next shot, and
     * doLockUp plays it and clears it, so each pause fires the lockup once.
     */
    private SignalTrack lockupTrack;

    /**
     * Created on the UI thread. Every runnable below runs there, so they share the run fields
     * without locking.
     */
    private Handler mHandler = new Handler();

    /**
     * Ends a pause. With lockup pending it fires the lockup and re-posts itself after the lockup
     * delay; that second call finds lockupTrack null and goes on to the shot. For the first shot
     * runButton is one below the first visible button, so resetting seps[runButton] touches a
     * hidden separator.
     */
    private Runnable mPausingTask = new Runnable()
    {
        public void run()
        {
            if (mirrorLockup && lockupTrack != null)
            {
                doLockUp(this);
            } else
            {
                if (runButton >= 0)
                {
                    seps[runButton].setImageDrawable(drawSepN);
                }
                // Moves the highlight to the next button before the shot is posted. Example with
                // count 5: runButton goes from 1 to 2, which is speed3, the first visible button.
                speeds[++runButton].setBackgroundDrawable(drawSpeedH);
                mHandler.post(mDoShotTask);
            }
            isPausing = false;
        }
    };

    /**
     * Polls every 50 ms while pausing to refresh the countdown, and stops once mPausingTask has
     * cleared isPausing.
     */
    private Runnable mCheckPausingTask = new Runnable()
    {
        public void run()
        {
            if (isPausing)
            {
                // Continue polling if still pausing
                mHandler.postDelayed(this, 50);
                if (runStartMillis > 0)
                {
                    long remainingMillis = runMillis - (System.currentTimeMillis() - runStartMillis);
                    // Rounds up, so 2300 ms left shows as 3 s. mTickTask is posted only when the
                    // whole-second value changes, not on every 50 ms poll.
                    runSecondsRemaining = (int) Math.ceil((double) remainingMillis / 1000);
                    if (runSecondsRemaining != runPrevSecondsRemaining)
                    {
                        mHandler.post(mTickTask);
                    }
                    runPrevSecondsRemaining = runSecondsRemaining;
                }
            }
        }
    };

    /**
     * Polls the shutter track every 50 ms. Once playback has ended it either schedules the pause
     * before the next shot or ends the series.
     */
    private Runnable mCheckPlayingTask = new Runnable()
    {
        public void run()
        {
            if (track.isPlaying())
            {
                // Continue polling if still playing
                mHandler.postDelayed(this, 50);
                if (runStartMillis > 0)
                {
                    long remainingMillis = runMillis - (System.currentTimeMillis() - runStartMillis);
                    runSecondsRemaining = (int) Math.ceil((double) remainingMillis / 1000);
                    if (runSecondsRemaining != runPrevSecondsRemaining)
                    {
                        mHandler.post(mTickTask);
                    }
                    runPrevSecondsRemaining = runSecondsRemaining;
                }
            } else
            {
                speeds[runButton].setBackgroundDrawable(drawSpeedN);

                // Pre-decrement: with count 3 this branch runs after the first and second shots,
                // and the third shot leads to done(false, true).
                if (--runCount > 0)
                {
                    seps[runButton].setImageDrawable(drawSepH);

                    // The pause length is taken from the index of the shot just finished, before
                    // runIndex steps down to the next shot.
                    long pMillis = pauseMillis[runIndex];
                    runIndex -= delta;
                    isPausing = true;
                    mHandler.postDelayed(mPausingTask, pMillis);
                    runPrevSecondsRemaining = 0;
                    // The countdown now tracks the pause instead of the exposure, and it restarts
                    // from 0 so the first tick always shows.
                    runMillis = (int) pMillis;
                    if (runMillis > 1000)
                    {
                        runStartMillis = System.currentTimeMillis();
                    } else
                    {
                        runStartMillis = 0;
                    }
                    mHandler.postDelayed(mCheckPausingTask, 50);
                } else
                {
                    done(false, true);
                }
            }
        }
    };

    /**
     * Plays one timed exposure for runIndex. An index outside millis ends the run as completed,
     * and a track that refuses to play aborts it.
     */
    private Runnable mDoShotTask = new Runnable()
    {
        public void run()
        {
            if (runIndex >= 0 && runIndex < millis.length)
            {
                // A new lockup track is made for every shot, so the pause that follows triggers
                // the mirror lockup again before the next exposure.
                if (mirrorLockup)
                {
                    // Prepare the lockup track for the next shot
                    lockupTrack = SignalTrackFactory.getMirrorLockupTrack(context, controlTypePref,
                            irCamPref, irHardwarePref, cableHardwarePref, cableTriggerPref,
                            swapChannels);
                }
                double duration = millis[runIndex];
                // corrMillis and headMillis come from the superclass and go to the track along
                // with the exposure length.
                boolean playing = track.playTimed(duration, corrMillis, headMillis);
                if (playing)
                {
                    // Start polling if we actually started an exposure
                    runPrevSecondsRemaining = 0;
                    runMillis = (int) duration;
                    if (runMillis > 1000)
                    {
                        runStartMillis = System.currentTimeMillis();
                    } else
                    {
                        runStartMillis = 0;
                    }
                    mHandler.postDelayed(mCheckPlayingTask, 50);
                } else
                {
                    Toast toast = Toast.makeText(context, getString(R.string.hdr_time_error),
                            Toast.LENGTH_SHORT);
                    toast.show();
                    done(true, true);
                }
            } else
            {
                done(false, true);
            }
        }
    };

    /**
     * Formats the remaining seconds. Example: 3725 s gives h 1, then 125 s left gives m 2 and s 5,
     * shown as "01h 02m 05s".
     */
    private Runnable mTickTask = new Runnable()
    {
        public void run()
        {
            int seconds = runSecondsRemaining;
            int h = seconds / 3600;
            seconds -= h * 3600;
            int m = seconds / 60;
            int s = seconds % 60;

            remainingTime.setText(pad(h) + "h " + pad(m) + "m " + pad(s) + "s");

            // Passes the raw remaining seconds to the superclass so it can warn near the end of an
            // exposure.
            doEndOfExposureWarning(runSecondsRemaining);
        }
    };

    private int spinner_item;
    private int spinner_dropdown_item;

    private SignalTrack track;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // A missing action counts as a normal start, not a sub run.
        isSub = (intent.getAction() != null && intent.getAction().equals(ACTION_START_HDR_SUB));

        init(R.layout.hdr, R.layout.hdr_astro, false);

        remainingTime = (TextView) findViewById(R.id.remaining_time);

        speed1 = (Button) findViewById(R.id.btn_hdr_speed1);
        speed2 = (Button) findViewById(R.id.btn_hdr_speed2);
        speed3 = (Button) findViewById(R.id.btn_hdr_speed3);
        speed4 = (Button) findViewById(R.id.btn_hdr_speed4);
        speed5 = (Button) findViewById(R.id.btn_hdr_speed5);
        speed6 = (Button) findViewById(R.id.btn_hdr_speed6);
        speed7 = (Button) findViewById(R.id.btn_hdr_speed7);
        speed8 = (Button) findViewById(R.id.btn_hdr_speed8);
        speed9 = (Button) findViewById(R.id.btn_hdr_speed9);
        speeds = new Button[]
                {
                        speed1, speed2, speed3, speed4, speed5, speed6, speed7, speed8, speed9
                };

        // Astro mode uses its own normal-state art for the speed buttons; the highlighted art is
        // the same in both modes.
        if (astro)
        {
            drawSpeedN = getResources().getDrawable(R.drawable.hdr_r1);
        } else
        {
            drawSpeedN = getResources().getDrawable(R.drawable.hdr_n1);
        }
        drawSpeedH = getResources().getDrawable(R.drawable.hdr_h1);

        for (int i = 0; i < speeds.length; i++)
        {
            speeds[i].setBackgroundDrawable(drawSpeedN);
        }

        sep1 = (ImageView) findViewById(R.id.btn_hdr_sep1);
        sep2 = (ImageView) findViewById(R.id.btn_hdr_sep2);
        sep3 = (ImageView) findViewById(R.id.btn_hdr_sep3);
        sep4 = (ImageView) findViewById(R.id.btn_hdr_sep4);
        sep5 = (ImageView) findViewById(R.id.btn_hdr_sep5);
        sep6 = (ImageView) findViewById(R.id.btn_hdr_sep6);
        sep7 = (ImageView) findViewById(R.id.btn_hdr_sep7);
        sep8 = (ImageView) findViewById(R.id.btn_hdr_sep8);
        seps = new ImageView[] { sep1, sep2, sep3, sep4, sep5, sep6, sep7, sep8 };

        /* Init spinners */
        String[] shutterTimes = getResources().getStringArray(R.array.hdrTimeValues);
        // Parsed once from the resource. setValuesFromPrefs reads this array, so it has to be
        // filled before that call.
        millis = new double[shutterTimes.length];
        for (int i = 0; i < shutterTimes.length; i++)
        {
            millis[i] = calculateMillis(shutterTimes[i]);
        }

        // Must run before the time adapter below, which is built from timeValues, and before
        // setSequence, which reads maxIndex.
        setValuesFromPrefs();

        spinner_item = (astro ? R.layout.spinner_item_astro : R.layout.spinner_item);
        spinner_dropdown_item = (astro ? R.layout.spinner_dropdown_item_astro
                : R.layout.spinner_dropdown_item);

        spinnerEV = (Spinner) findViewById(R.id.spnr_hdrEv);
        ArrayAdapter<CharSequence> evAdapter = ArrayAdapter.createFromResource(this,
                R.array.hdrEvValues, spinner_item);
        evAdapter.setDropDownViewResource(spinner_dropdown_item);
        spinnerEV.setAdapter(evAdapter);
        // Each spinner change, and each programmatic setSelection, recomputes the sequence and
        // writes all three selections to preferences.
        spinnerEV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                setSequence();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                setSequence();
            }

        });

        spinnerCount = (Spinner) findViewById(R.id.spnr_hdrCount);
        ArrayAdapter<CharSequence> cntAdapter = ArrayAdapter.createFromResource(this,
                R.array.hdrCountValues, spinner_item);
        cntAdapter.setDropDownViewResource(spinner_dropdown_item);
        spinnerCount.setAdapter(cntAdapter);
        spinnerCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                setSequence();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                setSequence();
            }

        });

        spinnerTime = (Spinner) findViewById(R.id.spnr_hdrTime);
        ArrayAdapter<Object> timeAdapter = new ArrayAdapter<Object>(this, spinner_item, timeValues);
        timeAdapter.setDropDownViewResource(spinner_dropdown_item);
        spinnerTime.setAdapter(timeAdapter);
        spinnerTime.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                setSequence();
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                setSequence();
            }

        });

        // Replaces the time adapter and restores the saved selections, overriding the adapters'
        // default positions.
        setParamsFromPrefs();

        bStart = (Button) findViewById(R.id.btn_start_hdr);
        // Press starts and release swaps the buttons, through the superclass button hooks.
        // Returning false leaves the normal touch handling in place.
        bStart.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    onInternalButton1(ButtonEvent.BUTTON_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP)
                {
                    onInternalButton1(ButtonEvent.BUTTON_UP);
                }
                return false;
            }
        });
        bStop = (Button) findViewById(R.id.btn_stop_hdr);
        // Stop stays disabled until a run starts.
        bStop.setEnabled(false);
        bStop.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    onInternalButton2(ButtonEvent.BUTTON_DOWN);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL
                        || event.getAction() == MotionEvent.ACTION_UP)
                {
                    onInternalButton2(ButtonEvent.BUTTON_UP);
                }
                return false;
            }
        });

        // Called after setup so that the spinners and track preferences are ready; start(true)
        // swaps the buttons itself, since no touch release follows.
        if (isSub) // Run immediately if we are in sub mode
        {
            start(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.hdr_options, menu);

        // Remove the ND Calculator from menu if it is not available
        if (!AppInfo.hasFeature(AppInfo.Feature.NDCalculator))
        {
            // The menu item stays in the inflated menu but is hidden when the feature is not
            // available.
            menu.findItem(R.id.hdr_option_nd).setVisible(false);
        }

        // Remove the motion trigger from menu if it is not available
        if (!AppInfo.hasFeature(AppInfo.Feature.MotionTrigger))
        {
            menu.findItem(R.id.hdr_option_motion).setVisible(false);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);
        Intent intent;
        // The return value is true whichever item was picked, including ones no case handles.
        switch (item.getItemId())
        {
        case R.id.hdr_preferences:
            intent = new Intent(this, HDRPreferences.class);
            startActivity(intent);
            break;
        case R.id.hdr_option_nd:
            ndCalculator.show();
            break;
        case R.id.hdr_option_light:
            lightTrigger.start();
            break;
        case R.id.hdr_option_audio:
            audioTrigger.start();
            break;
        case R.id.hdr_option_motion:
            motionTrigger.start(getMainView());
            break;
        }
        return true;
    }

    /**
     * External triggers start the series and swap the buttons, the same as a sub run.
     */
    public void onTrigger()
    {
        start(true);
    }

    @Override
    protected boolean checkExposure(float limit)
    {
        boolean exposureOK = false;
        float lowestTime = calculateSeconds(lowerLimit);
        // limit is in seconds. Times above 900 s or below the parsed lowerLimit are refused with a
        // toast, and only values in between reach setExposure.
        if (limit > 900f)
        {
            Toast.makeText(this, getString(R.string.hdr_nd_warning_upper_limit), Toast.LENGTH_LONG)
                    .show();
        } else if (limit < lowestTime)
        {
            // The "@" placeholder in the warning text is replaced with the lowerLimit label.
            Toast.makeText(this,
                    getString(R.string.hdr_nd_warning_lower_limit).replace("@", lowerLimit),
                    Toast.LENGTH_LONG)
                    .show();
        } else
        {
            // Everything fine, set exposure
            exposureOK = true;
        }
        return exposureOK;
    }

    @Override
    protected void setExposure(float limit)
    {
        // Starts the nearest-match search far above any real gap, so position 0 always takes the
        // first selection.
        float lastDelta = 100000000f;
        for (int i = 0; i < spinnerTime.getAdapter().getCount(); ++i)
        {
            String item = spinnerTime.getItemAtPosition(i).toString();
            float timeValue = calculateSeconds(item);
            float curDelta = Math.abs(timeValue - limit);
            // Stops at the first item that is no closer, so it finds the nearest time only while
            // the gaps shrink to a single minimum. Example with items 4, 2 and 1 s and a limit of
            // 1.5 s: the gaps are 2.5, 0.5 and 0.5, so position 1 stays selected.
            if (curDelta < lastDelta)
            {
                lastDelta = curDelta;
                spinnerTime.setSelection(i);
            } else
            {
                break;
            }
        }
        // A toast tells the user when no item matched the limit exactly.
        if (lastDelta != 0f)
        {
            Toast.makeText(this, getString(R.string.hdr_nd_message), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void setInternalButtonsEnabled(boolean enabled)
    {
        bStart.setEnabled(enabled);
        bStop.setEnabled(enabled);
    }

    @Override
    protected void executeActionButton1(ButtonEvent event)
    {
        // On press this starts without swapping buttons; the swap waits for release and happens
        // only if the run actually began.
        if (event == ButtonEvent.BUTTON_DOWN)
        {
            start(false);
        } else if (isRunning)
        {
            bStart.setEnabled(false);
            bStop.setEnabled(true);
        }
    }

    @Override
    protected void executeActionButton2(ButtonEvent event)
    {
        if (event == ButtonEvent.BUTTON_DOWN)
        {
            // Zeroing runCount and removing every callback keeps a task that is already queued
            // from starting another shot.
            runCount = 0;
            mHandler.removeCallbacks(mDoShotTask);
            mHandler.removeCallbacks(mPausingTask);
            mHandler.removeCallbacks(mCheckPlayingTask);
            mHandler.removeCallbacks(mCheckPausingTask);
            mHandler.removeCallbacks(mTickTask);

            if (track != null)
            {
                // Stops the playing shot; the argument differs from the one onPause passes.
                track.stopPlay(false);
            }

            // Buttons are left alone here so the release event can re-enable Start and disable
            // Stop.
            done(true, false);
        } else
        {
            bStart.setEnabled(true);
            bStop.setEnabled(false);
        }
    }

    private void start(boolean switchButtons)
    {
        // Ignores starts while a run is active, so a second trigger cannot run two chains over the
        // same fields.
        if (!isRunning)
        {
            isRunning = true;

            if (switchButtons)
            {
                bStart.setEnabled(false);
                bStop.setEnabled(true);
            }

            // A stored value of -1 comes back when the preference is missing, and the superclass
            // decides what that means.
            float brightness = prefs.getFloat("PREF_KEY_SCREEN_BRIGHTNESS", -1);
            setScreenBrightness(brightness);

            // Recomputes the indices and labels from the current spinners before they are
            // checked; in sub mode the run starts before any spinner callback has done so.
            setSequence(); // refresh sequence from the current spinner selection

            // startIndex past maxIndex means the first shot falls beyond the usable list, and a
            // negative endIndex means the last shot falls before its start; either error ends the
            // run through done before anything fires.
            if (startIndex > maxIndex)
            {
                Toast toast = Toast.makeText(context,
                        getString(R.string.hdr_param_error_short_time), Toast.LENGTH_LONG);
                toast.show();
                done(true, true);
            } else if (endIndex < 0)
            {
                Toast toast = Toast.makeText(context,
                        getString(R.string.hdr_param_error_long_time), Toast.LENGTH_LONG);
                toast.show();
                done(true, true);
            } else
            {
                spinnerEV.setEnabled(false);
                spinnerCount.setEnabled(false);
                spinnerTime.setEnabled(false);

                // A new track is built for each run, so preference changes made between runs take
                // effect.
                track = SignalTrackFactory.getHDRSignalTrack(context, controlTypePref,
                        irCamPref, irHardwarePref, 1, cableHardwarePref, cableTriggerPref,
                        swapChannels);
                runIndex = startIndex;
                runCount = count;
                // One below the first visible button, which is 4 - count/2. Example: count 5 gives
                // 1, and the first pause task moves it to 2.
                runButton = 3 - (count / 2);

                /* Start shooting sequence */
                mHandler.removeCallbacks(mPausingTask);
                // Leftover callbacks from an earlier run are cleared before the first pause task
                // is posted.
                mHandler.removeCallbacks(mCheckPausingTask);
                mHandler.removeCallbacks(mDoShotTask);
                mHandler.removeCallbacks(mCheckPlayingTask);
                mHandler.removeCallbacks(mTickTask);
                // With lockup on, the first lockup fires before the first shot, and mPausingTask
                // follows after the lockup delay.
                if (mirrorLockup)
                {
                    // Initialize the mirror lockup track and trigger it
                    lockupTrack = SignalTrackFactory.getMirrorLockupTrack(context,
                            controlTypePref, irCamPref, irHardwarePref, cableHardwarePref,
                            cableTriggerPref, swapChannels);
                    doLockUp(mPausingTask);
                } else
                {
                    mHandler.post(mPausingTask);
                }
            }
        }
    }

    protected void done(boolean aborted, boolean resetButtons)
    {
        // Does nothing unless a run is active, so the several paths that call it (stop, onPause,
        // errors, normal end) restore the UI only once.
        if (isRunning)
        {
            if (runButton >= 0)
            {
                speeds[runButton].setBackgroundDrawable(drawSpeedN);
            }
            // runButton can be 8 on the last of nine buttons, which has no separator after it, so
            // seps is bounds-checked separately.
            if (runButton >= 0 && runButton < seps.length)
            {
                seps[runButton].setImageDrawable(drawSepN);
            }

            spinnerEV.setEnabled(true);
            spinnerCount.setEnabled(true);
            spinnerTime.setEnabled(true);
            remainingTime.setText("00h 00m 00s");

            // In sub mode the activity finishes here with the outcome; the cleanup below still
            // runs in the same call.
            if (isSub)
            {
                this.setResult(aborted ? RESULT_CANCELED : RESULT_OK);
                this.finish();
            }

            resetScreenBrightness();

            isRunning = false;

            if (resetButtons)
            {
                bStart.setEnabled(true);
                bStop.setEnabled(false);
            }

            // Called last, after isRunning is cleared and the UI restored.
            super.done(aborted);
        }
    }

    private void doLockUp(Runnable task)
    {
        // A zero-length timed play fires the lockup signal. Clearing the field afterwards makes
        // the re-posted mPausingTask take the shot branch.
        lockupTrack.playTimed(0, 0, 0);
        // No further use needed, free reference
        lockupTrack = null;
        // Schedules the given task after the delay. The toast shows the raw preference text, while
        // the delay itself was parsed in setValuesFromPrefs.
        mHandler.postDelayed(task, mirrorLockupDelay);
        Toast toast = Toast.makeText(
                context,
                getString(R.string.hdr_lockup_triggered)
                        + prefs.getString("hdr_pref_lockup_delay", "5 sec") + ".",
                Toast.LENGTH_SHORT);
        toast.show();
    }

    private double calculateMillis(String strTime)
    {
        double millis = 0;
        double dTime = 0;
        // Expects "<number> <unit>", for example "2,5 min" or "1/60 sec"; a string without a space
        // throws ArrayIndexOutOfBoundsException at parts[1].
        String[] parts = strTime.split(" ");
        // The unit is read before parts is reused for the fraction split below.
        String dim = parts[1];
        parts[0] = parts[0].replace(",", ".");

        if (parts[0].contains("/"))
        {
            // speed like 1/60, 1/100, etc.. max 1 sec
            parts = parts[0].split("/");
            // For a fraction the value is one over the part after the slash. Example: "1/60 sec"
            // gives 1/60 s, about 16.67 ms.
            dTime = 1 / Double.valueOf(parts[1]);
        } else
        {
            // speed like 2,5 - min 1 sec
            dTime = Double.valueOf(parts[0]);
        }
        // Units are compared exactly: "sec" and "min" are matched, and any other unit is treated
        // as hours. Example: "2,5 min" gives 2.5 × 60000 = 150000 ms.
        if (dim.equals("sec"))
        {
            millis = dTime * 1000;
        } else if (dim.equals("min"))
        {
            millis = dTime * 1000 * 60;
        } else
        // hour
        {
            millis = dTime * 1000 * 3600;
        }

        return millis;
    }

    private float calculateSeconds(String strTime)
    {
        return (float) (calculateMillis(strTime) / 1000);
    }

    private void setValuesFromPrefs()
    {
        // fill the time values from shutterValues array and preferences
        // especially set the pause values here and the maxIndex for set speed

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SignalTrack track = SignalTrackFactory.getHDRSignalTrack(context, controlTypePref,
                irCamPref, irHardwarePref, 1, cableHardwarePref, cableTriggerPref, swapChannels);

        String[] shutterTimes = getResources().getStringArray(R.array.hdrTimeValues);

        // The default "1,25 sec" parses to 1250 ms, added after every shot.
        long fixedPauseMillis = (long) calculateMillis(prefs.getString("hdr_pref_pause",
                "1,25 sec"));
        pauseMillis = new long[shutterTimes.length];
        String prefFactor = prefs.getString("hdr_pref_darkframe", "0");
        // A comma decimal is accepted; text that still fails to parse throws
        // NumberFormatException.
        double factorDarkFrame = Double.parseDouble(prefFactor.replace(',', '.'));

        // minTime sets the last time that can be used for a sequence
        // - default is 1/60
        String deviceMin = "1/60 sec";
        // The list ends at the first entry equal to this preference or to "1/60 sec", whichever
        // the walk reaches first.
        String minTime = prefs.getString("hdr_pref_min_time", deviceMin);
        ArrayList<String> tv = new ArrayList<String>();

        boolean limitReached = false;
        maxIndex = 0;
        for (int i = 0; i < shutterTimes.length; i++)
        {
            // Example: a 30 s shot with factor 1 and the default pause gives 30000 + 1250 = 31250
            // ms. With factor 0 every pause is just the fixed pause.
            pauseMillis[i] = Math.round(millis[i] * factorDarkFrame) + fixedPauseMillis;

            if (controlTypePref == 0)
            {
                double currMillis = millis[i];
                // Only for control type 0: a time shorter than the track's minimum duration ends
                // the list, and maxIndex points to the entry before it.
                limitReached = currMillis < track.getMinDuration();
            }

            if (limitReached)
            {
                maxIndex = i - 1;
                break;
            } else
            {
                tv.add(shutterTimes[i]);
                // The matching entry is added to tv before the break, so timeValues then holds
                // indices 0 to maxIndex inclusive.
                if (shutterTimes[i].equals(minTime) || shutterTimes[i].equals(deviceMin))
                {
                    maxIndex = i;
                    break;
                }
            }

        }
        timeValues = tv.toArray();
        // Read right after the loop, so it reflects the maxIndex just computed.
        lowerLimit = shutterTimes[maxIndex]; // used for nd trigger to warn the user about min time

        // Mirror lockup is forced off for control type 0. For other types it and its delay come
        // from preferences.
        if (controlTypePref == 0)
        {
            mirrorLockup = false;
        } else
        {
            mirrorLockup = prefs.getBoolean("hdr_pref_lockup", false);
            mirrorLockupDelay = Math.round(calculateMillis(prefs.getString(
                    "hdr_pref_lockup_delay", "5 sec")));
        }
    }

    private void setParamsFromPrefs()
    {
        int index = spinnerTime.getSelectedItemPosition();
        // The old selection is capped at maxIndex, since a lower limit can shorten timeValues.
        index = (index > maxIndex ? maxIndex : index);
        /* reset the adapters with new data */
        ArrayAdapter<Object> timeAdapter = new ArrayAdapter<Object>(this, spinner_item, timeValues);
        timeAdapter.setDropDownViewResource(spinner_dropdown_item);
        // A new adapter is needed because timeValues may have been replaced with an array of a
        // different length.
        spinnerTime.setAdapter(timeAdapter);
        timeAdapter.notifyDataSetChanged();
        spinnerTime.setSelection(index);

        String evPref = prefs.getString(PREF_KEY_HDR_EV, "");
        boolean found = false;
        // Saved values are matched by item text. A value missing from the current list leaves
        // found false.
        for (int i = 0; i < spinnerEV.getAdapter().getCount(); i++)
        {
            if (spinnerEV.getItemAtPosition(i).toString().equals(evPref))
            {
                spinnerEV.setSelection(i);
                found = true;
                break;
            }
        }
        // Falls back to the middle position, for example position 3 of 7 items.
        if (!found)
        {
            spinnerEV.setSelection(spinnerEV.getAdapter().getCount() / 2);
        }

        String countPref = prefs.getString(PREF_KEY_HDR_COUNT, "");
        found = false;
        for (int i = 0; i < spinnerCount.getAdapter().getCount(); i++)
        {
            if (spinnerCount.getItemAtPosition(i).toString().equals(countPref))
            {
                spinnerCount.setSelection(i);
                found = true;
                break;
            }
        }
        if (!found)
        {
            spinnerCount.setSelection(spinnerCount.getAdapter().getCount() / 2);
        }

        String timePref = prefs.getString(PREF_KEY_HDR_TIME, "");
        found = false;
        // Reads the adapter set above, so a saved time shorter than the new limit falls back to
        // the middle entry.
        for (int i = 0; i < spinnerTime.getAdapter().getCount(); i++)
        {
            if (spinnerTime.getItemAtPosition(i).toString().equals(timePref))
            {
                spinnerTime.setSelection(i);
                found = true;
                break;
            }
        }
        if (!found)
        {
            spinnerTime.setSelection(spinnerTime.getAdapter().getCount() / 2);
        }
    }

    private void saveParamsToPrefs()
    {
        // Stores the visible item text, not positions, so the values still match after the time
        // list changes length.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_HDR_EV, spinnerEV.getSelectedItem().toString());
        editor.putString(PREF_KEY_HDR_COUNT, spinnerCount.getSelectedItem().toString());
        editor.putString(PREF_KEY_HDR_TIME, spinnerTime.getSelectedItem().toString());
        editor.commit();
    }

    private void setSequence()
    {
        // set the sequence according to the selected EV step, count and middle time
        int sep_n;
        int sep_h;

        int spinnerEVSelItem = spinnerEV.getSelectedItemPosition();

        // Maps the EV position to an index step: positions 0 and 1 give 1 and 2, and higher
        // positions give multiples of 3 (2 gives 3, 3 gives 6).
        if (spinnerEVSelItem > 1)
        {
            delta = (spinnerEVSelItem - 1) * 3;
        } else
        {
            delta = spinnerEVSelItem + 1;
        }

        // Count position p gives 2p + 1 shots, spread p steps each side of the middle. Example:
        // delta 3, p 2 and middle 10 give count 5, start 16 and end 4.
        int deltaIndex = delta * spinnerCount.getSelectedItemPosition();
        count = spinnerCount.getSelectedItemPosition() * 2 + 1;
        middleIndex = spinnerTime.getSelectedItemPosition();
        startIndex = middleIndex + deltaIndex;
        endIndex = middleIndex - deltaIndex;
        // Centres the shots in the nine buttons. Example: count 5 gives 2, so speeds[2] to
        // speeds[6] are used.
        int buttonindex = 4 - (count / 2); // first visible button for given count value

        // The separator art depends on the count, and counts other than 3, 5, 7 or 9 use the
        // nine-shot art.
        switch (count)
        {
        case 5:
            if (astro)
            {
                sep_n = R.drawable.hdr_sep8r;
            } else
            {
                sep_n = R.drawable.hdr_sep8n;
            }
            sep_h = R.drawable.hdr_sep8h;
            break;
        case 7:
            if (astro)
            {
                sep_n = R.drawable.hdr_sep5r;
            } else
            {
                sep_n = R.drawable.hdr_sep5n;
            }
            sep_h = R.drawable.hdr_sep5h;
            break;
        case 9:
            if (astro)
            {
                sep_n = R.drawable.hdr_sep2r;
            } else
            {
                sep_n = R.drawable.hdr_sep2n;
            }
            sep_h = R.drawable.hdr_sep2h;
            break;
        case 3:
            if (astro)
            {
                sep_n = R.drawable.hdr_sep11r;
            } else
            {
                sep_n = R.drawable.hdr_sep11n;
            }
            sep_h = R.drawable.hdr_sep11h;
            break;
        default: { // same as 9
            if (astro)
            {
                sep_n = R.drawable.hdr_sep2r;
            } else
            {
                sep_n = R.drawable.hdr_sep2n;
            }
            sep_h = R.drawable.hdr_sep2h;
        }
        }
        drawSepN = getResources().getDrawable(sep_n);
        drawSepH = getResources().getDrawable(sep_h);

        // Default all invisible
        speed1.setVisibility(View.GONE);
        speed2.setVisibility(View.GONE);
        speed3.setVisibility(View.GONE);
        speed4.setVisibility(View.GONE);
        speed6.setVisibility(View.GONE);
        speed7.setVisibility(View.GONE);
        speed8.setVisibility(View.GONE);
        speed9.setVisibility(View.GONE);

        // Default all to no progress
        sep1.setImageDrawable(drawSepN);
        sep2.setImageDrawable(drawSepN);
        sep3.setImageDrawable(drawSepN);
        sep4.setImageDrawable(drawSepN);
        sep5.setImageDrawable(drawSepN);
        sep6.setImageDrawable(drawSepN);
        sep7.setImageDrawable(drawSepN);
        sep8.setImageDrawable(drawSepN);
        sep1.setVisibility(View.GONE);
        sep2.setVisibility(View.GONE);
        sep3.setVisibility(View.GONE);
        sep4.setVisibility(View.GONE);
        sep5.setVisibility(View.GONE);
        sep6.setVisibility(View.GONE);
        sep7.setVisibility(View.GONE);
        sep8.setVisibility(View.GONE);

        // speed5 is never hidden, so it serves as the single shot for count 1. Each larger count
        // reveals one more button and separator on each side, matching the range that starts at
        // buttonindex.
        if (count > 1)
        {
            speed4.setVisibility(View.VISIBLE);
            speed6.setVisibility(View.VISIBLE);
            sep4.setVisibility(View.VISIBLE);
            sep5.setVisibility(View.VISIBLE);
            if (count > 3)
            {
                speed3.setVisibility(View.VISIBLE);
                speed7.setVisibility(View.VISIBLE);
                sep3.setVisibility(View.VISIBLE);
                sep6.setVisibility(View.VISIBLE);
                if (count > 5)
                {
                    speed2.setVisibility(View.VISIBLE);
                    speed8.setVisibility(View.VISIBLE);
                    sep2.setVisibility(View.VISIBLE);
                    sep7.setVisibility(View.VISIBLE);
                    if (count > 7)
                    {
                        speed1.setVisibility(View.VISIBLE);
                        speed9.setVisibility(View.VISIBLE);
                        sep1.setVisibility(View.VISIBLE);
                        sep8.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // Runs once per shot (count times), in the same order as the run, and labels consecutive
        // buttons from the centred start.
        for (int i = startIndex; i >= endIndex; i = i - delta)
        {
            Button btn = speeds[buttonindex++];
            // Indices outside 0 to maxIndex show "X" and leave that shot without a usable time,
            // which start then rejects for the ends of the range.
            if (i >= 0 && i <= maxIndex)
            {
                // The space is replaced with a line break so the number and unit stack on the
                // button.
                String text = timeValues[i].toString().replace(" ", "\n");
                btn.setText(text);
            } else
            {
                btn.setText("X");
            }
        }
        // Saving on every recompute keeps the preferences in step with the spinners, including
        // selections made in code.
        saveParamsToPrefs();
    }

    /**
     * Keeps the last two characters of "0" + value: 5 gives "05" and 12 gives "12", while 125
     * would give "25".
     */
    private String pad(int value)
    {
        // Pads with leading zeroes
        String str = "0" + value;
        return str.substring(str.length() - 2, str.length());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads limits and pauses in case preferences changed in HDRPreferences, then refits the
        // spinners to them.
        setValuesFromPrefs();
        setParamsFromPrefs();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
        setValuesFromPrefs();
        setParamsFromPrefs();
    }

    @Override
    public void onPause()
    {
        // Removes all pending callbacks and stops playback, so no shot or UI update runs while the
        // activity is paused. A running sequence ends as aborted.
        mHandler.removeCallbacks(mPausingTask);
        mHandler.removeCallbacks(mCheckPausingTask);
        mHandler.removeCallbacks(mDoShotTask);
        mHandler.removeCallbacks(mCheckPlayingTask);
        mHandler.removeCallbacks(mTickTask);
        if (track != null)
        {
            // Stops playback before done, so no shutter signal keeps playing while the activity is
            // paused.
            track.stopPlay(true);
        }
        // Also restores buttons, spinners and brightness. In sub mode it returns RESULT_CANCELED
        // and finishes.
        done(true, true);
        super.onPause();
    }

}
