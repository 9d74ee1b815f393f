/*
 * Works out the exposure time through a neutral density filter. The static init must run first; it
 * builds the shared filter map and speed list once. A calculator picks its filters from that map
 * and shows a dialog with a filter list and a base shutter speed list; each choice multiplies
 * filter factor by speed and shows the result, snapped to the nearest listed speed when it is 3
 * seconds or less. Apply passes the result to the parent frame and closes the dialog only if the
 * parent's checkExposure accepts it.
 */
package de.obdador;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.obdador.plus.R;

import java.util.HashMap;

public class NDCalculator {

	private static class NDFilter {

		String name;
		float factor;

		public NDFilter(String name, String factor) {

			this.name = name;
			// The value string is parsed as an integer, so filter values must be whole numbers
			// such as "8"; anything else throws NumberFormatException.
			this.factor = Integer.parseInt(factor);
		}

		public String toString() {

			return name;
		}

		public float getFactor() {

			return factor;
		}
	}

	public static class ShutterSpeed {

		String name;
		float speed;

		public ShutterSpeed(String name) {

			this.name = name;
			this.speed = convert(name);
		}

		public String toString() {

			return name;
		}

		public float getSpeed() {

			return speed;
		}

		private float convert(String speed) {

			// "1/250" gives 1 / 250 = 0.004; any other name drops its last two characters, such as
			// the '' suffix, so "30''" gives 30.
			return speed.startsWith("1/") ? 1f / Float.valueOf(speed.substring(2)) : Float.valueOf(speed.substring(0, speed.length() - 2));
		}
	}

	/**
	 * Ordered so that calculate's nearest-speed search, which stops at the first worse match,
	 * finds the closest entry.
	 */
	static ShutterSpeed[] speedArray;
	static HashMap<String, NDFilter> filterMap = null;

	private NDFilter[] filter = new NDFilter[0];

	private AbstractFrame parent;

	private TextView selectedCombinationView;

	private TextView calculatedSecondsView;

	private TextView calculatedTimeView;

	private NDFilter selectedFilter = null;
	private ShutterSpeed selectedSpeed = null;

	private float calculatedSpeed;
	private String resultSep;

	/**
	 * Runs only once: later calls are ignored even with different arrays. filterNames and
	 * filterValues are parallel, and a duplicate value keeps the last name.
	 */
	public static void init(String[] filterNames, String[] filterValues, String[] speedValues) {

		if (filterMap == null) {

			filterMap = new HashMap<String, NDCalculator.NDFilter>();
			for (int i = 0; i < filterNames.length; i++) {
				filterMap.put(filterValues[i], new NDFilter(filterNames[i], filterValues[i]));
			}
			speedArray = new ShutterSpeed[speedValues.length];
			for (int i = 0; i < speedValues.length; i++) {
				speedArray[i] = new ShutterSpeed(speedValues[i]);
			}
		}
	}

	public static NDFilter getFilter(String key) {

		return filterMap.get(key);
	}

	/**
	 * The filter keys must already be in filterMap, or the entries will be null. With no keys,
	 * filter stays empty and selectedFilter null.
	 */
	public NDCalculator(AbstractFrame parent, String[] filterValues) {

		this.parent = parent;

		int nFilter = filterValues.length;
		if (nFilter > 0) {
			filter = new NDFilter[filterValues.length];
			for (int i = 0; i < nFilter; i++) {
				filter[i] = getFilter(filterValues[i]);
			}
			selectedFilter = filter[0];
		}

		// init must have run with at least one speed, or this throws.
		selectedSpeed = speedArray[0];

		resultSep = parent.getString(R.string.nd_at);
	}

	public void show() {

		View view = LayoutInflater.from(parent).inflate(R.layout.nd_calc, null);

		selectedCombinationView = (TextView) view.findViewById(R.id.nd_result_combo);
		calculatedSecondsView = (TextView) view.findViewById(R.id.nd_result_seconds);
		calculatedTimeView = (TextView) view.findViewById(R.id.nd_result_time);

		// Run before the lists are built, so the result views start with the first filter and the
		// first speed.
		calculate();

		ListView filterView = (ListView) view.findViewById(R.id.nd_filter);

		ArrayAdapter<NDFilter> filterAdapter = new ArrayAdapter<NDFilter>(parent, R.layout.nd_filter_item, filter);
		filterView.setAdapter(filterAdapter);

		filterView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectedFilter = (NDFilter) parent.getItemAtPosition(position);
				calculate();
			}
		});

		ListView timeView = (ListView) view.findViewById(R.id.nd_times);

		ArrayAdapter<ShutterSpeed> timeAdapter = new ArrayAdapter<ShutterSpeed>(parent, R.layout.nd_time_item, speedArray);
		timeView.setAdapter(timeAdapter);

		timeView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				selectedSpeed = (ShutterSpeed) parent.getItemAtPosition(position);
				calculate();
			}
		});

		final AlertDialog dialog = new AlertDialog.Builder(parent).setTitle(parent.getString(R.string.option_nd_calc)).setView(view)
		        .setPositiveButton(parent.getString(R.string.nd_button_apply), null).setNegativeButton(parent.getString(R.string.nd_button_cancel), null).create();

		dialog.show();
		// The listener is set after show, because getButton returns null before it, and it
		// replaces the default one so the dialog stays open when checkExposure refuses.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (NDCalculator.this.parent.checkExposure(calculatedSpeed)) {
					NDCalculator.this.parent.setExposure(calculatedSpeed);
					dialog.dismiss();
				}
			}
		});
	}

	private void calculate() {

		// With no filter chosen in the settings there is nothing to calculate.
		if (selectedFilter == null) {
			return;
		}
		selectedCombinationView.setText(selectedFilter.toString() + " " + resultSep + " " + selectedSpeed.toString());

		float calcSpeed = selectedFilter.getFactor() * selectedSpeed.getSpeed();
		// Longer results are rounded to whole seconds: factor 1000 at 1/125 gives 8, shown as 8''.
		if (calcSpeed > 3) {
			calculatedSpeed = Math.round(calcSpeed);
			calculatedSecondsView.setText(String.valueOf(Math.round(calcSpeed)) + "''");
		} else {

			// Walks the speeds while the distance shrinks and stops at the first larger one,
			// keeping the last closer speed as the result.
			float currDelta = 100000000f;
			for (int i = 0; i < speedArray.length; i++) {
				ShutterSpeed sp = speedArray[i];
				float delta = Math.abs(calcSpeed - sp.getSpeed());
				if (delta < currDelta) {
					currDelta = delta;
					calculatedSpeed = sp.getSpeed();
					calculatedSecondsView.setText(sp.toString());
				} else {
					// It gets worse
					break;
				}
			}
		}

		// Under one second, rounding gives 0 or 1, so 0.6 s shows as 00h 00m 01s. Otherwise 3725 s
		// gives 1 hour, 2 minutes, 5 seconds: 01h 02m 05s.
		int ss = Math.round(calculatedSpeed);
		if (calculatedSpeed < 1) {
			calculatedTimeView.setText("00h 00m " + pad(ss) + "s");
		} else {
			int hh = ss / 3600;
			ss = ss - hh * 3600;
			int mm = ss / 60;
			ss = ss % 60;
			calculatedTimeView.setText(pad(hh) + "h " + pad(mm) + "m " + pad(ss) + "s");
		}
	}

	/**
	 * Keeps the last two characters of the value with a leading zero, so 7 becomes "07" and 12
	 * stays "12".
	 */
	private String pad(int value) {

		String s = "0" + value;
		return s.substring(s.length() - 2, s.length());
	}
}
