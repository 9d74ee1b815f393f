/*
 * Sends IR signals through the device's "irda" system service. initialize finds its write_irsend
 * method by reflection and stores it in static fields that all instances share. Each track turns
 * its pulse times in milliseconds into a string made of the frequency followed by carrier-cycle
 * counts. play and playTimed send at once and start a PlayThread that keeps isPlaying true for the
 * signal's length. Long timed signals instead use a SendThread that sends the code twice with a
 * wait between. stopPlay clears both thread fields, and the threads poll these fields to end
 * early.
 */
package de.obdador;

import android.content.Context;

import java.lang.reflect.Method;

public class SamsungIrSignalTrack implements SignalTrack {
	protected static Object IRDA_SERVICE = null;
	protected static Method WRITE_METHOD = null;
	
	protected String title;
	protected int frequency;
	protected double duration;
	protected String fullSignal;
	protected String codeSignal;

	protected volatile SendThread sendThread = null;
	protected volatile PlayThread playThread = null;
	protected int type = TYPE_IR;
	
	public SamsungIrSignalTrack(String title, int frequency, double[] time) {
		this.title = title;
		this.frequency = frequency;
		this.duration = 0;
		for (int i = 0; i < time.length; i++) {
			this.duration += time[i];
		}
		this.fullSignal = convert(time);
		// codeSignal is fullSignal without the frequency but keeps the leading comma, so it can be
		// appended directly after a pause count.
		this.codeSignal = this.fullSignal.substring(this.fullSignal.indexOf(','));
	}
	
	static boolean initialize(Context context) {
		boolean result = false;
		try {
			// Any exception, such as a missing service or method or a failed test write, leaves
			// the result false; sendSignal swallows exceptions, so sends have no effect until this
			// succeeds.
			IRDA_SERVICE = context.getSystemService("irda");
			@SuppressWarnings("rawtypes")
			Class irdaClass = IRDA_SERVICE.getClass();
			@SuppressWarnings("unchecked")
			Class[] writeParamsTypes= { String.class };
			WRITE_METHOD = irdaClass.getMethod("write_irsend", writeParamsTypes);
			String testSignal = "40000,10";
			WRITE_METHOD.invoke(IRDA_SERVICE, testSignal);
			result = true;
		} catch (Exception ex) {}
		return result;
	}
	
	static void deinitialize() {
	}

	@Override
	public int getType() {
		return this.type;
	}
	
	@Override
	public double getMinDuration() {
		return this.duration + MIN_PAUSE_IR;
	}

	@Override
	public void play() {
		// A play is skipped while a previous one is still being simulated.
		if (this.playThread == null) {
			this.playThread = new PlayThread();
			sendSignal(this.fullSignal);
			this.playThread.simulatePlaying(Math.round(this.duration));
		}
	}
	
	@Override
	public boolean playTimed(double millis, double corrMillis, double headMillis) {
		if (this.playThread == null) {
			this.playThread = new PlayThread();
			// simulate playing for the complete duration:
			long complete = Math.round(this.duration + millis);
			// Above MAX_MILLIS_TIMED, a SendThread sends the code twice, millis apart; if one is
			// already running, the call falls through and returns false.
			if (millis > MAX_MILLIS_TIMED) {
				if (this.sendThread == null) {
					this.sendThread = new SendThread(Math.round(millis));
					this.sendThread.start();
					this.playThread.simulatePlaying(complete);
					return true;
				}
			} else {
				if (millis > 0) {
					if (millis > getMinDuration()) {
						// Example: frequency 38000 and times {1, 0.5} give duration 1.5; millis
						// 100 gives inter 98.5 and the string "38000,38,19,3743,38,19", so the
						// pause plus one code fills the target.
						double inter = millis - this.duration;
						sendSignal(this.fullSignal + "," + convert(inter) + this.codeSignal);
						this.playThread.simulatePlaying(complete);
						return true;
					}
				} else {
					// A target of zero or less sends the code once, just as play does.
					sendSignal(this.fullSignal);
					this.playThread.simulatePlaying(Math.round(this.duration));
					return true;
				}
			}
			// This is reached when the target is positive but not above getMinDuration, or when a
			// SendThread is busy; clearing the unstarted thread keeps isPlaying false.
			this.playThread = null;
		}
		return false;
	}
	
	private void sendSignal(String signal) {
		try {
			WRITE_METHOD.invoke(IRDA_SERVICE, signal);
		} catch (Exception ex) {}
	}

	@Override
	public void stopPlay(final boolean waitForClose) {
		this.sendThread = null;
		this.playThread = null;
	}

	@Override
	public boolean isPlaying() {
		return this.playThread != null;
	}
	
	private String convert(double[] time) {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.frequency);
		// Each time in milliseconds becomes a cycle count: at 38000 Hz the factor is 38, so 0.5 ms
		// rounds to 19.
		double factor = this.frequency / 1000.0;
		for (double element : time) {
			buffer.append(",");
			buffer.append(Math.round(factor * element));
		}
		return buffer.toString();
	}
	
	private String convert(double millis) {
		return String.valueOf(Math.round(this.frequency / 1000.0 * millis));
	}
	
	private class PlayThread extends Thread {
		private long pauseMillis;
		
		public void simulatePlaying(long pause) {
			this.pauseMillis = pause;
			start();
		}
		
		@Override
		public void run() {
			long startTime = System.currentTimeMillis();
			long endTime = startTime + this.pauseMillis;
			// wait until pauseMillis elapsed
			while(playThread == this) {
				if (System.currentTimeMillis() >= endTime) {
					break;
				}
			}
			if (playThread == this) {
				playThread = null;
			}
		}
	}
	
	private class SendThread extends Thread {
		private long pauseMillis;
		
		public SendThread(long pause) {
			this.pauseMillis = pause;
		}
		
		@Override
		public void run() {
			long endTime = System.currentTimeMillis() + pauseMillis;
			// first signal
			sendSignal(fullSignal);

			// wait until pauseMillis elapsed (and sendThread is still this one)
			while(sendThread == this) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {}
				if (System.currentTimeMillis() >= endTime) {
					break;
				}
			}
			
			// second signal
			sendSignal(fullSignal);
			
			// The field is cleared only if no other SendThread has replaced this one meanwhile.
			if (sendThread == this) {
				sendThread = null;
			}
		}
	}
}
