package de.obdador;

public interface TriggerListener {
	/**
	 * Hands the listener the trigger it should control.
	 */
	void setTrigger(Trigger trigger);
	/**
	 * restart asks for the trigger to be started again once the shot is done (repeat mode).
	 */
	void onTrigger(Trigger trigger, boolean restart);
}
