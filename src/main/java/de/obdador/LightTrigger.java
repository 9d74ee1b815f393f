/*
 * Arms an action on the ambient light sensor. A setup dialog shows live readings and takes a
 * direction, a limit, an optional delay and a choice of once or repeated, all kept in default
 * shared preferences. Start saves these settings, shows a waiting dialog and registers a second
 * listener that compares each reading with the limit. On the first crossing, that listener
 * unregisters itself, closes the waiting dialog and calls the TriggerListener, either at once or
 * after the delay through a Handler. Cancel or back on the waiting dialog clears the trigger on
 * the listener. Restart re-arms with the same settings, and deactivate drops a pending delayed
 * call.
 */
package de.obdador;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.obdador.plus.R;

public class LightTrigger implements Trigger {

	/**
	 * Preference keys; when nothing is stored, start preselects down, a limit of 100, a delay of 0
	 * and once.
	 */
	public static final String		PREF_KEY_LIGHT_TRIGGER_DIR		= "PREF_KEY_LIGHT_TRIGGER_DIR";
	public static final String		PREF_KEY_LIGHT_TRIGGER_LIMIT	= "PREF_KEY_LIGHT_TRIGGER_LIMIT";
	public static final String		PREF_KEY_LIGHT_TRIGGER_DELAY	= "PREF_KEY_LIGHT_TRIGGER_DELAY";
	public static final String		PREF_KEY_LIGHT_TRIGGER_ONCE		= "PREF_KEY_LIGHT_TRIGGER_ONCE";

