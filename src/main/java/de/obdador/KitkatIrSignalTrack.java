/*
 * Sends infrared codes through Android's ConsumerIrManager in three modes: a single pass, two
 * passes around a long wait, or two copies and a gap packed into one pattern. Every transmission
 * runs on a SendThread, and each full pattern ends with a 10 ms padding entry. Interval units
 * depend on the platform level: microseconds on newer levels, carrier cycles otherwise. irManager
 * is static and shared, so initialize must succeed before anything is sent. A PlayThread times the
 * whole output and drives isPlaying.
 */
package de.obdador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.ConsumerIrManager;

@SuppressLint("NewApi")
public class KitkatIrSignalTrack implements SignalTrack{
	
	protected static ConsumerIrManager irManager;
	
	protected volatile SendThread sendThread = null;
	protected volatile PlayThread playThread = null;
	
	private int [] codeData;
	protected String title;
	protected int frequency;
	protected double duration;
	private int [] singleData;

	protected int type = TYPE_IR;

	protected static final double PADDING_MILLIS = 10.0;

	/**
	 * Erstellt eine Signaltrack
	 * @param title Beschriftung der Signaltrack
	 * @param frequency Frequenz der Signale
	 * @param code Intervalle zwischen An- und Ausschaltsignalen.
	 */
	public KitkatIrSignalTrack( String title, int frequency, double [] code ){
		this.title = title;
		this.frequency = frequency;
		
		this.duration = 0;
		for( int i=0; i<code.length; i++ ){
			this.duration += code[i];
		}
		// The padding is counted in duration, so getMinDuration and the PlayThread timing both
		// include it.
		this.duration += PADDING_MILLIS;
		this.codeData = this.convert( code, true );
		this.singleData = this.convert( code, false );
	}
	
	/**
	 * Initialisiert den InfrarotEmitter
	 * @return TRUE, wenn der InfrarotEmitter vorhanden und benutzbar ist
	 */
	static boolean initialize( Context context ){
		boolean result = false;
		try{
			irManager = (ConsumerIrManager)context.getSystemService(Context.CONSUMER_IR_SERVICE);
			// True only if the service is obtained and reports an emitter. Any Throwable gives
			// false.
			result = irManager.hasIrEmitter();
		}
		catch( Throwable tr ){
		}
		return result;
	}
	
	static void deinitialize(){
	}
	
	@Override
	public int getType(){ return this.type; }
	@Override
	public double getMinDuration(){
		return this.duration+MIN_PAUSE_IR;
	}
	
	/**
	 * Spielt die Signaltrack einmal ab
	 */
	@Override
	public void play(){
		// Unlike playTimed, this starts no PlayThread, so isPlaying stays false during the send.
		if( this.sendThread == null ){
			this.sendThread = new SendThread( codeData, 0 );
			this.sendThread.start();
		}		
	}
	
	/**
	 * Spielt die Signaltrack ab für eine bestimmte Zeit(in Millisekunden)
	 * @param millis Dauer in Millisekunden, für die das Signal gespielt werden soll
	 */
	@Override
	public boolean playTimed( double millis, double corrMillis, double headMillis ){
		if( this.playThread == null ){
			this.playThread = new PlayThread();
			// In the long mode this is the wait between the two passes; in the shorter mode it is
			// the gap to pack. In both, the code's own duration is subtracted.
			double interMillis = (millis-this.duration);
			
			if( millis > 1500.0 ){
				// The code is sent, the thread waits about interMillis, and then the code is sent
				// again.
				this.sendThread = new SendThread( codeData, Math.round(interMillis) );
			}
			else if( millis > 0 ){
				if( millis > this.getMinDuration() ){
					int interFrame = convert( interMillis );
					int extraEntries = 0;
					// Konvertierungsproblem
					// An entry holds at most 32767: a longer gap is split into equal parts joined
					// by 1-unit pulses.
					if( interFrame > 32767 ){
						// The number of parts is interFrame divided by 32767, rounded up. Example:
						// 70000 needs 3 parts, so extraEntries is 4 and each gap is 70000/3 =
						// 23333.
						extraEntries = 2 * ((interFrame + 32766) / 32767 - 1);
						interFrame = interFrame / (extraEntries / 2 + 1);
					}
					
					// Layout: single code, gap, pulse and gap pairs, single code, then padding.
					int [] bulbData = new int [(this.singleData.length*2)+1+extraEntries+1];
					
					for( int i=0; i<this.singleData.length; i++ ){
						bulbData[i] = this.singleData[i];
						bulbData[i+extraEntries+1+this.singleData.length] = this.singleData[i];
					}
					bulbData[this.singleData.length] = interFrame;
					
					for( int k=0; k<extraEntries; k+=2 ){
						bulbData[this.singleData.length+k+1] = 1;
						bulbData[this.singleData.length+k+2] = interFrame;
					}
					
					bulbData[bulbData.length-1] = this.convert(PADDING_MILLIS);
					this.sendThread = new SendThread( bulbData, 0 );					
				}
			}
			else{
				this.sendThread = new SendThread( codeData, 0 );
			}
			
			// Starts the chosen pattern and times the whole run as duration plus millis.
			if( this.sendThread != null ){
				this.sendThread.start();
				this.playThread.simulatePlaying(Math.round(this.duration+millis));
				return true;
			}
			this.playThread = null;
		}
		return false;
	}
	
