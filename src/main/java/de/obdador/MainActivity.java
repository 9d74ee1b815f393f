/*
 * Serves as the app's start menu: it turns the stored preferences into the screen's setup and the
 * signal tracks that the other screens use. onCreate only fetches the preferences and, when the
 * feature is present, loads the ND calculator tables. The real setup is in init, which onResume
 * calls each time. It sets up the window, resolves and saves the control and hardware settings,
 * builds the title and buttons, and queues track creation on the handler. onPause cancels that
 * queued work and releases the tracks, so creation and release stay paired per resume.
 */
package de.obdador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import de.obdador.plus.App;
import de.obdador.plus.R;

public class MainActivity extends Activity {

    public final static String TAG = "Menu";

    private SharedPreferences prefs;
    private Button remoteButton;
    private Button timerButton;
    private Button hdrButton;
    private Button randomButton;
    private Button testButton;

    /**
     * Keeps the EULA and upgrade check to one run per activity instance, because init runs again
     * on every resume.
     */
    private boolean eulaShown = false;
    /**
     * Created while the activity is built on the main thread, so posted work runs there. onPause
     * clears it.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        prefs = PreferenceManager.getDefaultSharedPreferences( this );

        if( AppInfo.hasFeature( AppInfo.Feature.NDCalculator ) ) {
            // The three arrays are passed side by side; NDCalculator.init gets names, factor
            // values and time values in that order.
            String[] ndFilterNames = getResources().getStringArray( R.array.ndFilterKeys );
            String[] ndFilterValues = getResources().getStringArray( R.array.ndFilterValues );
            String[] ndTimeValues = getResources().getStringArray( R.array.ndCalcTimes );
            NDCalculator.init( ndFilterNames, ndFilterValues, ndTimeValues );
        }
    }

    /**
     * Runs on every resume, so changes made in the Preferences screen take effect on return. It
     * calls setContentView again, so the button fields always point at the newest views.
     */
    public void init() {

        boolean astro = prefs.getBoolean( "pref_astro", false );
        boolean useBluetooth = prefs.getBoolean( "pref_bluetooth", false );

        // The default is true, so fullscreen stays on until the preference turns it off. setFlags
        // with 0 and the fullscreen mask clears the flag.
        if( prefs.getBoolean( "pref_fullscreen", true ) ) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setOrientation();

        setContentView( astro ? R.layout.main_astro : R.layout.main );

        // auto-detect IR hardware
        int irHardware = Integer.parseInt( prefs.getString( "pref_ir_hardware", String.valueOf( -1 ) ) );
        // The stored -1 means not yet detected. The vendor initializers are tried in order, and ||
        // stops at the first that succeeds, giving 1; if none succeeds the result is 0. Values
        // above 1 are clamped, so from here irHardware is 0 or 1.
        if( irHardware < 0 ) {
            irHardware = ( KitkatIrSignalTrack.initialize( this ) || SamsungIrSignalTrack.initialize( this ) || HtcIrSignalTrack.initialize( this ) || LgIrSignalTrack.initialize( this ) ) ? 1 : 0;
        } else if( irHardware > 1 ) {
            irHardware = 1;
        }

        int cableHardware = Integer.parseInt( prefs.getString( "pref_cable_hardware", String.valueOf( 0 ) ) );
        int cableFrequency = Integer.parseInt( prefs.getString( "pref_advanced_cable_frequency", String.valueOf( 500 ) ) );

        int controlType = Integer.parseInt( prefs.getString( "pref_control_type", String.valueOf( -1 ) ) );
        // A negative value means the newer key was never saved.
        if( controlType < 0 )
        {
            // support deprecated pref_type preference for backwards compatibility
            int type = Integer.parseInt( prefs.getString( "pref_type", String.valueOf( 0 ) ) );
            // Legacy mapping: type 0 gives controlType 0. Type 1 gives controlType 1 with cable
            // hardware 0. Any other type, for example 2, gives controlType 1 with cable hardware
            // 1.
            if( type == 0 )
            {
                controlType = 0;
            }
            else
            {
                controlType = 1;
                if( type == 1 )
                {
                    cableHardware = 0;
                }
                else
                {
                    cableHardware = 1;
                }
            }
        }

        // The resolved values are written back, so the next init skips detection and the legacy
        // mapping. commit writes synchronously.
        SharedPreferences.Editor prefEdit = prefs.edit();
        prefEdit.putString( "pref_control_type", String.valueOf( controlType ) );
        prefEdit.putString( "pref_ir_hardware", String.valueOf( irHardware ) );
        prefEdit.putString( "pref_cable_hardware", String.valueOf( cableHardware ) );
        prefEdit.commit();

        String cameraId = prefs.getString( "pref_camera", "3" );
        String[] cameraIds = getResources().getStringArray( R.array.cameraValues );
        String[] cameraNames = getResources().getStringArray( R.array.cameraKeys );

        String title = "";
        // For control type 0 the title names the camera whose id matches the stored one. If no id
        // matches, the title stays empty. The loop indexes cameraIds with the length of
        // cameraNames, so both arrays must line up.
        if( controlType == 0 )
        {
            for( int i = 0; i < cameraNames.length; i++ )
            {
                if( cameraIds[i].equals( cameraId ) )
                {
                    title = getString( R.string.header_infrared ) + " (" + cameraNames[i] + ")";
                }
            }
        }
        else
        {
            // Any cable hardware value other than 0 gets the header_cable_s title.
            if( cableHardware == 0 )
            {
                title = getString( R.string.header_cable_a ) + ( useBluetooth ? " (Bluetooth)" : "" );
            }
            else
            {
                title = getString( R.string.header_cable_s ) + ( useBluetooth ? " (Bluetooth)" : "" );
            }
        }
        
        final int device = AppInfo.getDevice();
        setTitle( title );
        // Astro mode gets a red title instead of white.
        setTitleColor( astro ? Color.rgb( 0xDD, 0x10, 0x10 ) : Color.WHITE );

        remoteButton = ( Button ) findViewById( R.id.btn_remote );
        remoteButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                launchRemote();
            }
        });

        timerButton = ( Button ) findViewById( R.id.btn_timer );
        timerButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                launchTimer();
            }
        });

        randomButton = ( Button ) findViewById( R.id.btn_random );
        // The random button is wired only when the feature is present; otherwise it is hidden with
        // GONE, so it takes no space.
        if( AppInfo.hasFeature( AppInfo.Feature.RandomSequence ) )
        {
            randomButton.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    launchRandom();
                }
            });
        }
        else
        {
            randomButton.setVisibility( View.GONE );
        }

        hdrButton = ( Button ) findViewById( R.id.btn_hdr );
        hdrButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                launchHDR();
            }
        });

        testButton = ( Button ) findViewById( R.id.btn_test );
        // The test button is always hidden here, and launchTest is not wired to any button in this
        // class.
        testButton.setVisibility( View.GONE );

        boolean showUpgrade = ( ( App ) getApplication() ).doShowUpgrade();
        if( !eulaShown )
        {
            eulaShown = true;
            // Eula.show is called only once per instance. The upgrade dialog follows only when it
            // returns false, the application asks for the upgrade, and this is not the extended
            // version.
            if( !Eula.show( this ) && showUpgrade && !AppInfo.isExtended() )
            {
                showUpgrade();
            }
        }

        // The music stream is used unless the advanced settings are turned on.
        int streamType = AudioManager.STREAM_MUSIC;
        if( prefs.getBoolean( "pref_advanced_enabled", false ) ) {
            // The stored stream type is used only with advanced settings on; otherwise
            // STREAM_MUSIC stays.
            streamType = Integer.parseInt( prefs.getString( "pref_streamtype", String.valueOf( AudioManager.STREAM_MUSIC ) ) );
        }

        // create signal tracks with 100 ms delay
        final int tPref = controlType;
        // These final copies let the anonymous Runnable capture the values.
        final int iPref = irHardware;
        final int chPref = cableHardware;
        final int cfPref = cableFrequency;
        final int stPref = streamType;

        // Posting through the field handler, and not a fresh one, is what lets onPause remove this
        // task before it runs.
        handler.postDelayed( new Runnable() {
            @Override
            public void run() {
                SignalTrackFactory.createSignalTracks( MainActivity.this, stPref, tPref, iPref, chPref, cfPref, device );
            }
        }, 100 );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.main_options, menu );

        // The extended version hides the upgrade entry, so the upgrade case below is reachable
        // only in the other version.
        if( AppInfo.isExtended() ) {
            menu.findItem( R.id.upgrade ).setVisible( false );
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        super.onOptionsItemSelected( item );

        // Every item, known or not, ends with a return of true.
        switch( item.getItemId() )
        {
            case R.id.preferences:
                Intent settingsActivity = new Intent( this, Preferences.class );
                startActivity( settingsActivity );
                break;
            case R.id.info:
                showInfo();
                break;
            case R.id.upgrade:
                showUpgrade();
                break;
            case R.id.exit:
                finish();
                break;
        }

        return true;
    }

    private void showInfo() {
        View layout = LayoutInflater.from( this ).inflate( R.layout.info, null );

        WebView webview = ( WebView ) layout.findViewById( R.id.infowebview );
        webview.getSettings().setDefaultFontSize( 10 );
        webview.loadUrl( "file:///android_asset/" + getString( R.string.preferences_info_html ) + ( AppInfo.isExtended() ? "_plus" : "" ) + ".htm" );

        String appVersion = "";
        // If the package lookup fails, appVersion stays empty and the title shows no version.
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            appVersion = " " + pInfo.versionName;
        }
        catch( PackageManager.NameNotFoundException ex )
        {
        }

        Dialog dialog = new AlertDialog.Builder( this )
                .setIcon( R.drawable.obdador )
                .setTitle( "DSLR Remote" + ( AppInfo.isExtended() ? " Plus" : "" ) + appVersion )
                .setView( layout )
                .setPositiveButton( getString( R.string.dialog_ok ), null )
                .create();

        dialog.show();
    }

    private void showUpgrade() {
        View layout = LayoutInflater.from( this ).inflate( R.layout.upgrade, null );

        WebView webview = ( WebView ) layout.findViewById( R.id.upgrade_webview );
        webview.loadUrl( "file:///android_asset/" + getString( R.string.preferences_upgrade_html ) + ".htm" );

        // The dialog is final so the button listeners below can dismiss it. It has no built-in
        // buttons, only the two in the inflated layout.
        final Dialog dialog = new AlertDialog.Builder( this )
                .setIcon( R.drawable.dslrremoteplus )
                .setCustomTitle( LayoutInflater.from( this ).inflate( R.layout.upgrade_title, null ) )
                .setView( layout )
                .create();

        Button but = ( Button ) layout.findViewById( R.id.upgrade_button_ok );
        but.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                // Opens the store page for the plus package through the market scheme, then closes
                // the dialog.
                Intent intent = new Intent( Intent.ACTION_VIEW );
                intent.setData( Uri.parse( "market://details?id=de.obdador.plus" ) );
                startActivity( intent );
                dialog.dismiss();
            }
        });

        but = ( Button ) layout.findViewById( R.id.upgrade_button_cancel );
        but.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    protected void launchRemote() {
        Intent i = new Intent( this, Remote.class );
        startActivity( i );
    }

    protected void launchTimer() {
        Intent i = new Intent( this, Timer.class );
        startActivity( i );
    }

    protected void launchRandom() {
        Intent i = new Intent( this, Random.class );
        startActivity( i );
    }

    protected void launchHDR() {
        Intent i = new Intent( this, HDR.class );
        startActivity( i );
    }

    protected void launchTest() {
        Intent i = new Intent( this, IrTest.class );
        startActivity( i );
    }

    private void setOrientation() {
        // set orientation
        String prefOrient = prefs.getString( "pref_orientation", "0" );
        // A value outside "0" to "4" leaves the requested orientation unchanged.
        if( prefOrient.equals( "0" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );
        } else if( prefOrient.equals( "1" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        } else if( prefOrient.equals( "2" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        } else if( prefOrient.equals( "3" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
        } else if( prefOrient.equals( "4" ) ) {
            setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Setup runs here and not in onCreate, so returning from another screen rebuilds
        // everything from the current preferences.
        init();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A track creation still pending from init() would come after the release below.
        handler.removeCallbacksAndMessages( null );

        // Runs after the pending creation is removed, so no tracks get created after this release.
        SignalTrackFactory.releaseSignalTracks();
    }
}
