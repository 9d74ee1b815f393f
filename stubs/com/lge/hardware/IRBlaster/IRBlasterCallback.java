/*
 * Stand-in for LG's IR blaster SDK (a device SDK, not rebuilt): the callback the app hands in.
 */
package com.lge.hardware.IRBlaster;

public interface IRBlasterCallback {
	void learnIRCompleted(int success);

	void newDeviceId(int id);

	void IRBlasterReady();
}
