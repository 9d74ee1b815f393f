/*
 * AbstractDigitEditText that passes NumberPicker.FOUR_DIGIT_FORMATTER from each of its
 * constructors.
 */
package de.obdador;

import android.content.Context;
import android.util.AttributeSet;

import com.quietlycoding.android.picker.NumberPicker;

public class FourDigitEditText extends AbstractDigitEditText {

	/**
	 * The three constructors match the standard View ones so the field can be built in code or
	 * inflated from a layout.
	 */
	public FourDigitEditText(Context context) {
		super(context, NumberPicker.FOUR_DIGIT_FORMATTER);
	}

	public FourDigitEditText(Context context,AttributeSet attrs) {
		super(context, attrs, NumberPicker.FOUR_DIGIT_FORMATTER);
	}
	
	public FourDigitEditText(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, NumberPicker.FOUR_DIGIT_FORMATTER);
	}
}
