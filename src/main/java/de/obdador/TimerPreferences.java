/*
 * Shows the timer settings screen and keeps two list entries' titles in step with their values.
 * The HDR list gets an off or on title and summary when the screen opens and on each change. The
 * IR trigger list is set up by Preferences.setIrTriggerPrefList from the stored trigger, the
 * camera and a button prefix string. It stays editable only while the control type is 0.
 */
package de.obdador;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.obdador.plus.R;

public class TimerPreferences extends PreferenceActivity {

	private static final String PREF_TIMER_HDR_ON = "timer_pref_hdr_on";
	private static final String PREF_IR_TRIGGER = "timer_pref_ir_trigger";

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.timer_preferences);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// ListPreference values are stored as strings, so both are parsed; the defaults apply only
		// when the key is absent.
		final int controlType = Integer.parseInt(prefs.getString("pref_control_type", "0"));
		final int camValue = Integer.parseInt(prefs.getString("pref_camera", "1"));

		final ListPreference hdrOnPref = (ListPreference) getPreferenceScreen().findPreference(PREF_TIMER_HDR_ON);
		// Applies the stored value once, so the title is right before any change.
		switchHdrOnOff(hdrOnPref, hdrOnPref.getValue());
		hdrOnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				switchHdrOnOff(preference, newValue.toString());
				// Returning true lets the new value be stored.
				return true;
			}
		});

		final ListPreference irTriggerPref = (ListPreference) getPreferenceScreen().findPreference(PREF_IR_TRIGGER);
		
		Preferences.setIrTriggerPrefList(irTriggerPref, prefs.getString(PREF_IR_TRIGGER, "1"), camValue, getString(R.string.ir_trigger_prefix_button));

		if (controlType == 0) {
			irTriggerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The title becomes the entry label at the index of the chosen value.
					preference.setTitle(irTriggerPref.getEntries()[irTriggerPref.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
		} else {
			irTriggerPref.setEnabled(false);
		}

	}

	private void switchHdrOnOff(Preference pref, String type) {
		// Any integer other than 0 counts as on.
		if (Integer.parseInt(type) == 0) {
			// HDR "Off"
			pref.setTitle(R.string.hdr_off);
			pref.setSummary(getString(R.string.timer_preferences_hdr_off_summary));
		} else {
			// HDR "On"
			pref.setTitle(R.string.hdr_on);
			pref.setSummary(getString(R.string.timer_preferences_hdr_on_summary));
		}
	}
}
