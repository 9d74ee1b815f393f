/*
 * Stand-in for LG's IR blaster SDK (a device SDK, not rebuilt): it behaves as on a phone without
 * LG's IR blaster, so isSdkSupported answers false and no blaster is handed out.
 */
package com.lge.hardware.IRBlaster;

import android.content.Context;

public class IRBlaster {

	public static boolean isSdkSupported(Context context) {
		return false;
	}

	public static IRBlaster getIRBlaster(Context context, IRBlasterCallback callback) {
		return null;
	}

	public void sendIRPattern(int frequency, int[] pattern) {
	}

	public void stopIR() {
	}
}
