package de.obdador;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.obdador.plus.R;

/**
 * Main settings screen; also names the IR buttons by their trigger number in SignalTrackFactory's
 * numbering (1 S, 2 2S, 3 W, 4 T, 5 plus, 6 minus, 7 video).
 */
public class Preferences extends PreferenceActivity {

	/**
	 * Indexed by trigger number minus one, so the order must follow SignalTrackFactory's
	 * numbering.
	 */
	private static final String[] IR_TRIGGER_BUTTONS = {"S", "2S", "W", "T", "+", "-", "Video"};

	/**
	 * Trigger numbers each camera slot has a code for, in SignalTrackFactory's slot order:
	 * 0 Canon, 1 Nikon, 2 Olympus, 3 Pentax, 4 Sony, 5 Fuji, 6 Minolta, 7 OlyRC300.
	 */
	private static final int[][] CAMERA_TRIGGERS = {
		{1, 2}, {1}, {1, 3, 4, 5, 6}, {1}, {1, 2, 7}, {1}, {1, 2}, {1}
	};

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_preferences);
		// Sets the summary once for the stored brightness, since BrightnessDialog only writes it
		// when its dialog closes; main_preferences already gives the summary for -1 (unchanged).
		float brightness = PreferenceManager.getDefaultSharedPreferences(this).getFloat("PREF_KEY_SCREEN_BRIGHTNESS", -1f);
		// The -1 default marks a brightness never set. 0.5 shows as 50 between the two summary
		// strings.
		if (brightness >= 0) {
			findPreference("pref_brightness").setSummary(getString(R.string.preferences_prefs_brightness_summary_pre)
					+ Math.round(100 * brightness) + getString(R.string.preferences_prefs_brightness_summary_post));
		}
	}

	/**
	 * Unknown trigger numbers give the default button "S".
	 */
	public static String getIrTriggerButton(int trigger) {
		// Trigger 0, negatives and 8 or more fall back to "S" instead of going out of the array.
		if (trigger < 1 || trigger > IR_TRIGGER_BUTTONS.length)
			return IR_TRIGGER_BUTTONS[0];
		// Triggers count from 1, so trigger 5 gives "+".
		return IR_TRIGGER_BUTTONS[trigger - 1];
	}

	/**
	 * Offers the buttons the camera has a code for, selects value and titles the preference with
	 * the selected entry.
	 */
	public static void setIrTriggerPrefList(ListPreference pref, String value, int camera, String prefix) {
		List<CharSequence> entries = new ArrayList<CharSequence>();
		List<CharSequence> values = new ArrayList<CharSequence>();
		// camera must be 0 to 7, or the array index throws.
		for (int trigger : CAMERA_TRIGGERS[camera]) {
			entries.add(prefix + getIrTriggerButton(trigger));
			values.add(String.valueOf(trigger));
		}
		pref.setEntries(entries.toArray(new CharSequence[0]));
		pref.setEntryValues(values.toArray(new CharSequence[0]));
		// A value this camera has no code for becomes "1", which every slot lists, so setValue
		// always matches an entry.
		if (pref.findIndexOfValue(value) < 0)
			value = "1";
		pref.setValue(value);
		// Must follow setValue, since getEntry reads the selected value.
		pref.setTitle(pref.getEntry());
	}
}
