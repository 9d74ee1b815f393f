/*
 * Stand-in for the number picker library's dialog (no registry serves it): the user picks a
 * number between min and max with android.widget.NumberPicker, shown through the formatter; OK
 * hands it to the listener.
 */
package com.quietlycoding.android.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnNumberSetListener {
		void onNumberSet(int selectedNumber);
	}

	private final android.widget.NumberPicker picker;
	private OnNumberSetListener listener;

	public NumberPickerDialog(Context context, int theme, int initialValue, int min, int max, final NumberPicker.Formatter formatter) {
		super(context, theme > 0 ? theme : 0);
		picker = new android.widget.NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(Math.max(min, Math.min(max, initialValue)));
		picker.setFormatter(new android.widget.NumberPicker.Formatter() {
			public String format(int value) {
				return formatter.toString(value);
			}
		});
		setView(picker);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
	}

	public void setOnNumberSetListener(OnNumberSetListener listener) {
		this.listener = listener;
	}

	public void onClick(DialogInterface dialog, int which) {
		if (listener != null) {
			picker.clearFocus();
			listener.onNumberSet(picker.getValue());
		}
	}
}
