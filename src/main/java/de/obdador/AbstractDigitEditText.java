/*
 * Shows an int in a TextView, rendered through a NumberPicker.Formatter on each setValue,
 * increment and decrement, and steps that int within a min/max range that wraps around at either
 * end.
 */
package de.obdador;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.quietlycoding.android.picker.NumberPicker;

public class AbstractDigitEditText extends TextView {
	/**
	 * Step results: NONE for an ordinary step, LIMIT when the value lands exactly on a bound,
	 * OVERFLOW when it passes a bound and wraps to the other one.
	 */
	public static final int NONE=0, LIMIT=1, OVERFLOW=2;
	private NumberPicker.Formatter formatter;	
	private int minValue = 0;
    private int maxValue = 999999999;
	private int value;

	
	public AbstractDigitEditText(Context context, NumberPicker.Formatter formatter) {
		super(context);
		this.formatter = formatter;
	}

	public AbstractDigitEditText(Context context, AttributeSet attrs, NumberPicker.Formatter formatter) {
		super(context, attrs);
		this.formatter = formatter;
	}

	public AbstractDigitEditText(Context context, AttributeSet attrs, int defStyle, NumberPicker.Formatter formatter) {
		super(context, attrs, defStyle);
		this.formatter = formatter;
	}
	
	/**
	 * Only stores the bounds; the current value and its text are neither clamped nor redrawn.
	 */
	public void setRange(int min, int max) {
		this.minValue = min;
		this.maxValue = max;
	}

	public int getMin() {
		return minValue;
	}

	public int getMax() {
		return maxValue;
	}	
	
	public NumberPicker.Formatter getFormatter() {
		return formatter;
	}
	
	public void setValue(int value) {
		this.value = value;
		updateText();
	}

	public int getValue() {
		return value;
	}

	public int decrement() {
		int result = NONE;
		value--;
		if (value == minValue)
			result = LIMIT;
		else if (value < minValue) {
			value = maxValue;
			result = OVERFLOW;
		}
		updateText();
		return result;
	}
	
	/**
	 * With range 0..9: from 8 the value becomes 9 and LIMIT is returned; from 9 it becomes 10,
	 * wraps to 0 and OVERFLOW is returned.
	 */
	public int increment() {
		int result = NONE;
		value++;
		if (value == maxValue)
			result = LIMIT;
		else if (value > maxValue) {
			value = minValue;
			result = OVERFLOW;
		}
		updateText();
		return result;
	}

	private void updateText() {
		super.setText(formatter.toString(value));
	}	
}
