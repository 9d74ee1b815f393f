/*
 * Base activity for the exposure screens: init reads the shared preferences into fields, sets
 * window flags and orientation, inflates the normal or astro layout, and prepares volume, signal
 * tracks, triggers and the optional ND calculator. Subclasses supply the button, trigger and
 * exposure actions, and this class routes volume keys and on-screen buttons to them, locking each
 * source out while the other is held. A trigger hands control in through onTrigger, and the
 * subclass calls done to drop it or restart it after a delay. onPause releases the signal tracks
 * and resets volume; onResume rebuilds them.
 */
package de.obdador;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import de.obdador.plus.R;

public abstract class AbstractFrame extends Activity implements TriggerListener {

	final Context context = this;	
	protected SharedPreferences prefs;
	protected boolean fullscreen;
	protected boolean keepScreenOn;
	protected boolean useVolumeButtons;
	protected boolean notificationSound;
	protected boolean notificationVibrate;
	/**
	 * Seconds before the end of an exposure at which the warning fires; -1 when the feature is not
	 * available.
	 */
	protected int notificationWarnTime;
	protected boolean astro;	
	protected int controlTypePref, irCamPref, irHardwarePref, cableHardwarePref, cableFrequencyPref, cableTriggerPref, streamType;
	protected int device;
	protected ViewGroup mainView;
	protected boolean useBluetooth;
	protected boolean swapChannels;
	protected VolumeManager vManager;
	protected Vibrator vibrator;
	protected Trigger trigger = null;
	protected boolean restartTrigger = false;
	protected LightTrigger lightTrigger;
	protected AudioTrigger audioTrigger;
	protected MotionTrigger motionTrigger;
	protected NDCalculator ndCalculator; 
	/**
	 * Correction in ms taken from the chosen camera's entry in irCorrValues for infrared control,
	 * 0 for cable control.
	 */
	protected double corrMillis = 0;
	/**
	 * Read from pref_trigger_time only when pref_trigger is 2; otherwise it keeps its earlier
	 * value, 0 at first.
	 */
	protected double headMillis = 0;	
	
	/**
	 * False while an on-screen button is held, so volume keys are ignored until that button is
	 * released.
	 */
	private boolean externalButtonsEnabled = true;

	
	public enum ButtonEvent {BUTTON_UP, BUTTON_DOWN}	
	
