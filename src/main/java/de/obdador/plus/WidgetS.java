/*
 * Turns a tap on the home-screen widget into one playback of the S signal track. onUpdate binds
 * every instance of this widget to a broadcast aimed back at this class. onReceive then reads the
 * stored settings, derives a timing correction and a channel swap, and asks SignalTrackFactory to
 * build the tracks. If that succeeds, it raises the volume, plays the track and restores the
 * volume, in that order.
 */
package de.obdador.plus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import de.obdador.AppInfo;
import de.obdador.SignalTrack;
import de.obdador.SignalTrackFactory;
import de.obdador.VolumeManager;

public class WidgetS extends AppWidgetProvider 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        final String action = intent.getAction();
        // The click intent built in onUpdate carries no action, so a null action marks a widget
        // tap; system broadcasts carry an action and go to the base class instead.
        if (action == null) 
        {
        	// get settings from shared prefs
        	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    		boolean isAdvSettings = sharedPrefs.getBoolean("pref_advanced_enabled", false);
    		// List preferences are stored as strings, hence parseInt; without advanced settings
    		// the music stream is forced whatever the stored stream type.
    		int streamtype = isAdvSettings ? Integer.parseInt(sharedPrefs.getString("pref_streamtype", String.valueOf(AudioManager.STREAM_MUSIC))) : AudioManager.STREAM_MUSIC;
    		int controlType = Integer.parseInt(sharedPrefs.getString("pref_control_type", "0"));
			int irHardware = Integer.parseInt(sharedPrefs.getString("pref_ir_hardware", "0"));
			int cableHardware = Integer.parseInt(sharedPrefs.getString("pref_cable_hardware", "0"));
			int cableFrequency = Integer.parseInt(sharedPrefs.getString("pref_advanced_cable_frequency", "500"));
			
    		Resources res = context.getResources();
			
    		// calculate timing correction and channel swap
			int[] correctionTime = res.getIntArray(R.array.irCorrValues);
			double headTime = 0;
			double initTime = 0;
			boolean exchangeStereo = false;
			// Control type 0 takes a per-camera head time, while other types may take an init time
			// and a channel swap, never both.
			if (controlType == 0)
			{
				String cameraPref = sharedPrefs.getString("pref_camera", "3");
    			String[] cameraValues = res.getStringArray(R.array.cameraValues);
    			String[] cameraKeys = res.getStringArray(R.array.cameraKeys);
    			
    			// Index n pairs cameraValues with correctionTime; if no entry matches, headTime
    			// stays 0, and a later match overrides an earlier one.
    			for (int n = 0; n < cameraKeys.length; n++)
    			{
    				if (cameraValues[n].equals(cameraPref))
					{
    					headTime = correctionTime[n];
					}
    			}
			} else {
				int triggerType = Integer.parseInt(sharedPrefs.getString("pref_trigger", "1"));
				if (triggerType == 2)
				{
					// Only trigger type 2 uses the stored trigger time, for example the default
					// "100" becomes initTime 100.
					initTime = Integer.parseInt(sharedPrefs.getString("pref_trigger_time", "100"));
				}
				exchangeStereo = isAdvSettings && sharedPrefs.getBoolean("pref_advanced_exchange_channels", false);
			}
			int device = AppInfo.getDevice();
    		
			if (SignalTrackFactory.createSignalTracks(context, streamtype, controlType, irHardware, cableHardware, cableFrequency, device))
			{
				// get signal track 
				SignalTrack trackS = SignalTrackFactory.getSignalTrack(context, 1, exchangeStereo);
				
				// set volume              
	    		VolumeManager vManager = new VolumeManager(context, streamtype, controlType, irHardware, cableHardware);
	    		// Volume is raised before playback and reset afterwards, so the reset must stay
	    		// after playTimed.
	    		vManager.setVolume();
			
	    		// play S track
	   			trackS.playTimed(0, headTime, initTime);

				//reset volume
				vManager.resetVolume();
			}
        } else {
        	super.onReceive(context, intent);
        }
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		// Get all ids
        ComponentName thisWidget = new ComponentName(context, WidgetS.class);
        // Ids come from the manager for this provider rather than from the appWidgetIds argument,
        // so every placed instance is rebound.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) 
        {
        	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_s);
        	Intent intent = new Intent(context, WidgetS.class);

            // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent for all
            // instances, since the intents differ in nothing.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            views.setOnClickPendingIntent(R.id.widget_s, pendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(widgetId, views);
    	}
    }
}
