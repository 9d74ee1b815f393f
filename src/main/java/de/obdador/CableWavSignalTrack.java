/*
 * WavSignalTrack variant that plays its data as a looping stereo 8-bit static track, pausing
 * background playback in startLongPlay and resuming it in stopLongplay.
 */
package de.obdador;

import android.media.AudioFormat;
import android.media.AudioTrack;

public class CableWavSignalTrack extends WavSignalTrack {

	public CableWavSignalTrack(String title, int streamType, int type,
			int sampleRate, int frequency, double[] intervals) {
		super(title, streamType, type, sampleRate, frequency, intervals);
	}

	public void startLongPlay() {
		pauseBackground();
		track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT, data.length, AudioTrack.MODE_STATIC);
		track.write(data, 0, data.length);
		// Loop points count frames, and a stereo 8-bit frame is two bytes, so data.length/2 spans
		// the whole buffer; -1 loops until stopped.
		track.setLoopPoints(0, data.length/2, -1);
		track.play();
	}

	public void stopLongplay() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
		playBackground();
	}
	
}
