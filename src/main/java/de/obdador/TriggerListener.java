package de.obdador;

public interface TriggerListener {
	/**
	 * Hands the listener the trigger it should control.
	 */
	void setTrigger(Trigger trigger);
	/**
	 * atFinish marks whether the callback comes at the end of the trigger run.
	 */
	void onTrigger(Trigger trigger, boolean atFinish);
}
