/*
 * Builds the HDR settings screen from an XML resource and keeps the summaries of four list
 * settings in step with their values, both when the screen opens and after each change. Every
 * change listener returns true, so the new value is also stored. The lock-up checkbox enables or
 * disables the lock-up delay list. A stored control type of 0 disables both, and this overrides
 * the checkbox-driven state set just before it.
 */
package de.obdador;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.obdador.plus.R;

public class HDRPreferences extends PreferenceActivity{
	
	public static final String PREFIX_TIME_SUMMARY = "Kürzeste, mit der Kamera noch mögliche Verschlusszeit: ";
	
	@Override
	protected void onCreate( Bundle savedInstanceState ){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hdr_preferences);
		
		// The control type is stored as a string and a missing key reads as "0". A stored value
		// that is not a whole number makes parseInt throw, and the screen then fails to open.
		int controlType = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pref_control_type", "0"));
		
		ListPreference pause = (ListPreference) getPreferenceScreen().findPreference("hdr_pref_pause");
		// At open, the summary shows the entry text of the current choice between a prefix and a
		// suffix string resource.
		pause.setSummary(getString( R.string.hdr_preferences_pause_summary_pre)+pause.getEntry()+getString( R.string.hdr_preferences_pause_summary_post));
		pause.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() { 
			@Override 
			public boolean onPreferenceChange( Preference preference, Object newValue ){ 
				preference.setSummary(getString( R.string.hdr_preferences_pause_summary_pre)+newValue+getString( R.string.hdr_preferences_pause_summary_post));
				return true; 
			} 
		});

		ListPreference darkPause = (ListPreference) getPreferenceScreen().findPreference("hdr_pref_darkframe");
		String spSummary = getString(R.string.hdr_preferences_darkframe_summary);
		// A value of "0" keeps the plain summary resource. Any other value, for example "30", is
		// shown between the prefix and suffix resources.
		if( !darkPause.getValue().equals( "0" ) ){
			spSummary = getString( R.string.hdr_preferences_darkframe_summary_pre) + darkPause.getValue() + getString( R.string.hdr_preferences_darkframe_summary_post);
		}
		darkPause.setSummary(spSummary);
		darkPause.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() { 
			@Override 
			public boolean onPreferenceChange( Preference preference, Object newValue ){ 
				String spSummary = getString(R.string.hdr_preferences_darkframe_summary);
				// Applies the same rule to the value about to be stored. The comparison is against
				// the string "0", so it holds only while the list hands over its values as
				// strings.
				if( !newValue.equals( "0" ) ){
					spSummary = getString( R.string.hdr_preferences_darkframe_summary_pre) + newValue + getString( R.string.hdr_preferences_darkframe_summary_post);
				}
				preference.setSummary(spSummary);
				return true; 
			} 
		});

		ListPreference time = (ListPreference) getPreferenceScreen().findPreference("hdr_pref_min_time");
		time.setSummary(getString( R.string.hdr_preferences_limit_summary_pre)+time.getEntry()+getString( R.string.hdr_preferences_limit_summary_post));
		time.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() { 
			@Override 
			public boolean onPreferenceChange( Preference preference, Object newValue ){ 
				preference.setSummary(getString( R.string.hdr_preferences_limit_summary_pre)+newValue+getString( R.string.hdr_preferences_limit_summary_post));
				return true; 
			} 
		});

		// Declared final so the anonymous listeners below can reach it.
		final ListPreference lockupDelay = (ListPreference) getPreferenceScreen().findPreference("hdr_pref_lockup_delay");
		lockupDelay.setSummary(getString( R.string.hdr_preferences_lockup_delay_summary_pre)+lockupDelay.getEntry()+getString( R.string.hdr_preferences_lockup_delay_summary_post));
		lockupDelay.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() { 
			@Override 
			public boolean onPreferenceChange( Preference preference, Object newValue ){ 
				lockupDelay.setSummary(getString( R.string.hdr_preferences_lockup_delay_summary_pre)+newValue+getString( R.string.hdr_preferences_lockup_delay_summary_post));
				return true; 
			} 
		});

		final CheckBoxPreference lockupOn = (CheckBoxPreference) getPreferenceScreen().findPreference("hdr_pref_lockup");
		lockupOn.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() { 
			@Override 
			public boolean onPreferenceChange( Preference preference, Object newValue ){ 
				// The new checkbox state arrives as a Boolean and turns the delay list on or off
				// at once.
				lockupDelay.setEnabled ((Boolean)newValue);
				return true; 
			} 
		});
		// Sets the delay list from the saved checkbox state at open, because the listener only
		// fires on later changes.
		lockupDelay.setEnabled (lockupOn.isChecked());
		
		// Runs last, so for control type 0 both lock-up settings stay disabled whatever the
		// checkbox holds. With the checkbox itself disabled, its listener cannot enable the delay
		// again.
		if (controlType == 0) {
			lockupOn.setEnabled(false);
			lockupDelay.setEnabled(false);
		}
	}
	
}
