/*
 * Stand-in for HTC's consumer IR SDK (a device SDK, not rebuilt): the IR command that
 * CIRControl.transmitIRCmd takes.
 */
package com.htc.htcircontrol;

public class HtcIrData {

	public HtcIrData(int repeatCount, int frequency, int[] frame) {
	}
}
