/*
 * Builds 8-bit stereo PCM square-wave signals from lists of alternating on and off intervals and
 * plays them through AudioTrack. A shared looping background track is paused around each play. The
 * signal for the stored intervals is generated once in init. playTimed then picks a blocking
 * one-shot play, a repeated IR burst timed by a Handler, or a looped static track. The fields
 * track, handler, runnable, playLength and tail carry a timed play's state, so isPlaying and
 * stopPlay can report and end it. The background calls do nothing until initBackground has run.
 */
package de.obdador;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.util.ByteArrayBuffer;

public class WavSignalTrack implements SignalTrack {

	/**
	 * Added to the signal length by getMinDuration; an IR pause must exceed that sum to be played.
	 */
	public final static double MIN_PAUSE_IR = 40;
	/**
	 * Above this, playTimed hands off to a Handler or a looped track instead of one blocking
	 * buffer.
	 */
	public final static double MAX_MILLIS_TIMED = 1000; // ms

	protected String title;
	protected int type;
	protected int streamType;
	protected int sampleRate;
	protected int frequency;
	protected int playLength;
	protected double duration;
	protected double[] intervals;
	protected byte[] data;
	/**
	 * Bytes stopPlay sends after ending a timed play; emptied once played.
	 */
	protected byte[] tail;

	protected AudioTrack track;
	protected Handler handler;
	protected Runnable runnable;

	public static final float BACKGROUND_VOLUME = 0.5f;
	public final static byte[] backgroundWave = { -128, -128, -89, -89, -53, -53, -25, -25, -7, -7, -1, -1, -7, -7, -25, -25, -53, -53, -89, -89, -128, -128, 89, 89, 53, 53, 25, 25, 7, 7, 1, 1, 7, 7, 25, 25, 53, 53, 89, 89 };
	public static AudioTrack backgroundTrack;

	public WavSignalTrack(String title, int streamType, int type, int sampleRate, int frequency, double[] intervals) {
		init(title, streamType, type, sampleRate, frequency, intervals);
	}

	private void init(String title, int streamType, int type, int sampleRate, int frequency, double[] intervals) {
		this.title = title;
		this.streamType = streamType;
		this.type = type;
		this.sampleRate = sampleRate;
		this.frequency = frequency;
		this.intervals = intervals;
		duration = 0;
		for (int i = 0; i < intervals.length; i++)
			duration += intervals[i];

		data = createBytes(type, sampleRate, frequency, intervals);
	}

	public int getType() {
		return type;
	}

	public double getMinDuration() {
		return duration + MIN_PAUSE_IR;
	}
	
	public void play(){
		play(data);
	}
	
	private void play(byte[] dataToPlay){
		pauseBackground();
		// The buffer is exactly the data size and static, so the whole signal is written before
		// play starts.
		AudioTrack track = new AudioTrack(streamType, sampleRate,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_8BIT, dataToPlay.length,
				AudioTrack.MODE_STATIC);

			track.write(dataToPlay, 0, dataToPlay.length);
				track.setStereoVolume(1.0f, 1.0f);
				track.play();
				// busy wait until the whole signal has been played
				while(track.getPlaybackHeadPosition()<dataToPlay.length/2){
				}
				// The head position counts two-byte frames (stereo, 8-bit), hence the wait on
				// length / 2; so this method returns only after the signal ends.
				track.stop();
			track.release();
			playBackground();
	}
	
	public boolean playTimed(double millis, double corrMillis, double headMillis) {
		pauseBackground();
		playLength = 0;
		boolean started = false;
		// Over MAX_MILLIS_TIMED the play runs on its own. A positive time builds one buffer
		// holding the whole timing. Zero or less plays one shot.
		if (millis > MAX_MILLIS_TIMED) {
			if (type == TYPE_IR) {
				// play the signal, then play it again after the given time
				tail = data;
				// With tail holding the signal, a stopPlay before the second burst still sends it
				// once.
				playDoubleBurst(millis + corrMillis);
			} else {
				// creating the loop
				int seconds = (int) Math.round(millis / 1000);
				// Rounded to whole seconds, e.g. 2400 ms gives 2 and 2500 gives 3.
				byte[] head = headMillis > 0 ? createBytes(getHeadType(), sampleRate, frequency, new double[]{headMillis}) : new byte[0];
				byte[] body = data;
				byte[] corr = new byte[0];
				tail = new byte[0];
				// The stored signal is the body that the loop points repeat; corr and tail are
				// empty here.
				playLooped(seconds, head, body, corr, tail);
			}
			playBackground();
			started = true;
		} else if (millis > 0) {
			double[] inter = null;
			if (type == TYPE_IR) {
				// create intervals and add pause
				if (millis > getMinDuration()) {
					// signal, pause of millis + corrMillis, signal
					inter = new double[intervals.length * 2 + 1];
					for (int i = 0; i < intervals.length; i++) {
						inter[i] = intervals[i];
						// E.g. intervals {a, b} become {a, b, pause, a, b}; the copy starts one
						// slot after the pause.
						inter[intervals.length + i + 1] = intervals[i];
					}
					inter[intervals.length] = millis + corrMillis;
				}
			} else {
				// Cable types get one on interval of the whole time.
				inter = new double[] { millis };
			}

			if (inter != null) {
				byte[] dataToPlay = createBytes(type, sampleRate, frequency, inter);
				// A lead-in of the head type goes before the signal.
				if (headMillis > 0) {
					byte[] head = createBytes(getHeadType(), sampleRate, frequency, new double[]{headMillis});
					byte[] tmp = new byte[head.length + dataToPlay.length];
					System.arraycopy(head, 0, tmp, 0, head.length);
					System.arraycopy(dataToPlay, 0, tmp, head.length, dataToPlay.length);
					dataToPlay = tmp;
				}
				play(dataToPlay);
				playBackground();
				started = true;
			} else {
				playBackground();
			}
		} else {
			// else: play signal only
			byte[] dataToPlay;
			if (type == TYPE_IR) {
				dataToPlay = data;
			} else {
				// Non-IR types get a fresh signal of SignalTrackFactory.ONE_SHOT_MILLIS instead of
				// the stored data.
				dataToPlay = createBytes(type, sampleRate, frequency, new double[]{SignalTrackFactory.ONE_SHOT_MILLIS});
				if (headMillis > 0) {
					byte[] head = createBytes(getHeadType(), sampleRate, frequency, new double[]{headMillis});
					byte[] tmp = new byte[head.length + dataToPlay.length];
					System.arraycopy(head, 0, tmp, 0, head.length);
					System.arraycopy(dataToPlay, 0, tmp, head.length, dataToPlay.length);
					dataToPlay = tmp;
				}
			}
			play(dataToPlay);
			playBackground();
			started = true;
		}

		return started;
	}