	private TriggerListener			listener						= null;
	private Activity				parent							= null;
	private SharedPreferences		prefs							= null;
	private TextView				lightTriggerCurrValue			= null;
	/**
	 * These settings are taken from the setup dialog when Start is pressed and reused unchanged by
	 * restart.
	 */
	private boolean					triggerDirUp;
	private float					triggerValue;
	private int						delayValue;
	private boolean					triggerOnce;
	private SensorManager			sensorManager					= null;
	private Sensor					lightSensor						= null;
	private SensorEventListener		lightSensorEventListenerCurrValue;
	private SensorEventListener		lightSensorEventListenerTrigger;
	private Dialog					waitForTrigger;
	/**
	 * When false, the delay row is hidden and the trigger fires inside the sensor callback itself.
	 */
	private boolean					hasDelay						= false;
	/**
	 * Created on the constructing thread, so the delayed start runs on that thread's looper.
	 */
	private Handler					mHandler						= new Handler();
	private Runnable				mStartTask						= new Runnable()
	{
		@Override
		public void run()
		{
			// The second argument is true when the user chose Repeated and false for Once.
			listener.onTrigger(LightTrigger.this, !triggerOnce);
		}
	};
	private Runnable				mRestartTask					= new Runnable()
	{
		@Override
		public void run()
		{
			waitForTrigger.show();
			sensorManager.registerListener(lightSensorEventListenerTrigger, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	};

	public LightTrigger(TriggerListener listener, boolean hasDelay)
	{
		this.listener = listener;
		// The listener must also be the Activity, since dialogs, preferences and the sensor
		// service all come from it.
		parent = (Activity) listener;
		this.hasDelay = hasDelay;
		prefs = PreferenceManager.getDefaultSharedPreferences(this.parent);
		sensorManager = (SensorManager) parent.getSystemService(Context.SENSOR_SERVICE);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		// Without a light sensor, both listeners and the waiting dialog stay null, and start only
		// shows a toast.
		if (lightSensor != null)
		{
			lightSensorEventListenerCurrValue = new SensorEventListener()
			{
				@Override
				public void onSensorChanged(SensorEvent event)
				{
					if (event.sensor.getType() == Sensor.TYPE_LIGHT)
					{
						float currLightValue = event.values[0];
						// Readings are cut to whole numbers for display, so 87.9 shows as 87.
						lightTriggerCurrValue.setText(parent.getString(R.string.light_trigger_curr_value) + String.valueOf((int) currLightValue));
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int i)
				{
				}
			};
			lightSensorEventListenerTrigger = new SensorEventListener()
			{
				@Override
				public void onSensorChanged(SensorEvent event)
				{
					if (event.sensor.getType() == Sensor.TYPE_LIGHT)
					{
						float currLightValue = event.values[0];
						// Crossing is strict: with a limit of 100 and direction up, a reading of
						// 100 does not fire but 100.5 does; direction down needs a reading below
						// 100.
						boolean doTrigger = (triggerDirUp && currLightValue > triggerValue) || (!triggerDirUp && currLightValue < triggerValue);
						if (doTrigger)
						{
							// Unregistering first makes one crossing fire only once, even though
							// readings keep arriving at the fastest rate; restart registers the
							// listener again.
							sensorManager.unregisterListener(this);
							if (LightTrigger.this.hasDelay)
							{
								// Removing a pending start first keeps at most one delayed call
								// queued.
								mHandler.removeCallbacks(mStartTask);
								mHandler.postDelayed(mStartTask, delayValue);
							}
							else
							{
								listener.onTrigger(LightTrigger.this, !triggerOnce);
							}
							// dismiss does not run the cancel listener, so the trigger stays set
							// on the listener after a shot.
							waitForTrigger.dismiss();
						}
					}
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int i)
				{
				}
			};
			this.waitForTrigger = new AlertDialog.Builder(parent).setTitle(parent.getString(R.string.option_light_trigger)).setIcon(R.drawable.laser)
					.setMessage(parent.getString(R.string.light_trigger_waiting))
					.setNegativeButton(parent.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							// Cancel both clears the trigger on the listener and stops waiting for
							// readings; back does the same through the cancel listener below.
							LightTrigger.this.listener.setTrigger(null);
							LightTrigger.this.sensorManager.unregisterListener(lightSensorEventListenerTrigger);
						}
					}).create();
			this.waitForTrigger.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					LightTrigger.this.listener.setTrigger(null);
					LightTrigger.this.sensorManager.unregisterListener(lightSensorEventListenerTrigger);
				}
			});
		}
	}

	public void start()
	{
		if (lightSensor == null)
		{
			Toast.makeText(parent, parent.getString(R.string.light_trigger_no_sensor), Toast.LENGTH_LONG).show();
		}
		else
		{
			LayoutInflater factory = LayoutInflater.from(parent);
			final View lightTriggerView = factory.inflate(R.layout.light_trigger, null);

			lightTriggerCurrValue = (TextView) lightTriggerView.findViewById(R.id.tv_lightTriggerCurr);
			final RadioButton btnUp = (RadioButton) lightTriggerView.findViewById(R.id.rbtn_lightTriggerUp);
			RadioButton btnDown = (RadioButton) lightTriggerView.findViewById(R.id.rbtn_lightTriggerDown);

			if (prefs.getBoolean(PREF_KEY_LIGHT_TRIGGER_DIR, false))
			{
				btnUp.setChecked(true);
			}
			else
			{
				btnDown.setChecked(true);
			}

			final EditText value = (EditText) lightTriggerView.findViewById(R.id.et_lightTriggerValue);

			value.setText(String.valueOf(prefs.getInt(PREF_KEY_LIGHT_TRIGGER_LIMIT, 100)));

			final EditText delay = (EditText) lightTriggerView.findViewById(R.id.et_lightTriggerDelay);

			if (hasDelay)
			{
				delay.setText(String.valueOf(prefs.getInt(PREF_KEY_LIGHT_TRIGGER_DELAY, 0)));
			}
			else
			{
				((TableRow) lightTriggerView.findViewById(R.id.light_trigger_delay_row)).setVisibility(View.GONE);
				lightTriggerView.findViewById(R.id.light_trigger_delay_spacing).setVisibility(View.GONE);
			}

			final RadioButton btnOnce = (RadioButton) lightTriggerView.findViewById(R.id.rbtn_lightTriggerOnce);
			RadioButton btnRepeat = (RadioButton) lightTriggerView.findViewById(R.id.rbtn_lightTriggerRepeated);

			if (prefs.getBoolean(PREF_KEY_LIGHT_TRIGGER_ONCE, true))
			{
				btnOnce.setChecked(true);
			}
			else
			{
				btnRepeat.setChecked(true);
			}

			// Start reads and checks the fields, saves them and arms the trigger; Cancel and back
			// only stop the live readings and leave the trigger unarmed.
			final Dialog dialog = new AlertDialog.Builder(parent).setTitle(parent.getString(R.string.option_light_trigger)).setIcon(R.drawable.laser)
					.setView(lightTriggerView)
					.setPositiveButton(parent.getString(R.string.button_start), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							String s;
							// Live readings stop once Start is pressed, because the text view they
							// write to belongs to the setup dialog.
							sensorManager.unregisterListener(lightSensorEventListenerCurrValue);
							triggerDirUp = btnUp.isChecked();
							s = value.getText().toString();
							if (s.length() > 0)
							{
								// Text that is no number, such as a lone point, and negative
								// or empty values become 0.
								try
								{
									triggerValue = Float.parseFloat(s);
								}
								catch (NumberFormatException e)
								{
									triggerValue = 0;
								}
								if (triggerValue < 0)
								{
									triggerValue = 0;
								}
							}
							else
							{
								triggerValue = 0;
							}
							if (LightTrigger.this.hasDelay)
							{
								// Delay is in milliseconds and is only read and stored when hasDelay.
								delayValue = Trigger.parseNonNegative(delay.getText().toString());
							}
							triggerOnce = btnOnce.isChecked();
							SharedPreferences.Editor prefsEditor = prefs.edit();
							prefsEditor.putBoolean(PREF_KEY_LIGHT_TRIGGER_DIR, triggerDirUp);
							// The cast truncates, so a limit of 150.7 fires at 150.7 now but is
							// shown as 150 the next time.
							prefsEditor.putInt(PREF_KEY_LIGHT_TRIGGER_LIMIT, (int) triggerValue);
							if (LightTrigger.this.hasDelay)
							{
								prefsEditor.putInt(PREF_KEY_LIGHT_TRIGGER_DELAY, delayValue);
							}
							prefsEditor.putBoolean(PREF_KEY_LIGHT_TRIGGER_ONCE, triggerOnce);
							// commit writes the preferences synchronously on this thread before
							// the trigger is armed.
							prefsEditor.commit();
							waitForTrigger.show();
							sensorManager.registerListener(lightSensorEventListenerTrigger, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
						}
					})
					.setNegativeButton(parent.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							sensorManager.unregisterListener(lightSensorEventListenerCurrValue);
						}
					}).create();
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface d)
				{
					sensorManager.unregisterListener(lightSensorEventListenerCurrValue);
				}
			});

			// Live readings update the setup dialog until Start, Cancel or back removes this listener.
			sensorManager.registerListener(lightSensorEventListenerCurrValue, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
			dialog.show();
		}
	}

	@Override
	public void restart()
	{
		// Re-arms with the settings from the last Start without showing the setup dialog; it needs
		// the waiting dialog, which the constructor builds only when a light sensor exists.
		waitForTrigger.show();
		sensorManager.registerListener(lightSensorEventListenerTrigger, lightSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	public void deactivate(boolean hard)
	{
		// A shot still waiting out its delay goes with the trigger.
		mHandler.removeCallbacks(mStartTask);
	}

}
