package de.obdador;

/**
 * Aufnahme von Code-Werten eines IR-Signals.
 *
 */
public class IrCode{

	private int frequency;
	private double [] intervals;
	
	/**
	 * Erzeugt ein Objekt, das die Aufzeichnung eines IR-Codes enthält.
	 * @param frequency Abtastrate der Aufzeichnung
	 * @param intervals Intervalle zwischen den IR-Signalen in Millisekunden.
	 */
	public IrCode( int frequency, double [] intervals ){
		this.frequency = frequency;
		// Stores the array itself, so changes by the caller are seen here.
		this.intervals = intervals;
	}
	
	/**
	 * Erfragt die Abtastrate des IR-Codes
	 * @return Abtastrate in Hertz
	 */
	public int getFrequency(){
		return this.frequency;
	}
	
	/**
	 * Erfragt die Zeitintervalle zwischen den Signalen
	 * @return Zeitintervalle in Millisekunden
	 */
	public double [] getIntervals(){
		// Returns the stored array, not a copy.
		return this.intervals;
	}	
}
