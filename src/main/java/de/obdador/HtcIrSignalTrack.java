/*
 * Sends infrared codes through the HTC CIR API, converting millisecond intervals into counts of
 * carrier cycles. The static CIRControl is shared by all tracks and must be set up by initialize
 * before anything is sent. A track can send its code once, send it twice around a long wait on a
 * SendThread, or pack two copies and a gap into one transmission. A PlayThread lives for the
 * expected length of the output, and isPlaying reports whether it is still referenced. stopPlay
 * clears both thread fields, which the threads poll so they can end early.
 */
package de.obdador;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.htc.circontrol.CIRControl;
import com.htc.htcircontrol.HtcIrData;

public class HtcIrSignalTrack implements SignalTrack{
	
	/**
	 * A single controller shared by every track; it stays null until initialize succeeds.
	 */
	protected static CIRControl CIR_CONTROL = null;
	protected static Handler CIR_HANDLER = new Handler(){
		@Override
		public void handleMessage( Message msg ){
			super.handleMessage(msg);
		}
	};
	
	protected volatile SendThread sendThread = null;
	protected volatile PlayThread playThread = null;
	
	private int [] codeData;
	protected String title;
	protected int frequency;
	protected double duration;
	private int [] singleData;
	
	protected int type = TYPE_IR;
	
	/**
	 * Erstellt eine Signalspur
	 * @param title Beschriftung der Signalspur
	 * @param frequency Frequenz der Signale
	 * @param code Intervalle zwischen An- und Ausschaltsignalen.
	 */
	public HtcIrSignalTrack( String title, int frequency, double [] code ){
		this.title = title;
		this.frequency = frequency;
		
		this.duration = 0;
		// The sum of all intervals in milliseconds, which is the time one pass of the code takes.
		for( int i=0; i<code.length; i++ ){
			duration += code[i];
		}
		// codeData ends with an extra 0 entry. singleData holds the same values without it, for
		// building combined patterns.
		codeData = this.convert(code, true);
		singleData = this.convert(code, false);
	}
	
	/**
	 * Initialisiert den InfrarotEmitter
	 * @return TRUE, wenn der InfrarotEmitter vorhanden und benutzbar ist
	 */
	static boolean initialize( Context context ){
		boolean result = false;
		// Any Throwable while creating or starting the controller is swallowed and reported as
		// false.
		try{
			CIR_CONTROL = new CIRControl(context, HtcIrSignalTrack.CIR_HANDLER );
			CIR_CONTROL.start();
			result = true;
		}
		catch( Throwable tr ){
		}
		return result;
	}
	
	static void deinitialize(){
	}
	
	@Override
	public int getType(){ return type; }
	@Override
	public double getMinDuration(){
		return duration+MIN_PAUSE_IR;
	}
	
	/**
	 * Spielt die Signalspur einmal ab
	 */
	@Override
	public void play(){
		// Does nothing while an earlier playback is still being timed.
		if (playThread == null) {
			playThread = new PlayThread();
			sendSignal( frequency, codeData );
			playThread.simulatePlaying(Math.round(duration));
		}
	}
	
