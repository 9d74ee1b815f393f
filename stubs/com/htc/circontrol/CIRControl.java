/*
 * Stand-in for HTC's consumer IR SDK (a device SDK, not rebuilt): it behaves as on a phone
 * without HTC's IR blaster, so start() fails and the app falls through to its next backend.
 */
package com.htc.circontrol;

import android.content.Context;
import android.os.Handler;

import com.htc.htcircontrol.HtcIrData;

public class CIRControl {

	public CIRControl(Context context, Handler handler) {
	}

	public void start() {
		throw new UnsupportedOperationException("No HTC IR blaster on this device");
	}

	public void transmitIRCmd(HtcIrData data, boolean dropPrevious) {
		throw new UnsupportedOperationException("No HTC IR blaster on this device");
	}
}
