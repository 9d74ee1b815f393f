/*
 * Samples the microphone on its own looper thread and reports the peak amplitude of each read to a
 * listener. The constructor starts that thread and blocks until its handler exists. startSampling
 * then posts the read loop onto it. stopSampling sets a flag that the loop checks before each
 * read; the loop then stops and releases the recorder. quit ends the looper and joins the thread.
 */
package de.obdador;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

public class MicListener {

	public static final int AUDIO_ERROR_UNINITIALIZED = 1;
	public static final int AUDIO_ERROR_BAD_VALUE = 2;
	
	public static final int BLOCK_SIZE = 441;
	public static final int NEW_SHORT_SAMPLES = 100;
	public static final int NEW_BYTE_SAMPLES = 99;

	/**
	 * The minimum buffer for 44100 Hz mono 16-bit. It is the size of each read in shorts, and 16
	 * times it is the recorder buffer size.
	 */
	public static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	
	public interface AudioAmplitudeListener {
		public void onAmplitude(short amplitude);
		public void onAudioError(int errorCode);
	}
	
	/**
	 * volatile because the caller thread sets it and the sampling thread reads it. Readers copy it
	 * to a local first, since it may be cleared between the check and the call.
	 */
	private volatile AudioAmplitudeListener listener = null;
	private Looper looper = null;
	private Handler handler = null;
	private volatile boolean stop = false;
	private final Object mLock = new Object();
	
	/**
	 * Publishes the handler and looper under mLock and notifies, which releases the waiting
	 * constructor.
	 */
	private Thread mAudioSamplingThread = new Thread(new Runnable() {
		public void run() {
			Looper.prepare();
			synchronized (mLock) {
				handler = new Handler();
				looper = Looper.myLooper();
				mLock.notifyAll();
			}
			Looper.loop();
		}
	});
	
	private Runnable mAudioLoop = new Runnable() {
		public void run() {
			
			short[] audioBuffer = new short[BUFFER_SIZE];
			
			AudioRecord rec = new AudioRecord(
					MediaRecorder.AudioSource.MIC,
					44100,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					BUFFER_SIZE * 16);
			
			// A recorder that failed to initialize is released and reported, and the loop never
			// starts.
			if(rec.getState() != AudioRecord.STATE_UNINITIALIZED)
			{
				rec.startRecording();	
			} 
			else 
			{
				rec.release();
				AudioAmplitudeListener l = listener;
				if(l != null)
					l.onAudioError(AUDIO_ERROR_UNINITIALIZED);
				return;
			}	
			
			while (true) {
				synchronized (mLock) {
					if (stop) {
						rec.stop();
						rec.release();
						mLock.notifyAll();
						return;
					}
				}
				int result = rec.read(audioBuffer, 0, BUFFER_SIZE);
				if (result < 0) {
					rec.stop();
					rec.release();
					// A bad value has its own code; other errors are passed on as read gave them.
					AudioAmplitudeListener l = listener;
					if(l != null)
						l.onAudioError(result == AudioRecord.ERROR_BAD_VALUE ? AUDIO_ERROR_BAD_VALUE : result);
					return;
				} 
				else 
				{
					// Starting at 0 means an all-positive or all-negative buffer still gives its
					// true peak. Only the samples this read gave count; -32768 counts as 32767,
					// the largest a short holds.
					short min = 0;
					short max = 0;
					for(int x = 0; x < result; x++)
					{
						if(audioBuffer[x] < min)
							min = audioBuffer[x];
						if(audioBuffer[x] > max)
							max = audioBuffer[x];
					}
					if(min < 0)
						min = (short) Math.min(-min, Short.MAX_VALUE);
					AudioAmplitudeListener l = listener;
					if(l != null)
						l.onAmplitude(max >= min ? max : min);
				}
			}
		}
	};

	public MicListener() {
		mAudioSamplingThread.start();
		
		synchronized (mLock) {
			// The loop guards against spurious wakeups. On interruption it prints the trace and
			// keeps waiting.
			while (handler == null) {
				try {
					mLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void startSampling(AudioAmplitudeListener l) {
		listener = l;
		handler.post(mAudioLoop);
	}

	public void stopSampling() {
		// The flag is checked only between reads, so a read in progress finishes first.
		stop = true;
		listener = null;
	}
	
	public void quit() {
		if (looper != null) {
			// The join returns only after Looper.loop returns, which happens once the running read
			// loop has ended.
			looper.quit();
			try {
				mAudioSamplingThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
