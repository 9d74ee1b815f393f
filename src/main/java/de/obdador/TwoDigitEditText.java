/*
 * Each constructor hands NumberPicker.TWO_DIGIT_FORMATTER to AbstractDigitEditText, so this field
 * differs from its parent only by that formatter.
 */
package de.obdador;

import android.content.Context;
import android.util.AttributeSet;

import com.quietlycoding.android.picker.NumberPicker;

public class TwoDigitEditText extends AbstractDigitEditText {

	public TwoDigitEditText(Context context) {
		super(context, NumberPicker.TWO_DIGIT_FORMATTER);
	}

	public TwoDigitEditText(Context context, AttributeSet attrs) {
		super(context, attrs, NumberPicker.TWO_DIGIT_FORMATTER);
	}

	public TwoDigitEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, NumberPicker.TWO_DIGIT_FORMATTER);
	}

}