	private void playDoubleBurst(final double interMillis) {
		// With track null, isPlaying depends on handler alone until the second burst.
		track = null;
		play();
		// Taken after the blocking first play, so the wait counts from the end of the first burst.
		final long startMillis = SystemClock.uptimeMillis();
		runnable = new Runnable() {
			@Override
			public void run() {
				long deltaMillis = SystemClock.uptimeMillis() - startMillis;
				if (deltaMillis < interMillis) {
					handler.postDelayed(this, 50);
				} else {
					play();
					// Clearing handler makes isPlaying report false after the second burst.
					handler = null;
					runnable = null;
				}
			}
		};

		handler = new Handler();
		handler.post(runnable);
	}

	private void playLooped(int seconds, byte[] head, byte[] body, byte[] corr, byte[] tail) {
		// With handler null, isPlaying compares the track's head position with playLength.
		handler = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			bos.write(head);
			bos.write(body);
			bos.write(corr);
			bos.write(tail);

			int length = bos.size();
			if (track != null)
				track.release();
			track = new AudioTrack(streamType, sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_8BIT, length, AudioTrack.MODE_STATIC);
			track.write(bos.toByteArray(), 0, length);
			// loop count is handled differently from API 19 on
			if (VolumeManager.getApiLevel() >= 19) {
				// playLength is in frames, e.g. an 8820-byte buffer over 3 seconds gives 4410 * 3
				// = 13230.
				playLength = length / 2 * seconds;
			} else {
				// Below level 19 the loop count passed is one less, and playLength covers one pass
				// of the buffer.
				seconds = seconds - 1;
				playLength = length / 2;
				
			}
			// Loop points are frame indices from the end of the head to the end of the body, so
			// the head plays once and the body repeats.
			track.setLoopPoints(head.length / 2, (head.length + body.length) / 2, seconds);
			track.play();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopPlay(boolean waitForClose) {
		// When nothing is playing, only the background is resumed.
		if (isPlaying()) {
			if (track != null) {
				track.stop();
				track.release();
				track = null;
			}
			if (handler != null) {
				handler.removeCallbacks(runnable);
				handler = null;
				runnable = null;
			}

			// Tail is non-empty only after the IR double-burst path; the looped path sets it
			// empty.
			if (tail.length > 0) {
				// play tail
				AudioTrack closeTrack = new AudioTrack(streamType, sampleRate,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_8BIT, tail.length, AudioTrack.MODE_STATIC);
				closeTrack.write(tail, 0, tail.length);
				closeTrack.play();
				final int tailLength = tail.length / 2;
				// Without waiting, the method returns while the tail still plays.
				if (waitForClose) {
					while (closeTrack.getPlaybackHeadPosition() < tailLength)
						;
					closeTrack.stop();
					closeTrack.release();
				}
				// Emptied so a later stopPlay does not send it again.
				tail = new byte[0];
			}
		}
		playBackground();
	}

	public boolean isPlaying() {
		boolean playing = true;
		// A pending runnable means a double burst is still waiting.
		if (handler == null) {
			// no timed running runnable
			playing = false;
			if (track != null) {
				int pos = track.getPlaybackHeadPosition();
				playing = pos < playLength;
			}
		}
		return playing;
	}

	private byte[] createBytes(int type, int sampleRate, int frequency, double[] intervals) {
		byte b1 = 0;
		byte b2 = 0;
		// At 44100 Hz a sample lasts about 0.0227 ms and a millisecond holds 44.1 samples.
		double msPerSample = (double) 1000 / sampleRate;
		double spPerMs = (double) sampleRate / 1000;

		double millis = 0;
		for (int i = 0; i < intervals.length; i++)
			millis += intervals[i];

		// Frames to write, e.g. intervals {10, 20} at 44100 Hz give round(30 * 44.1) = 1323.
		long length = Math.round(millis * spPerMs);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int intervalNr = 0;
		double intervalTime = intervals[intervalNr];
		double realTime = 0;
		for (long i = 0; i < length; i++) {
			boolean hasSample = true;
			realTime += msPerSample;
			// Even-index intervals carry the wave; odd-index ones hold the pause level.
			if (intervalNr % 2 == 0) {
				double wavePos = frequency * realTime / 1000;
				// The parity of this rounded count flips every 1000 / frequency ms. E.g. frequency
				// 1000 at 44100 Hz holds each level for about 44 frames.
				long value = Math.round(wavePos);
				if (value % 2 == 0) {
					switch (type) {
					case TYPE_IR:
						b1 = -1;
						b2 = 0;
						break;
					case TYPE_CABLE_A_L:
						b1 = -1;
						b2 = 0;
						break;
					case TYPE_CABLE_A_R:
						b1 = 0;
						b2 = -1;
						break;
					case TYPE_CABLE_A_LR:
						b1 = -1;
						b2 = 0;
						break;
					case TYPE_CABLE_S_L:
						b1 = -128;
						b2 = -1;
						break;
					case TYPE_CABLE_S_R:
						b1 = -1;
						b2 = -128;
						break;
					case TYPE_CABLE_S_LR:
						b1 = -1;
						b2 = 0;
						break;
					// An unknown type writes no frames during on intervals, though pauses are
					// still written.
					default:
						hasSample = false;
						break;
					}
				} else {
					switch (type) {
					case TYPE_IR:
						b1 = 0;
						b2 = -1;
						break;
					case TYPE_CABLE_A_L:
						b1 = -128;
						b2 = -128;
						break;
					case TYPE_CABLE_A_R:
						b1 = -128;
						b2 = -128;
						break;
					case TYPE_CABLE_A_LR:
						b1 = 0;
						b2 = -1;
						break;
					case TYPE_CABLE_S_L:
						b1 = -128;
						b2 = 0;
						break;
					case TYPE_CABLE_S_R:
						b1 = 0;
						b2 = -128;
						break;
					case TYPE_CABLE_S_LR:
						b1 = 0;
						b2 = -1;
						break;
					default:
						hasSample = false;
						break;
					}
				}
			} else {
				// -128 as a byte is 0x80, the midpoint of unsigned 8-bit PCM, on both channels.
				b1 = -128;
				b2 = -128;
			}

			if (hasSample) {
				bos.write(b1);
				bos.write(b2);
			}

			// intervalTime is the running end of the current interval; passing it moves on to the
			// next.
			if (realTime > intervalTime) {
				intervalNr++;
				if (intervalNr < intervals.length)
					intervalTime += intervals[intervalNr];
			}
		}

		return bos.toByteArray();
	}

	private int getHeadType() {
		// Lead-in waveform: TYPE_CABLE_A_R for the A cable types, TYPE_CABLE_S_R otherwise.
		return type == TYPE_CABLE_A_L || type == TYPE_CABLE_A_R || type == TYPE_CABLE_A_LR ? TYPE_CABLE_A_R : TYPE_CABLE_S_R;
	}

	/*
	 * background signal
	 */
	public static void initBackground(int streamType) {
		// Rebuilt only when missing or bound to another stream type; the new track is not started
		// here.
		if (backgroundTrack == null || backgroundTrack.getStreamType() != streamType) {
			resetBackground();
			// 1000 copies of the 40 byte wave
			ByteArrayBuffer buffer = new ByteArrayBuffer(40000);
			for (int i = 0; i < 1000; i++)
				buffer.append(backgroundWave, 0, 40);
			byte[] backgroundData = buffer.toByteArray();
			// Fixed at 44100 Hz, whatever the signals' sampleRate.
			backgroundTrack = new AudioTrack(streamType, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, backgroundData.length, AudioTrack.MODE_STATIC);
			backgroundTrack.setStereoVolume(BACKGROUND_VOLUME, BACKGROUND_VOLUME);
			backgroundTrack.write(backgroundData, 0, backgroundData.length);
			// A loop count of -1 repeats forever over all 20000 frames.
			backgroundTrack.setLoopPoints(0, backgroundData.length / 2, -1);
		}
	}

	public static void resetBackground() {
		if (backgroundTrack != null) {
			backgroundTrack.stop();
			backgroundTrack.release();
		}
		// Null makes pauseBackground and playBackground do nothing until initBackground runs
		// again.
		backgroundTrack = null;
	}

	public static void pauseBackground() {
		if (backgroundTrack != null) {
			backgroundTrack.pause();
		}
	}

	public static void playBackground() {
		if (backgroundTrack != null) {
			backgroundTrack.play();
		}
	}
}
