/*
 * Raises an audio stream to its maximum before a signal plays and restores it afterwards, picking
 * the audio mode by platform level and brand for the voice-call stream. setVolume saves the old
 * level that resetVolume writes back, so they are called in that order. Both do nothing under the
 * same control and hardware condition. The static helpers report the platform level, cached after
 * the first success, and the last part of the release number.
 */
package de.obdador;

import java.lang.reflect.Field;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class VolumeManager {
	/**
	 * Shared by all instances; 0 means not yet known.
	 */
	private static int currentApi = 0;
	private int streamType, maxVolume, oldVolume;
	private AudioManager audioManager;
	private int controlType, irHardware, cableHardware;

	public VolumeManager(Context context, int streamType, int controlType, int irHardware, int cableHardware) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.streamType = streamType;
		this.controlType = controlType;
		this.irHardware = irHardware;
		this.cableHardware = cableHardware;
	}

	public static int getApiLevel() {
		if (currentApi > 0)
			return currentApi;

		if (Build.VERSION.SDK.equalsIgnoreCase("3")) {
			// API = 3, MR = 0
			currentApi = 3;
			return 3;
		}
		try {
			Field SDK_INT = Build.VERSION.class.getDeclaredField("SDK_INT");
			currentApi = (Integer) SDK_INT.get(null);
		} catch (Exception e) {
			// A failure is not cached, so the next call tries again.
			return 0;
		}
		return currentApi;
	}

	public static int getMR() {
		String rel = Build.VERSION.RELEASE;
		int idx = rel.lastIndexOf(".");

		// E.g. RELEASE "2.3.4" gives 4; a release without a dot gives 0.
		return idx >= 0 ? Integer.valueOf(rel.substring(idx + 1)) : 0;
	}

	public void setVolume() {
		// Runs only when controlType is 1 or irHardware is 0.
		if (controlType != 1 && irHardware != 0)
			return;

		// remember the current volume, then set the stream to max volume
		oldVolume = audioManager.getStreamVolume(streamType);

		if (streamType == AudioManager.STREAM_VOICE_CALL) {

			int api = getApiLevel();

			// API Level 3?
			if (api == 3 || api == 4) {
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			} else if (Build.BRAND.equalsIgnoreCase("samsung") || api <= 4 || api >= 10) {
				// Samsung: mode must be in_call before turning off speaker phone.
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setSpeakerphoneOn(false);
			} else {
				/*
				 * others (API Level >= 5 < 0x0a): mode is set to normal before
				 * turning off speaker phone.
				 */
				audioManager.setMode(AudioManager.MODE_IN_CALL);
				audioManager.setMode(AudioManager.MODE_NORMAL);
				audioManager.setSpeakerphoneOn(false);
			}
		} else {
			// other streams
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}

		maxVolume = audioManager.getStreamMaxVolume(streamType);
		audioManager.setStreamVolume(streamType, maxVolume, AudioManager.FLAG_VIBRATE);
	}

	public void resetVolume() {
		if (controlType != 1 && irHardware != 0)
			return;

		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setStreamVolume(streamType, oldVolume, AudioManager.FLAG_VIBRATE);
	}

}
