/*
 * Stand-in for the number picker library the app was built with (no registry serves it): only
 * the formatter members the app calls.
 */
package com.quietlycoding.android.picker;

public class NumberPicker {

	public interface Formatter {
		String toString(int value);
	}

	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	public static final Formatter FOUR_DIGIT_FORMATTER = new Formatter() {
		public String toString(int value) {
			return String.format("%04d", value);
		}
	};
}
