package de.obdador;

/**
 * A running trigger that a listener can stop or start again.
 */
public interface Trigger {
	/**
	 * force asks for deactivation even when the trigger would otherwise keep running.
	 */
	void deactivate(boolean force);
	void restart();

	/**
	 * Reads a number typed in a trigger's dialog. Empty text gives 0 and a negative value 0; the
	 * fields take digits only, so text that does not parse is too large and counts as the largest.
	 */
	static int parseNonNegative(String text) {
		if (text.length() == 0)
			return 0;
		try {
			return Math.max(0, Integer.parseInt(text));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
