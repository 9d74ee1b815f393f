package de.obdador;

/**
 * A signal that can be played once or with a timed gap. The constants give the signal type, which
 * getType returns.
 */
public interface SignalTrack {
	/** Represents a signal set by IR. */
	public static final int TYPE_IR = 1;
	/** Represents an A stereo cable signal set with default values. */
	public static final int TYPE_CABLE_A_LR = 4;
	/** Represents an A mono R channel cable signal */
	public static final int TYPE_CABLE_A_R = 3;
	/** Represents an A mono L channel cable signal */
	public static final int TYPE_CABLE_A_L = 2;
	/** Represents an S stereo cable signal set with default values. */
	public static final int TYPE_CABLE_S_LR = 7;
	/** Represents an S mono R channel cable signal */
	public static final int TYPE_CABLE_S_R = 6;
	/** Represents an S mono L channel cable signal */
	public static final int TYPE_CABLE_S_L = 5;

	/** The minimum time span in milliseconds between two IR signals. */
	public static final double MIN_PAUSE_IR = 40;
	/** Timed signals above this time will be sent separately instead of being played as one signal. */
	public static final double MAX_MILLIS_TIMED = 1000;
	
	/**
	 * Returns the type of the signal.
	 * @see #TYPE_IR
	 * @see #TYPE_CABLE_A_LR
	 * @see #TYPE_CABLE_A_R
	 * @see #TYPE_CABLE_A_L
	 * @see #TYPE_CABLE_S_LR
	 * @see #TYPE_CABLE_S_R
	 * @see #TYPE_CABLE_S_L
	 * @return the type
	 */
	public int getType();

	/** Gets the minimum duration the signal needs */
	public double getMinDuration();
		
	/** Send the signal immediate. 
	 * To send the signal delayed use playTimed(). */
	public void play();
	
	/** 
	 * Send the signal.
	 * @param targetDuration The total duration of what the signal shall needs.
	 * @param corrMillis The correction duration required to get targetDuration.
	 * @param headMillis The beginning optional pause. */
	public boolean playTimed(double targetDuration, double corrMillis, double headMillis);
	
	/** Stops the signal playing. */
	public void stopPlay(boolean keepOpen);

	/** Determines if signals managed by this instance are actual playing. */
	public boolean isPlaying();
}
