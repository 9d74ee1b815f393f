/*
 * Lets several entries of a list preference be chosen and saves them as one string.
 * onPrepareDialogBuilder matches the stored string against the entry values to fill the checked
 * array, and the dialog's listener keeps that array current. onDialogClosed then joins the checked
 * values into a new string. The array is shared between them, so the dialog must be prepared
 * before it is closed.
 */
package de.obdador;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference in which several entries can be chosen. The chosen values are stored as one
 * string, joined by SEPARATOR.
 */
public class MultiListPreference extends ListPreference {

	public static final String SEPARATOR = ",";

	private boolean[] checked;

	public MultiListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Null or empty gives no values, where String.split would give one empty string; "a,b" gives
	 * {"a", "b"}.
	 */
	public static String[] fromPersistedPreferenceValue(String value) {
		if (value == null || value.length() == 0)
			return new String[0];
		return value.split(SEPARATOR);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		checked = new boolean[values.length];
		String[] chosen = fromPersistedPreferenceValue(getValue());
		for (int i = 0; i < values.length; i++)
			for (String c : chosen)
				if (values[i].toString().equals(c))
					checked[i] = true;

		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult)
			return;
		CharSequence[] values = getEntryValues();
		StringBuilder value = new StringBuilder();
		// Joins in entry order, not click order: values "1","2","3" with checked {true,false,true}
		// give "1,3".
		for (int i = 0; i < values.length; i++)
			if (checked[i]) {
				if (value.length() > 0)
					value.append(SEPARATOR);
				value.append(values[i]);
			}
		// A listener can refuse the new string; then the old value stays stored.
		if (callChangeListener(value.toString()))
			setValue(value.toString());
	}
}