	// buttons 
	protected abstract void executeActionButton1(ButtonEvent buttonEvent);
	protected abstract void executeActionButton2(ButtonEvent buttonEvent);
	protected abstract void onTrigger();
	protected abstract void setInternalButtonsEnabled(boolean state);
	// exposure
	protected abstract void setExposure(float seconds);
	protected abstract boolean checkExposure(float seconds);
	
 
	
	
 	/**
 	 * Has to run before onResume, because onResume and onPause call vManager, which is only
 	 * created here.
 	 */
 	public void init(int normalLayout, int astroLayout, boolean showButtons) {		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		astro = prefs.getBoolean("pref_astro", false);
		fullscreen = prefs.getBoolean("pref_fullscreen", true);		
		keepScreenOn = prefs.getBoolean("pref_sleep", false);
		// Volume keys act as buttons only when both the preference and the extended feature allow
		// it.
		useVolumeButtons = prefs.getBoolean("pref_volume_buttons", true) && AppInfo.hasFeature(AppInfo.Feature.VolumeButtons);
		
		if(AppInfo.hasFeature(AppInfo.Feature.EndOfExposureWarning)) {
			// Stored as a string preference, so a non-numeric value makes parseInt throw
			// NumberFormatException; the same holds for each parseInt call in this method.
			notificationWarnTime = Integer.parseInt(prefs.getString("pref_notification_warn_time", "10"));
			notificationSound = prefs.getBoolean("pref_notification_sound", false);
			notificationVibrate = prefs.getBoolean("pref_notification_vibrate", false);
		} else {
			// With sound and vibration both off, doEndOfExposureWarning never fires, whatever
			// seconds are left.
			notificationWarnTime = -1;
			notificationSound = false;
			notificationVibrate = false;
		}		
		
		int flags = 0; 
		if (fullscreen)
			flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		if (keepScreenOn) 
			flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		// The mask covers both flags, so a flag whose preference is off is cleared rather than
		// left as it was.
		getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Reads prefs, so it can only run after prefs is assigned above.
		setOrientation();
      	mainView = (ViewGroup) getLayoutInflater().inflate(astro ? astroLayout : normalLayout, null);
      	setContentView(mainView);
      	
    	boolean advancedSettingsEnabled = prefs.getBoolean("pref_advanced_enabled", false);
	   	// Without advanced settings the stored stream type is ignored and the music stream is
	   	// used.
	   	if (advancedSettingsEnabled)
    		streamType = Integer.parseInt(prefs.getString("pref_streamtype", String.valueOf(AudioManager.STREAM_MUSIC)));
    	else
			streamType = AudioManager.STREAM_MUSIC;
				
      	controlTypePref = Integer.parseInt(prefs.getString("pref_control_type", "0"));
    	String camValue = prefs.getString("pref_camera", "3"); 
       	irCamPref = Integer.parseInt(camValue);
    	// cameraValues and cameraKeys are parallel arrays, indexed together with irCorrValues in
    	// the loop below.
    	String[] camValues = getResources().getStringArray(R.array.cameraValues);
    	String[] camKeys = getResources().getStringArray(R.array.cameraKeys);    	
    	irHardwarePref = Integer.parseInt(prefs.getString("pref_ir_hardware", "0"));
    	cableHardwarePref = Integer.parseInt(prefs.getString("pref_cable_hardware", "0"));
		cableFrequencyPref = Integer.parseInt(prefs.getString("pref_advanced_cable_frequency", "500"));
    	cableTriggerPref = Integer.parseInt(prefs.getString("pref_trigger", "1"));
		vManager = new VolumeManager(context, streamType, controlTypePref, irHardwarePref, cableHardwarePref);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE); 		
		
		String profile = "";
    	int irCorrMillis[] = getResources().getIntArray(R.array.irCorrValues);
    	swapChannels = false;
    	
    	// control type 0 = infrared
    	if(controlTypePref == 0) {
    		useBluetooth = false;
    		// The entry whose value matches the chosen camera gives the title suffix and the
    		// correction; with no match the title stays empty and corrMillis keeps its earlier
    		// value.
    		for (int i=0; i<camKeys.length; i++)
    			if (camValues[i].equals(camValue)) {
    				profile = getString(R.string.header_infrared)+" ("+camKeys[i]+")" + (useBluetooth?" [Bluetooth]":"");
    				corrMillis = irCorrMillis[i];
    			}
    	} else {
            // Only cable control reads the Bluetooth preference; infrared control always sets
            // useBluetooth to false.
            useBluetooth = prefs.getBoolean("pref_bluetooth", false);    		
            if (cableHardwarePref == 0)
           		profile = getString(R.string.header_cable_a) + (useBluetooth?" [Bluetooth]":"");
    		else
    			profile = getString(R.string.header_cable_s) + (useBluetooth?" [Bluetooth]":"");
    		corrMillis = 0;
    		if(advancedSettingsEnabled)
    			swapChannels = prefs.getBoolean("pref_advanced_exchange_channels", false);
    	}    	
     	if (cableTriggerPref == 2)
			headMillis = Integer.parseInt(prefs.getString("pref_trigger_time", "100"));
     	
		device = AppInfo.getDevice();
		SignalTrackFactory.ONE_SHOT_MILLIS = Integer.parseInt(prefs.getString("pref_trigger_trigger_time", "200"));
    	// If the tracks cannot be created the activity is finished; finish only schedules the
    	// close, so the rest of init still runs.
    	if (!SignalTrackFactory.createSignalTracks(this, streamType, 
				controlTypePref, irHardwarePref, cableHardwarePref, cableFrequencyPref, device))
			finish();
    	
