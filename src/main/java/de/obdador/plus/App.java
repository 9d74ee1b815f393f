/*
 * Counts application starts in the default shared preferences and decides whether an upgrade
 * message should appear. onCreate bumps the stored counter once per process start, and
 * doShowUpgrade reads the count captured before that bump.
 */
package de.obdador.plus;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class App extends Application 
{
	private int numberOfRuns;
	private boolean shown;
	
	@Override
	public void onCreate() 
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// increment numberOfRuns on each application restart
		numberOfRuns = sharedPrefs.getInt("pref_app_number_of_runs", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("pref_app_number_of_runs", numberOfRuns+1);
		editor.commit();
		
		shown = false;
	}

	public boolean doShowUpgrade()
	{
		// show upgrade-msg only on each 10th application run
		boolean doShow = false;
		// The count is read before the increment, so the very first run (0) qualifies, then runs
		// 10, 20 and so on; the flag limits it to one true answer per process.
		if ((numberOfRuns%10 == 0) && (shown == false))
		{
			doShow = true;
		}
		
		shown = true;
		return doShow;
	}
}