	private void sendSignal( int f, int data[] ){
        irManager.transmit(f,data);
	}
	
	/**
	 * Stoppt die Wiedergabe grundsätzlich.
	 */
	@Override
	public void stopPlay( boolean force ) {
        this.sendThread = null;
        this.playThread = null;
	}
	
	/**
	 * Erfragt, ob die Wiedergabe grundsätzlich aktiv ist.
	 * @return TRUE, wenn die Spur abgespielt wird
	 */
	@Override
	public boolean isPlaying(){
		return this.playThread != null;
	}
	
	private int [] convert( double [] data, boolean withDataEnd ){
		int [] result = new int[withDataEnd ? data.length + 1 : data.length];
		
		double factor;
		
		// On newer levels milliseconds are multiplied by 1000, giving microseconds. Otherwise they
		// become carrier cycles, for example 38 per ms at 38000 Hz.
		if( useNewApi() ){ factor = 1000.0; }
		else{ factor = this.frequency / 1000.0; }
		
		for( int i=0; i<data.length; i++ ){
			result[i] = (int)Math.round(data[i]*factor);
		}
		if( withDataEnd){
			result[result.length-1] = this.convert(PADDING_MILLIS);
		}
		return result;
	}
	
	private int convert( double interval ){
		double factor;

		if( useNewApi() ){ factor = 1000.0; }
		else{ factor = this.frequency / 1000.0; }
		
		return (int)Math.round(interval*factor);
	}
	
	private boolean useNewApi(){
		int api =  VolumeManager.getApiLevel();
		int mr = VolumeManager.getMR();
		
		// True above level 19, or at level 19 with an MR value above 2.
		return api > 19 || (api == 19 && mr > 2);
	}
	
	private class PlayThread extends Thread{
		
		private long pauseMillis;
		
		public void simulatePlaying( long pauseMillis ){
			this.pauseMillis = pauseMillis;
			this.start();
		}
		
		@Override
		public void run(){
			long startTime = System.currentTimeMillis();
			long stopTime = startTime + this.pauseMillis;
			
			// Busy-waits until the time is up or the field no longer points to this thread. The
			// field is cleared only if it still does, so a newer playback is not marked as
			// finished.
			while( playThread == this && System.currentTimeMillis() < stopTime ){}
			if( playThread == this ){ playThread = null; }
		}		
	}
	
	private class SendThread extends Thread{
		
		private int [] pattern;
		private long pauseMillis;
		
		public SendThread( int [] pattern, long pauseMillis ){
			this.pattern = pattern;
			this.pauseMillis = pauseMillis;
		}
		
		@Override
		public void run(){

			sendSignal( frequency, pattern );
			
			// With a pause of 0 the pattern goes out once. Otherwise it is repeated after the
			// wait, which is checked every 50 ms, even when stopPlay ended the wait early.
			if( pauseMillis > 0 ){
				long stopTime = System.currentTimeMillis() + pauseMillis;
				while( sendThread == this ){
					try { sleep( 50 ); }
					catch( InterruptedException ie ){}
					if( System.currentTimeMillis() >= stopTime ){ break; }
				}
				sendSignal( frequency, pattern );
			}
			// Clears the field only if no newer SendThread has replaced this one.
			if( sendThread == this ){ sendThread = null; }
		}
	}
}