    	setTitle(profile);
    	setTitleColor(astro ? Color.rgb(0xDD,0x10,0x10) : Color.WHITE);

    	lightTrigger = new LightTrigger(this, showButtons);
    	audioTrigger = new AudioTrigger(this, showButtons); 
    	
    	// motionTrigger and ndCalculator stay null unless the matching extended feature is
    	// present.
    	if(AppInfo.hasFeature(AppInfo.Feature.MotionTrigger)) {
    		motionTrigger = new MotionTrigger(this, showButtons);
    	}
    	
    	if(AppInfo.hasFeature(AppInfo.Feature.NDCalculator)) {
    		String ndFilterPref = prefs.getString("pref_nd_filter", getString(R.string.preferences_prefs_nd_filter_default_values));
    		String ndFilterArray[] = MultiListPreference.fromPersistedPreferenceValue(ndFilterPref);
    		ndCalculator = new NDCalculator(this, ndFilterArray);
    	}

    	if(useBluetooth)
    		WavSignalTrack.initBackground(streamType);    	
	}
    
	
 	public ViewGroup getMainView() {
 		return mainView;
 	}

 	@Override
	public void setTrigger(Trigger t) {
 		trigger = t;
 	}

 	
 	@Override
	public void onTrigger(Trigger t, boolean restart) {
 		trigger = t;
 		restartTrigger = restart;
 		onTrigger();
 		// The subclass may already have called done, which can clear trigger, so it is checked
 		// again here.
 		if(trigger != null)
 			trigger.deactivate(false); // semi-restart in done()
 	}
 	
 	
 	private Handler mHandler = new Handler();
     
 	// Create runnable for posting
 	private Runnable mRestartTask = new Runnable() {
 		@Override
 		public void run() {
 			if(trigger != null)
 				trigger.restart();
 		}
 	};	
 	
 	
	/**
	 * abort or no pending restart fully deactivates and forgets the trigger; otherwise the restart
	 * flag is consumed, so the next done ends the trigger unless onTrigger sets the flag again.
	 */
	protected void done(boolean abort) {
		if (abort || !restartTrigger) {
			if (trigger != null) {
				trigger.deactivate(true);
				trigger = null;
			}
		} else { // restart trigger after 500 ms delay
			restartTrigger = false;
			if (trigger != null)
				mHandler.postDelayed(mRestartTask, 500);
		}
	}	

	
    /**
     * Forces the screen to stay on while the brightness override is active; value is the window
     * brightness, 0 to 1.
     */
    protected void setScreenBrightness(float value) {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.screenBrightness = value;
		getWindow().setAttributes(wmlp);
    }
    
    /**
     * FLAG_KEEP_SCREEN_ON stays if the preference asks for it; brightness -1 hands control back to
     * the system setting.
     */
    protected void resetScreenBrightness() {
		if (!keepScreenOn) 
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.screenBrightness = -1;
		getWindow().setAttributes(wmlp);
    	
    }    
    
    
    protected void setOrientation() {
		// Values other than "0" to "4" leave the requested orientation unchanged.
		String prefOrient = prefs.getString("pref_orientation", "0");
		
		if(prefOrient.equals("0"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		else if(prefOrient.equals("1"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(prefOrient.equals("2"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if(prefOrient.equals("3"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else if(prefOrient.equals("4"))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);		
		
    }    
    
    @Override
    public void onBackPressed() {
    	// Back first cancels a running trigger; only a press with no trigger leaves the activity.
    	if (trigger != null) {
    		trigger.deactivate(true);
    		trigger = null;
    	} else {
    		super.onBackPressed();
    	}
    }
    
	@Override
	public void onPause() {
		super.onPause();
		// Clearing restartTrigger and trigger keeps an already posted restart task from restarting
		// anything.
		restartTrigger = false;
		if (trigger != null)
			trigger.deactivate(true);
		trigger = null;
		
		WavSignalTrack.pauseBackground();
		vManager.resetVolume();
		SignalTrackFactory.releaseSignalTracks();
	}	

	@Override
	public void onResume() {
		super.onResume();
		SignalTrackFactory.createSignalTracks(this, streamType, 
				controlTypePref, irHardwarePref, cableHardwarePref, cableFrequencyPref, device);
		
		WavSignalTrack.playBackground();
		vManager.setVolume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
    	WavSignalTrack.resetBackground();		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean dispatched = false;
		int keyCode = event.getKeyCode();		

		// When volume buttons are in use, volume up drives button 1 and volume down button 2;
		// otherwise the keys reach the system.
		if(useVolumeButtons && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			if(event.getRepeatCount() == 0) {
				int action = event.getAction();		
				
				if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (action == KeyEvent.ACTION_DOWN) {
						onButton1(ButtonEvent.BUTTON_DOWN);
						dispatched = true;
					} else if (action == KeyEvent.ACTION_UP) {
						onButton1(ButtonEvent.BUTTON_UP);
						dispatched = true;
					}
				} else {
					if (action == KeyEvent.ACTION_DOWN) {
						onButton2(ButtonEvent.BUTTON_DOWN);
						dispatched = true;
					} else if (action == KeyEvent.ACTION_UP) {
						onButton2(ButtonEvent.BUTTON_UP);
						dispatched = true;
					}
				}
			} else {
				// Auto-repeat events from a held key are consumed, so a hold gives one down and
				// one up.
				dispatched = true;
			}
		}		
		
		if(!dispatched)
			dispatched = super.dispatchKeyEvent(event);
		
		return dispatched;
	}
	
	/**
	 * Ignored while an on-screen button is held; key down disables the on-screen buttons and key
	 * up enables them again.
	 */
	private void onButton1(ButtonEvent event) {
		if(externalButtonsEnabled) {
			if(event == ButtonEvent.BUTTON_DOWN) 
				setInternalButtonsEnabled(false);
			else
				setInternalButtonsEnabled(true);
			executeActionButton1(event);
		}
	}
	
	private void onButton2(ButtonEvent event) {
		if(externalButtonsEnabled) {
			if(event == ButtonEvent.BUTTON_DOWN) 
				setInternalButtonsEnabled(false);
			else
				setInternalButtonsEnabled(true);
			executeActionButton2(event);
		}
	}
	
	/**
	 * Mirrors onButton1: holding an on-screen button blocks the volume keys until it is released.
	 */
	protected void onInternalButton1(ButtonEvent event) {
		if(event == ButtonEvent.BUTTON_DOWN)
			externalButtonsEnabled = false;
		else
			externalButtonsEnabled = true;
		executeActionButton1(event);
	}
	
	protected void onInternalButton2(ButtonEvent event) {
		if(event == ButtonEvent.BUTTON_DOWN)
			externalButtonsEnabled = false;
		else
			externalButtonsEnabled = true;
		executeActionButton2(event);
	}	
	
	protected void doEndOfExposureWarning(int secondsLeft) {
		// Fires only when secondsLeft equals the warn time exactly: with warn time 10, calls with
		// 11 and then 9 skip the warning.
		if ((notificationSound || notificationVibrate) && secondsLeft == notificationWarnTime) {		
			
			if (notificationSound) {
				// Falls back from the alarm sound to the notification sound, then to the ringtone,
				// when a default is not set.
				Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if (alert == null) {
					alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					if (alert == null) {
						alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					}
				}

				Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), alert);
				r.setStreamType(AudioManager.STREAM_ALARM);
				r.play();
			}

			if (notificationVibrate) {
				if(vibrator != null) {
					// Entries alternate wait and vibrate in ms, starting with a 0 ms wait: three
					// 180 ms pulses, a 400 ms pause, then three more; -1 plays the pattern once.
					long[] pattern = {0, 180, 100, 180, 100, 180, 400, 180, 100, 180, 100, 180, 100};
					vibrator.vibrate(pattern, -1);
				}
			}

		}
	}	

}
