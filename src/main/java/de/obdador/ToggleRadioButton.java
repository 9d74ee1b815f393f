package de.obdador;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button that a click turns off again, where a plain RadioButton only turns on.
 */
public class ToggleRadioButton extends RadioButton {

	public ToggleRadioButton(Context context) {
		super(context);
	}

	public ToggleRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void toggle() {
		// A click on a checked button unchecks it. RadioButton's own toggle does nothing once
		// checked.
		setChecked(!isChecked());
	}
}
