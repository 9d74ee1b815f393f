/*
 * Preference dialog for the screen brightness, from 1 to 100 or left unchanged. While open it
 * previews each choice on the owning PreferenceActivity's window. On OK it stores value/100, or -1
 * for unchanged, under PREF_KEY_SCREEN_BRIGHTNESS and updates the summary, and on any close it
 * returns the window to the system default.
 */
package de.obdador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import de.obdador.plus.R;

public class BrightnessDialog extends DialogPreference {
	public static final int BRIGHTNESS_MIN = 1;
	public static final int BRIGHTNESS_MAX = 100;
	
    private SeekBar slider;
    private CheckBox unchanged;
	/**
	 * Both constructors require the context to be a PreferenceActivity; the window and preference
	 * screen are taken from it.
	 */
	private PreferenceActivity parent;
	private SharedPreferences prefs;

	public BrightnessDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		parent = (PreferenceActivity) context;
		prefs = PreferenceManager.getDefaultSharedPreferences(parent);
	}

	public BrightnessDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		parent = (PreferenceActivity) context;
		prefs = PreferenceManager.getDefaultSharedPreferences(parent);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		float oldFloatValue = prefs.getFloat("PREF_KEY_SCREEN_BRIGHTNESS", -1f);
		// A stored -1 becomes -100, which marks unchanged; a stored 0.25 becomes 25.
		int oldValue = Math.round(100*oldFloatValue);
		
		View dialogView = LayoutInflater.from(parent).inflate(R.layout.brightness, null);
		builder.setView(dialogView);
		
		unchanged = (CheckBox) dialogView.findViewById(R.id.brightness_unchanged);
		unchanged.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// do not change the screen brightness
					slider.setEnabled(false);
					resetScreenBrightness();
				} else {
					// preview the change of screen brightness
					slider.setEnabled(true);
					int newValue = slider.getProgress()+BRIGHTNESS_MIN;
					setScreenBrightness(newValue);
				}
			}
		});

		// slider must be assigned before the setChecked calls below, since the checkbox listener
		// reads it.
		slider = (SeekBar) dialogView.findViewById(R.id.brightness_slider);
		// MAX is relative to MIN !!
		slider.setMax(BRIGHTNESS_MAX-BRIGHTNESS_MIN);
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				// do nothing
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// update the view when the progress (this is the screen brightness) changes
				int newValue = slider.getProgress()+BRIGHTNESS_MIN;
				setScreenBrightness(newValue);
			}
		});

		int sliderValue;
		if (oldValue < 0) {
			// Unchanged: the slider starts at progress 14, i.e. brightness 15, ready for when the
			// user unticks the box.
			sliderValue = 14;
			unchanged.setChecked(true);
			slider.setEnabled(false);
		} else {
			// A stored 25 gives progress 24, which reads back as 25.
			sliderValue = oldValue-1;
			unchanged.setChecked(false);
			slider.setEnabled(true);
		}
		slider.setProgress(sliderValue);
		// Overrides any preview that setProgress applied; for unchanged, -100/100 gives -1.0, the
		// same value resetScreenBrightness uses.
		setScreenBrightness(oldValue);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			BrightnessDialog brightnessPref = (BrightnessDialog) parent.getPreferenceScreen().findPreference("pref_brightness");
			float newFloatValue;
			if (unchanged.isChecked()) {
				newFloatValue = -1f;
				brightnessPref.setSummary(parent.getString(R.string.preferences_prefs_brightness_summary));
			} else {
				int newValue = slider.getProgress()+BRIGHTNESS_MIN;
				// Example: progress 56 gives 57 and stores 0.57.
				newFloatValue = newValue/100f;
				brightnessPref.setSummary(parent.getString(R.string.preferences_prefs_brightness_summary_pre)
						+newValue
						+parent.getString(R.string.preferences_prefs_brightness_summary_post)
						);
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putFloat("PREF_KEY_SCREEN_BRIGHTNESS", newFloatValue);
			editor.commit();
		}
		
		// anyways, reset the screen brightness
		resetScreenBrightness();
	}
	
	private void setScreenBrightness(int value) {
		WindowManager.LayoutParams wmlp = parent.getWindow().getAttributes();
		// Window brightness is a fraction, so 57 becomes 0.57; a negative value such as -1.0 makes
		// the window follow the system setting.
		wmlp.screenBrightness = value/100.0f;
		parent.getWindow().setAttributes(wmlp);
	}

	private void resetScreenBrightness() {
		WindowManager.LayoutParams wmlp = parent.getWindow().getAttributes();
		wmlp.screenBrightness = -1.0f;
		parent.getWindow().setAttributes(wmlp);
	}
}