	/**
	 * Spielt die Signaltrack ab für eine bestimmte Zeit(in Millisekunden)
	 * @param millis Dauer in Millisekunden, für die das Signal gespielt werden soll
	 */
	@Override
	public boolean playTimed(double millis, double corrMillis, double headMillis){
		if (playThread == null) {
			playThread = new PlayThread();
			long complete = Math.round(duration + millis);
			// Above 1500 ms the code is sent twice from a SendThread. Up to that, both copies and
			// the gap go out in one transmission, and only when millis exceeds getMinDuration.
			if (millis > 1500.0) {
				if (sendThread == null) {
					sendThread = new SendThread( Math.round(millis) );
					sendThread.start();
					playThread.simulatePlaying(complete);
					return true;
				}
			}
			else if (millis > 0) {
				if( millis > getMinDuration() ){
					double interMillis = millis-duration;
					int interFrame = convert(interMillis);
					int extraEntries = 0;
					// Konvertierungsproblem
					if( interFrame > 32767 ){	
						extraEntries = 2;
						interFrame = interFrame / 2;
					}
					
					// Layout: single code, gap, optional pulse and second gap, single code, then a
					// closing 0.
					int [] bulbData = new int [(2*singleData.length)+1+extraEntries+1];
					for( int i=0; i<singleData.length; i++ ){
						bulbData[i] = singleData[i];
						bulbData[i+extraEntries+1+singleData.length] = singleData[i];
					}
					bulbData[singleData.length] = interFrame;
					if( extraEntries > 0 ){
						bulbData[singleData.length+1] = 1;
						bulbData[singleData.length+2] = interFrame;
					}
					bulbData[bulbData.length-1] = 0;
					sendSignal( frequency, bulbData );
					playThread.simulatePlaying(complete);				
					return true;
				}
			}
			else {
				sendSignal( frequency, codeData );
				playThread.simulatePlaying(Math.round(duration));
				return true;
			}
			// Reached when a SendThread is already running, or when millis is positive but not
			// above getMinDuration. Clearing playThread keeps isPlaying false.
			playThread = null;
		}
		return false;
	}
	
	private void sendSignal( int f, int data[] ){
		HtcIrData irData = new HtcIrData(1, f, data);
		CIR_CONTROL.transmitIRCmd(irData,false);
	}
	
	/**
	 * Stoppt die Wiedergabe grundsätzlich.
	 */
	@Override
	public void stopPlay(boolean wait) {
		sendThread = null;
		playThread = null;
	}
	
	/**
	 * Erfragt, ob die Wiedergabe grundsätzlich aktiv ist.
	 * @return TRUE, wenn die Spur abgespielt wird
	 */
	@Override
	public boolean isPlaying(){
		return playThread != null;
	}
	
	private int [] convert( double [] data, boolean withDataEnd ){
		int [] result = new int[withDataEnd ? data.length + 1 : data.length];
		// Cycles per millisecond: at 38000 Hz the factor is 38, so a 0.5 ms interval becomes 19.
		double factor = this.frequency / 1000.0;
		
		for( int i=0; i<data.length; i++ ){
			result[i] = (int)Math.round(data[i]*factor);
		}
		if( withDataEnd){ result[result.length-1] = 0; }
		return result;
	}
	
	private int convert( double interval ){
		double factor = this.frequency / 1000.0;
		return (int)Math.round(interval*factor);
	}
	
	private class PlayThread extends Thread{
		
		private long pauseMillis;
		
		public void simulatePlaying( long pauseMillis ){
			this.pauseMillis = pauseMillis;
			start();
		}
		
		@Override
		public void run(){
			long startTime = System.currentTimeMillis();
			long stopTime = startTime + pauseMillis;
			
			// Busy-waits until the time is up or the field no longer points to this thread. The
			// field is cleared only if it still does, so a newer playback is not marked as
			// finished.
			while( playThread == this && System.currentTimeMillis() < stopTime){}
			if( playThread == this ){ playThread = null; }
		}		
	}
	
	private class SendThread extends Thread{
		
		private long pauseMillis;
		
		public SendThread( long pauseMillis ){
			this.pauseMillis = pauseMillis;
		}
		
		@Override
		public void run(){

			long stopTime = System.currentTimeMillis() + pauseMillis;
			sendSignal( frequency, codeData );
			while( sendThread == this ){
				try { Thread.sleep( 100 ); }
				catch( InterruptedException ie ){}
				// Checks the time every 100 ms. stopPlay ends the wait early, but the code is
				// still sent a second time below.
				if( System.currentTimeMillis() >= stopTime ){ break; }
			}
			sendSignal( frequency, codeData );
			if( sendThread == this ){ sendThread = null; }
		}
	}
}
