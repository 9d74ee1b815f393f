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
}
