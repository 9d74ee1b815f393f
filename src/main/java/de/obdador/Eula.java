/*
 * Shows the license text until the user accepts it, and records acceptance as a flag in a private
 * preferences file. accepted only reads the flag. show builds the dialog while the flag is false:
 * accepting sets the flag, and refusing or cancelling finishes the activity.
 */
package de.obdador;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import de.obdador.plus.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Eula {
    private static final String PREFERENCES_EULA = "eula";

    private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

    public static boolean accepted(Context context) {
    	SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_EULA,Activity.MODE_PRIVATE);
    	return preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false);
    }
    
    public static boolean show(final Activity activity) {     
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA,Activity.MODE_PRIVATE);
        if(!preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false)) {  
        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			
			// Cancelable so back or an outside touch reaches the cancel listener below, which
			// refuses.
			builder.setCancelable(true);
			
			builder.setPositiveButton(R.string.eula_accept,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							accept(preferences);
						}
					});
			
			builder.setNegativeButton(R.string.eula_refuse,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refuse(activity);
						}
					});

			// if the dialog is cancelled (by clicking outside) => decline
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					refuse(activity);
				}
			});

			builder.setMessage(readEula(activity));
			builder.create().show();
			// True only means the dialog was shown; the user's answer arrives later through the
			// button and cancel callbacks.
			return true;
        }
        return false;
    }
     
    private static void accept(SharedPreferences preferences) {
        preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
    }
     
    private static void refuse(Activity activity) {
        activity.finish();        
    }     
     
    private static CharSequence readEula(Activity activity) {
        BufferedReader in = null;
        // The asset name is the eula_asset string with _plus appended for the extended app; the
        // file is read as ISO-8859-1, and each line is re-ended with a newline.
        try {
            in = new BufferedReader(new InputStreamReader(activity.getAssets().open(activity.getString(R.string.eula_asset)+(AppInfo.isExtended()?"_plus":"")), "ISO-8859-1"));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
            	buffer.append(line).append('\n');
            }
            return buffer;
        } catch (IOException e) {
            // A read error yields an empty message, so the dialog still appears, without text.
            return "";
        } finally {
            // Errors while closing are ignored so they cannot replace the returned text.
            try { if (in != null) in.close(); } catch (IOException e) { }
        }
    }
}
