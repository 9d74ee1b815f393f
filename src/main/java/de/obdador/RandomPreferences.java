/*
 * Sets up a preference screen from XML in which two list entries show their current choice in
 * their titles. The HDR list gets an off or on title and summary from switchHdrOnOff, both at
 * start and on every change. The IR trigger list is filled by Preferences.setIrTriggerPrefList
 * from the stored trigger, the camera choice and a button prefix. It is retitled on change only
 * when the stored control type is 0; for any other control type it is disabled.
 */
package de.obdador;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.obdador.plus.R;

public class RandomPreferences extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.random_preferences);
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		final int controlType = Integer.parseInt(pref.getString("pref_control_type", "0"));
		int camValue = Integer.parseInt(pref.getString("pref_camera", "1"));
		
		ListPreference hdrOnPref = (ListPreference) getPreferenceScreen().findPreference("random_pref_hdr_on");
		// The title is set once here so that it matches the stored value before any change
		// happens.
		switchHdrOnOff(hdrOnPref, hdrOnPref.getValue());
		hdrOnPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				switchHdrOnOff(preference, newValue.toString());
				return true;
			}
			
		});
		
		final ListPreference irTriggerPref = (ListPreference) getPreferenceScreen().findPreference("random_pref_ir_trigger");
		Preferences.setIrTriggerPrefList(irTriggerPref, pref.getString("random_pref_ir_trigger", "1"), camValue, getString(R.string.ir_trigger_prefix_button));
		if (controlType == 0) {
			irTriggerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The listener runs before the new value is saved, so the title comes from
					// newValue's index in the entries and not from getValue(); returning true then
					// lets the value be stored.
					preference.setTitle(irTriggerPref.getEntries()[irTriggerPref.findIndexOfValue(newValue.toString())]);
					return true;
				}
			});
		} else {
			irTriggerPref.setEnabled(false);
		}
	}
	
	private void switchHdrOnOff(Preference pref, String type) {
		// Only "0" counts as off and any other integer means on; a value that is not a number
		// makes parseInt throw.
		if (Integer.parseInt(type) == 0) {
			pref.setTitle(R.string.hdr_off);
			pref.setSummary(getString(R.string.random_preferences_hdr_off_summary));
		} else {
			pref.setTitle(R.string.hdr_on);
			pref.setSummary(getString(R.string.random_preferences_hdr_on_summary));
		}
	}
}
