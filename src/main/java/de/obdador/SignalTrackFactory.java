/*
 * Holds every camera trigger signal as shared static state: createSignalTracks turns the
 * hard-coded IrCode tables, or a cable frequency, into SignalTrack objects and stores them in
 * static fields. The getter methods later pick one of those cached objects by trigger number,
 * camera index and cable options. createSignalTracks must run before any getter, because the track
 * fields start as null and the getters only read them. A repeat call with the same five settings
 * rebuilds nothing. In IR mode the build first probes the vendor IR APIs to decide which
 * SignalTrack subclass to create, and releaseSignalTracks undoes the vendor initialization
 * recorded in IR_API.
 */
package de.obdador;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Every member is static, so the class is used without instances and the tracks it builds are
 * shared by all callers.
 */
public class SignalTrackFactory {
	
	public static final int DEVICE_STANDARD =0;
	public static final int DEVICE_SAMSUNG = 1;
	
	/**
	 * Codes for the backend that sends IR signals. createSignalTracks stores one of them in IR_API
	 * and uses it to choose which SignalTrack subclass fills the camera arrays.
	 * releaseSignalTracks uses it to choose which deinitialize to call.
	 */
	public static final int IR_API_DONGLE = 0;
	public static final int IR_API_SAMSUNG = 1;
	public static final int IR_API_HTC = 2;
	public static final int IR_API_KITKAT = 3;
	public static final int IR_API_LG=4;
	
	/**
	 * Backend chosen by the last IR build. It is reset to IR_API_DONGLE at the start of each IR
	 * rebuild and left unchanged when cable tracks are built, so after a switch to cable it still
	 * names the previous vendor backend.
	 */
	public static int IR_API = IR_API_DONGLE;
	
	public static double ONE_SHOT_MILLIS = 200;
	
	/**
	 * Settings of the last successful build, which createSignalTracks compares with its arguments
	 * to decide whether to rebuild. The -1 start values differ from any non-negative setting; for
	 * example, a first call with streamType 3 sees 3 != -1 and builds.
	 */
	public static int STREAM_TYPE = -1;
	public static int CONTROL_TYPE = -1;
	public static int IR_HARDWARE = -1;
	public static int CABLE_HARDWARE = -1;
	/**
	 * Unlike the other cached settings this starts at 500 rather than -1, so on its own it does
	 * not force the first build; the -1 fields above do that.
	 */
	public static int CABLE_FREQUENCY = 500;
	
	/**
	 * Cable S tracks come in one set per cable hardware type: A for hardware setting 0 and S for
	 * any other value. All of them stay null until a build with a non-zero control type.
	 */
	private static SignalTrack CABLE_A_TRACK_S;
	private static SignalTrack CABLE_S_TRACK_S;
	private static SignalTrack CABLE_A_TRACK_S_SWAPPED;
	private static SignalTrack CABLE_S_TRACK_S_SWAPPED;
	
	/**
	 * F tracks use the right channel type and SF tracks both channels (TYPE_CABLE_*_R and
	 * TYPE_CABLE_*_LR). Most cable selections in the getters return SF. F and its swapped form are
	 * reached only through the public getSignalTrack with num 2.
	 */
	private static SignalTrack CABLE_A_TRACK_F;
	private static SignalTrack CABLE_A_TRACK_SF;
	private static SignalTrack CABLE_S_TRACK_F;
	private static SignalTrack CABLE_S_TRACK_SF;
	private static SignalTrack CABLE_A_TRACK_F_SWAPPED;
	private static SignalTrack CABLE_S_TRACK_F_SWAPPED;
	
	/**
	 * One array per trigger kind, indexed by camera. Going by the track names set below, slot 0 is
	 * Canon, 1 Nikon, 2 Olympus, 3 Pentax, 4 Sony, 5 Fuji, 6 Minolta and 7 OlyRC300. A null slot
	 * means that camera has no track for that trigger, and the getters then return null.
	 */
	private static SignalTrack[] CAM_TRACKS_S;
	private static SignalTrack[] CAM_TRACKS_2S;
	private static SignalTrack[] CAM_TRACKS_W;
	private static SignalTrack[] CAM_TRACKS_T;
	private static SignalTrack[] CAM_TRACKS_MINUS;
	private static SignalTrack[] CAM_TRACKS_PLUS;
	private static SignalTrack[] CAM_TRACKS_VIDEO;
	
	/**
	 * Raw IR codes. The first constructor argument is read back through getFrequency and the array
	 * through getIntervals, and both go unchanged to the track constructors. This plain
	 * three-value Canon form is used by the HTC and LG backends.
	 */
	private static IrCode irCode_Can_S = new IrCode(32768,new double[]{0.488,7.33,0.488});
	/**
	 * Canon code with four extra leading values in front of the same three values as irCode_Can_S.
	 * The Samsung and Kitkat backends use this form.
	 */
	private static IrCode irCode_Can_S_Sam = new IrCode(32768,new double[]{1,2,1,40,0.488,7.33,0.488});
	/**
	 * Canon form used for WAV tracks on the dongle backend: two leading values, then the three
	 * values of irCode_Can_S twice, with 40 between them.
	 */
	private static IrCode irCode_Can_S_Wav = new IrCode(32768,new double[]{0.01,13,0.488,7.33,0.488,40,0.488,7.33,0.488});
	/**
	 * The codes for every camera other than Canon are the same for all backends; only the Canon
	 * codes come in three forms.
	 */
	private static IrCode irCode_Nik_S = new IrCode(38400,new double[]{2,27.83,0.417,1.58,0.417,3.58,0.417,63.2,2,27.83,0.417,1.58,0.417,3.58,0.417});
	private static IrCode irCode_Oly_S = new IrCode(40000,new double[]{9,4.5,0.566,0.56,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56});
	private static IrCode irCode_Pen_S = new IrCode(38000,new double[] {13,3,1,1,1,1,1,1,1,1,1,1,1,1,1});
	private static IrCode irCode_Son_S = new IrCode(40000,new double[] {2.4,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2});
	private static IrCode irCode_Fuj_S = new IrCode(38000,new double[] {9,4.5,0.579,1.65,0.579,1.65,0.579,0.56,0.579,1.65,0.579,0.56,0.579,0.56,0.579,1.65,0.579,1.65,0.579,0.56,0.579,0.56,0.579,0.56,0.579,0.56,0.579,1.65,0.579,1.65,0.579,0.56,0.579,0.56,0.579,1.65,0.579,0.56,0.579,0.56,0.579,0.56,0.579,0.56,0.579,0.56,0.579,0.56,0.579,1.65,0.579,0.56,0.579,1.65,0.579,1.65,0.579,1.65,0.579,1.65,0.579,1.65,0.579,1.65,0.579,0.56,0.579,41,9,2.2,0.579});
	private static IrCode irCode_Min_S = new IrCode(38000,new double[] {3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474});
	private static IrCode irCode_Oly_RC300_S = new IrCode(40000,new double[]{0.774,2.67,0.525,42.8,0.5,2.67,0.55,146,0.744,2.67,0.525});
	
	/**
	 * Canon codes for the 2S trigger. They match the S forms above except for the middle value,
	 * 5.36 instead of 7.33, and are split between the backends in the same way.
	 */
	private static IrCode irCode_Can_2S = new IrCode(32768,new double[]{0.488,5.36,0.488});
	private static IrCode irCode_Can_2S_Sam = new IrCode(32768,new double[]{1,2,1,40,0.488,5.36,0.488});
	private static IrCode irCode_Can_2S_Wav = new IrCode(32768,new double[]{0.01,13,0.488,5.36,0.488,40,0.488,5.36,0.488});
	private static IrCode irCode_Son_2S = new IrCode(40000,new double[] {2.4,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2});
	private static IrCode irCode_Min_2S = new IrCode(38000,new double[] {3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,9.2,3.8,1.89,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,1.43,0.474,1.43,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,1.43,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474,0.487,0.474});
	
	/**
	 * Olympus codes for the W, T, Plus and Minus triggers. They open with the same values as
	 * irCode_Oly_S, and each backend uses them only in slot 2 of their arrays.
	 */
	private static IrCode irCode_Oly_W = new IrCode(40000,new double[]{9,4.5,0.566,0.56,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56});
	private static IrCode irCode_Oly_T = new IrCode(40000,new double[]{9,4.5,0.566,0.56,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56});
	private static IrCode irCode_Oly_Plus = new IrCode(40000,new double[]{9,4.5,0.566,0.56,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56});
	private static IrCode irCode_Oly_Minus = new IrCode(40000,new double[]{9,4.5,0.566,0.56,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,0.56,0.56,0.56,0.56,1.67,0.56,0.56,0.56,1.67,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,0.56,1.67,0.56,0.56,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56,1.67,0.56});
	
	/**
	 * Sony code for the video trigger, placed in slot 4 of CAM_TRACKS_VIDEO for every backend.
	 */
	private static IrCode irCode_Son_Video = new IrCode(40000,new double[] {2.4,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2,11.64,2.4,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,0.6,0.64,0.6,0.64,0.6,0.64,1.2,0.64,1.2,0.64,1.2,0.64,1.2});
	
	/**
	 * Returns false only when built-in IR hardware is requested and none of the four vendor APIs
	 * initializes. In that case no tracks are rebuilt and the cached settings stay as they were,
	 * so the next call with the same settings tries the probes again.
	 */
	public static boolean createSignalTracks(Context app, int streamType, int controlType, int irHardware, int cableHardware, int cableFrequency, int device){
		
		boolean success = true;
		
		// Rebuilds when any of the five settings differs from the last successful build; for
		// example, changing only cableFrequency from 500 to 250 rebuilds every cable track. If all
		// five match, nothing changes and true is returned.
		if (!(streamType == STREAM_TYPE) || !(controlType == CONTROL_TYPE) || !(irHardware == IR_HARDWARE) || !(cableHardware == CABLE_HARDWARE) || !(cableFrequency == CABLE_FREQUENCY)){
		
		// any control type other than IR (0) uses the cable tracks
		if (controlType != 0){
			// Worked example: a cableFrequency of 500 gives an fFreq of 1000, which every cable
			// track takes as its frequency argument. All cable tracks also share the values 44100
			// and the single interval 1000.
			int fFreq = 2*cableFrequency;
					
			// Several objects share a track name: "Kabel S" is on both the plain and the swapped S
			// tracks, and "Kabel Bulb" is on SF. The name therefore does not tell the variants
			// apart.
			CABLE_A_TRACK_S = new CableWavSignalTrack("Kabel S",streamType,SignalTrack.TYPE_CABLE_A_L,44100,fFreq,new double[]{1000});
			CABLE_A_TRACK_F = new CableWavSignalTrack("Kabel F",streamType,SignalTrack.TYPE_CABLE_A_R,44100,fFreq,new double[]{1000});
			CABLE_A_TRACK_SF = new CableWavSignalTrack("Kabel Bulb",streamType,SignalTrack.TYPE_CABLE_A_LR,44100,fFreq,new double[]{1000});
					
			// The swapped variants exchange the channel argument of S and F, TYPE_CABLE_A_L with
			// TYPE_CABLE_A_R here. The same pulse then comes out on the other channel.
			CABLE_A_TRACK_S_SWAPPED = new CableWavSignalTrack("Kabel S",streamType,SignalTrack.TYPE_CABLE_A_R,44100,fFreq,new double[]{1000});
			CABLE_A_TRACK_F_SWAPPED = new CableWavSignalTrack("Kabel F",streamType,SignalTrack.TYPE_CABLE_A_L,44100,fFreq,new double[]{1000});
				
			// The S set mirrors the A set with the TYPE_CABLE_S_* channel types. The getters
			// choose between the two sets by the cable hardware setting.
			CABLE_S_TRACK_S = new CableWavSignalTrack("Kabel S",streamType,SignalTrack.TYPE_CABLE_S_L,44100,fFreq,new double[]{1000});
			CABLE_S_TRACK_F = new CableWavSignalTrack("Kabel F",streamType,SignalTrack.TYPE_CABLE_S_R,44100,fFreq,new double[]{1000});
			CABLE_S_TRACK_SF = new CableWavSignalTrack("Kabel Bulb",streamType,SignalTrack.TYPE_CABLE_S_LR,44100,fFreq,new double[]{1000});
					
			// Same exchange as for the A tracks, with TYPE_CABLE_S_L and TYPE_CABLE_S_R.
			CABLE_S_TRACK_S_SWAPPED = new CableWavSignalTrack("Kabel S",streamType,SignalTrack.TYPE_CABLE_S_R,44100,fFreq,new double[]{1000});
			CABLE_S_TRACK_F_SWAPPED = new CableWavSignalTrack("Kabel F",streamType,SignalTrack.TYPE_CABLE_S_L,44100,fFreq,new double[]{1000});
				
		}else{
					
			// Starting from the dongle backend means any irHardware other than 1 gives
			// WavSignalTrack objects, whatever backend an earlier build chose. If every probe
			// below fails, IR_API is left at IR_API_DONGLE.
			IR_API = IR_API_DONGLE;
			
			// built-in IR blaster: probe the vendor APIs in turn
			if (irHardware == 1){
				// The probes run in a fixed order, HTC, Samsung, LG, then Kitkat, and stop at the
				// first initialize that returns true. On a device where several would succeed, the
				// earliest in this order wins.
				success = HtcIrSignalTrack.initialize(app);
					if (success){
						IR_API = IR_API_HTC;
					}else{
						success = SamsungIrSignalTrack.initialize(app);
						if (success){
							IR_API = IR_API_SAMSUNG;
						}else{
							success = LgIrSignalTrack.initialize(app);
							if (success){
								IR_API = IR_API_LG;
							}else{
								success = KitkatIrSignalTrack.initialize(app);
								if (success){
									IR_API = IR_API_KITKAT;
								}
							}
						}
					}
				}
				
			
				// The camera arrays are built only once a backend is settled. The track class
				// depends on IR_API, while the codes differ between backends only for Canon.
				if (success){
					if (IR_API == IR_API_DONGLE){
						
				
						// Dongle tracks take streamType and TYPE_IR as well as the code. The
						// vendor tracks in the branches below take only a name, a frequency and
						// the intervals.
						CAM_TRACKS_S = new WavSignalTrack[8];
						CAM_TRACKS_S[0] = new WavSignalTrack("Canon S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Can_S_Wav.getFrequency(), irCode_Can_S_Wav.getIntervals());
						CAM_TRACKS_S[1] = new WavSignalTrack("Nikon S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Nik_S.getFrequency(), irCode_Nik_S.getIntervals());
						CAM_TRACKS_S[2] = new WavSignalTrack("Olympus S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Oly_S.getFrequency(), irCode_Oly_S.getIntervals());
						CAM_TRACKS_S[3] = new WavSignalTrack("Pentax S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Pen_S.getFrequency(), irCode_Pen_S.getIntervals());
						CAM_TRACKS_S[4] = new WavSignalTrack("Sony S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Son_S.getFrequency(), irCode_Son_S.getIntervals());
						CAM_TRACKS_S[5] = new WavSignalTrack("Fuji S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Fuj_S.getFrequency(), irCode_Fuj_S.getIntervals());
						CAM_TRACKS_S[6] = new WavSignalTrack("Minolta S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Min_S.getFrequency(), irCode_Min_S.getIntervals());
						CAM_TRACKS_S[7] = new WavSignalTrack("OlyRC300 S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Oly_RC300_S.getFrequency(), irCode_Oly_RC300_S.getIntervals());
						
				
						// Only Canon, Sony and Minolta (slots 0, 4 and 6) get a 2S track. The
						// other slots are set to null explicitly, which matches what a new Java
						// array holds anyway.
						CAM_TRACKS_2S = new WavSignalTrack[8];
						CAM_TRACKS_2S[0] = new WavSignalTrack("Canon 2S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Can_2S_Wav.getFrequency(), irCode_Can_2S_Wav.getIntervals());
						CAM_TRACKS_2S[1] = null;
						CAM_TRACKS_2S[2] = null;
						CAM_TRACKS_2S[3] = null;
						CAM_TRACKS_2S[4] = new WavSignalTrack("Sony 2S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Son_2S.getFrequency(), irCode_Son_2S.getIntervals());
						CAM_TRACKS_2S[5] = null;
						CAM_TRACKS_2S[6] = new WavSignalTrack("Minolta 2S",streamType, SignalTrack.TYPE_IR, 44100, irCode_Min_2S.getFrequency(), irCode_Min_2S.getIntervals());
						CAM_TRACKS_2S[7] = null;
				
						// The W, T, Plus and Minus arrays hold an Olympus track in slot 2 and null
						// everywhere else, so for any other camera these triggers give null in the
						// getters.
						CAM_TRACKS_W = new WavSignalTrack[8];
						CAM_TRACKS_W[0] = null;
						CAM_TRACKS_W[1] = null;
						CAM_TRACKS_W[2] = new WavSignalTrack("Olympus W",streamType, SignalTrack.TYPE_IR, 44100, irCode_Oly_W.getFrequency(), irCode_Oly_W.getIntervals());
						CAM_TRACKS_W[3] = null;
						CAM_TRACKS_W[4] = null;
						CAM_TRACKS_W[5] = null;
						CAM_TRACKS_W[6] = null;
						CAM_TRACKS_W[7] = null;
						
						CAM_TRACKS_T = new WavSignalTrack[8];
						CAM_TRACKS_T[0] = null;
						CAM_TRACKS_T[1] = null;
						CAM_TRACKS_T[2] = new WavSignalTrack("Olympus T",streamType, SignalTrack.TYPE_IR, 44100, irCode_Oly_T.getFrequency(), irCode_Oly_T.getIntervals());
						CAM_TRACKS_T[3] = null;
						CAM_TRACKS_T[4] = null;
						CAM_TRACKS_T[5] = null;
						CAM_TRACKS_T[6] = null;
						CAM_TRACKS_T[7] = null;
						
						CAM_TRACKS_PLUS = new WavSignalTrack[8];
						CAM_TRACKS_PLUS[0] = null;
						CAM_TRACKS_PLUS[1] = null;
						CAM_TRACKS_PLUS[2] = new WavSignalTrack("Olympus Plus",streamType, SignalTrack.TYPE_IR, 44100, irCode_Oly_Plus.getFrequency(), irCode_Oly_Plus.getIntervals());
						CAM_TRACKS_PLUS[3] = null;
						CAM_TRACKS_PLUS[4] = null;
						CAM_TRACKS_PLUS[5] = null;
						CAM_TRACKS_PLUS[6] = null;
						CAM_TRACKS_PLUS[7] = null;
						
						CAM_TRACKS_MINUS = new WavSignalTrack[8];
						CAM_TRACKS_MINUS[0] = null;
						CAM_TRACKS_MINUS[1] = null;
						CAM_TRACKS_MINUS[2] = new WavSignalTrack("Olympus Minus",streamType, SignalTrack.TYPE_IR, 44100, irCode_Oly_Minus.getFrequency(), irCode_Oly_Minus.getIntervals());
						CAM_TRACKS_MINUS[3] = null;
						CAM_TRACKS_MINUS[4] = null;
						CAM_TRACKS_MINUS[5] = null;
						CAM_TRACKS_MINUS[6] = null;
						CAM_TRACKS_MINUS[7] = null;
						
						// Sony in slot 4 is the only camera with a video track.
						CAM_TRACKS_VIDEO = new WavSignalTrack[8];
						CAM_TRACKS_VIDEO[0] = null;
						CAM_TRACKS_VIDEO[1] = null;
						CAM_TRACKS_VIDEO[2] = null;
						CAM_TRACKS_VIDEO[3] = null;
						CAM_TRACKS_VIDEO[4] = new WavSignalTrack("Sony Video",streamType, SignalTrack.TYPE_IR, 44100, irCode_Son_Video.getFrequency(), irCode_Son_Video.getIntervals());
						CAM_TRACKS_VIDEO[5] = null;
						CAM_TRACKS_VIDEO[6] = null;
						CAM_TRACKS_VIDEO[7] = null;
						
						
					}else if(IR_API == IR_API_SAMSUNG){
						
						// Samsung tracks use the Samsung forms of the Canon codes
						// (irCode_Can_S_Sam and irCode_Can_2S_Sam). The slot layout and the null
						// slots match the dongle branch.
						CAM_TRACKS_S = new SamsungIrSignalTrack[8];
						CAM_TRACKS_S[0] = new SamsungIrSignalTrack("Canon S",irCode_Can_S_Sam.getFrequency(), irCode_Can_S_Sam.getIntervals());
						CAM_TRACKS_S[1] = new SamsungIrSignalTrack("Nikon S",irCode_Nik_S.getFrequency(), irCode_Nik_S.getIntervals());
						CAM_TRACKS_S[2] = new SamsungIrSignalTrack("Olympus S",irCode_Oly_S.getFrequency(), irCode_Oly_S.getIntervals());
						CAM_TRACKS_S[3] = new SamsungIrSignalTrack("Pentax S",irCode_Pen_S.getFrequency(), irCode_Pen_S.getIntervals());
						CAM_TRACKS_S[4] = new SamsungIrSignalTrack("Sony S",irCode_Son_S.getFrequency(), irCode_Son_S.getIntervals());
						CAM_TRACKS_S[5] = new SamsungIrSignalTrack("Fuji S",irCode_Fuj_S.getFrequency(), irCode_Fuj_S.getIntervals());
						CAM_TRACKS_S[6] = new SamsungIrSignalTrack("Minolta S",irCode_Min_S.getFrequency(), irCode_Min_S.getIntervals());
						CAM_TRACKS_S[7] = new SamsungIrSignalTrack("OlyRC300 S",irCode_Oly_RC300_S.getFrequency(), irCode_Oly_RC300_S.getIntervals());
						
				
						CAM_TRACKS_2S = new SamsungIrSignalTrack[8];
						CAM_TRACKS_2S[0] = new SamsungIrSignalTrack("Canon 2S",irCode_Can_2S_Sam.getFrequency(), irCode_Can_2S_Sam.getIntervals());
						CAM_TRACKS_2S[1] = null;
						CAM_TRACKS_2S[2] = null;
						CAM_TRACKS_2S[3] = null;
						CAM_TRACKS_2S[4] = new SamsungIrSignalTrack("Sony 2S",irCode_Son_2S.getFrequency(), irCode_Son_2S.getIntervals());
						CAM_TRACKS_2S[5] = null;
						CAM_TRACKS_2S[6] = new SamsungIrSignalTrack("Minolta 2S",irCode_Min_2S.getFrequency(), irCode_Min_2S.getIntervals());
						CAM_TRACKS_2S[7] = null;
						
				
						CAM_TRACKS_W = new SamsungIrSignalTrack[8];
						CAM_TRACKS_W[0] = null;
						CAM_TRACKS_W[1] = null;
						CAM_TRACKS_W[2] = new SamsungIrSignalTrack("Olympus W",irCode_Oly_W.getFrequency(), irCode_Oly_W.getIntervals());
						CAM_TRACKS_W[3] = null;
						CAM_TRACKS_W[4] = null;
						CAM_TRACKS_W[5] = null;
						CAM_TRACKS_W[6] = null;
						CAM_TRACKS_W[7] = null;
						
						CAM_TRACKS_T = new SamsungIrSignalTrack[8];
						CAM_TRACKS_T[0] = null;
						CAM_TRACKS_T[1] = null;
						CAM_TRACKS_T[2] = new SamsungIrSignalTrack("Olympus T",irCode_Oly_T.getFrequency(), irCode_Oly_T.getIntervals());
						CAM_TRACKS_T[3] = null;
						CAM_TRACKS_T[4] = null;
						CAM_TRACKS_T[5] = null;
						CAM_TRACKS_T[6] = null;
						CAM_TRACKS_T[7] = null;
						
						CAM_TRACKS_PLUS = new SamsungIrSignalTrack[8];
						CAM_TRACKS_PLUS[0] = null;
						CAM_TRACKS_PLUS[1] = null;
						CAM_TRACKS_PLUS[2] = new SamsungIrSignalTrack("Olympus Plus",irCode_Oly_Plus.getFrequency(), irCode_Oly_Plus.getIntervals());
						CAM_TRACKS_PLUS[3] = null;
						CAM_TRACKS_PLUS[4] = null;
						CAM_TRACKS_PLUS[5] = null;
						CAM_TRACKS_PLUS[6] = null;
						CAM_TRACKS_PLUS[7] = null;
						
						CAM_TRACKS_MINUS = new SamsungIrSignalTrack[8];
						CAM_TRACKS_MINUS[0] = null;
						CAM_TRACKS_MINUS[1] = null;
						CAM_TRACKS_MINUS[2] = new SamsungIrSignalTrack("Olympus Minus",irCode_Oly_Minus.getFrequency(), irCode_Oly_Minus.getIntervals());
						CAM_TRACKS_MINUS[3] = null;
						CAM_TRACKS_MINUS[4] = null;
						CAM_TRACKS_MINUS[5] = null;
						CAM_TRACKS_MINUS[6] = null;
						CAM_TRACKS_MINUS[7] = null;
						
						CAM_TRACKS_VIDEO = new SamsungIrSignalTrack[8];
						CAM_TRACKS_VIDEO[0] = null;
						CAM_TRACKS_VIDEO[1] = null;
						CAM_TRACKS_VIDEO[2] = null;
						CAM_TRACKS_VIDEO[3] = null;
						CAM_TRACKS_VIDEO[4] = new SamsungIrSignalTrack("Sony Video",irCode_Son_Video.getFrequency(), irCode_Son_Video.getIntervals());
						CAM_TRACKS_VIDEO[5] = null;
						CAM_TRACKS_VIDEO[6] = null;
						CAM_TRACKS_VIDEO[7] = null;
						
						
					}else if (IR_API == IR_API_HTC){
						
						// HTC tracks use the plain three-value Canon codes. The slot layout and
						// all other codes match the other branches.
						CAM_TRACKS_S = new HtcIrSignalTrack[8];
						CAM_TRACKS_S[0] = new HtcIrSignalTrack("Canon S",irCode_Can_S.getFrequency(), irCode_Can_S.getIntervals());
						CAM_TRACKS_S[1] = new HtcIrSignalTrack("Nikon S",irCode_Nik_S.getFrequency(), irCode_Nik_S.getIntervals());
						CAM_TRACKS_S[2] = new HtcIrSignalTrack("Olympus S",irCode_Oly_S.getFrequency(), irCode_Oly_S.getIntervals());
						CAM_TRACKS_S[3] = new HtcIrSignalTrack("Pentax S",irCode_Pen_S.getFrequency(), irCode_Pen_S.getIntervals());
						CAM_TRACKS_S[4] = new HtcIrSignalTrack("Sony S",irCode_Son_S.getFrequency(), irCode_Son_S.getIntervals());
						CAM_TRACKS_S[5] = new HtcIrSignalTrack("Fuji S",irCode_Fuj_S.getFrequency(), irCode_Fuj_S.getIntervals());
						CAM_TRACKS_S[6] = new HtcIrSignalTrack("Minolta S",irCode_Min_S.getFrequency(), irCode_Min_S.getIntervals());
						CAM_TRACKS_S[7] = new HtcIrSignalTrack("OlyRC300 ",irCode_Oly_RC300_S.getFrequency(), irCode_Oly_RC300_S.getIntervals());
						
				
						CAM_TRACKS_2S = new HtcIrSignalTrack[8];
						CAM_TRACKS_2S[0] = new HtcIrSignalTrack("Canon 2S",irCode_Can_2S.getFrequency(), irCode_Can_2S.getIntervals());
						CAM_TRACKS_2S[1] = null;
						CAM_TRACKS_2S[2] = null;
						CAM_TRACKS_2S[3] = null;
						CAM_TRACKS_2S[4] = new HtcIrSignalTrack("Sony 2S",irCode_Son_2S.getFrequency(), irCode_Son_2S.getIntervals());
						CAM_TRACKS_2S[5] = null;
						CAM_TRACKS_2S[6] = new HtcIrSignalTrack("Minolta 2S",irCode_Min_2S.getFrequency(), irCode_Min_2S.getIntervals());
						CAM_TRACKS_2S[7] = null;
						
				
						CAM_TRACKS_W = new HtcIrSignalTrack[8];
						CAM_TRACKS_W[0] = null;
						CAM_TRACKS_W[1] = null;
						CAM_TRACKS_W[2] = new HtcIrSignalTrack("Olympus W",irCode_Oly_W.getFrequency(), irCode_Oly_W.getIntervals());
						CAM_TRACKS_W[3] = null;
						CAM_TRACKS_W[4] = null;
						CAM_TRACKS_W[5] = null;
						CAM_TRACKS_W[6] = null;
						CAM_TRACKS_W[7] = null;
						
						CAM_TRACKS_T = new HtcIrSignalTrack[8];
						CAM_TRACKS_T[0] = null;
						CAM_TRACKS_T[1] = null;
						CAM_TRACKS_T[2] = new HtcIrSignalTrack("Olympus T",irCode_Oly_T.getFrequency(), irCode_Oly_T.getIntervals());
						CAM_TRACKS_T[3] = null;
						CAM_TRACKS_T[4] = null;
						CAM_TRACKS_T[5] = null;
						CAM_TRACKS_T[6] = null;
						CAM_TRACKS_T[7] = null;
						
						CAM_TRACKS_PLUS = new HtcIrSignalTrack[8];
						CAM_TRACKS_PLUS[0] = null;
						CAM_TRACKS_PLUS[1] = null;
						CAM_TRACKS_PLUS[2] = new HtcIrSignalTrack("Olympus Plus",irCode_Oly_Plus.getFrequency(), irCode_Oly_Plus.getIntervals());
						CAM_TRACKS_PLUS[3] = null;
						CAM_TRACKS_PLUS[4] = null;
						CAM_TRACKS_PLUS[5] = null;
						CAM_TRACKS_PLUS[6] = null;
						CAM_TRACKS_PLUS[7] = null;
						
						CAM_TRACKS_MINUS = new HtcIrSignalTrack[8];
						CAM_TRACKS_MINUS[0] = null;
						CAM_TRACKS_MINUS[1] = null;
						CAM_TRACKS_MINUS[2] = new HtcIrSignalTrack("Olympus Minus",irCode_Oly_Minus.getFrequency(), irCode_Oly_Minus.getIntervals());
						CAM_TRACKS_MINUS[3] = null;
						CAM_TRACKS_MINUS[4] = null;
						CAM_TRACKS_MINUS[5] = null;
						CAM_TRACKS_MINUS[6] = null;
						CAM_TRACKS_MINUS[7] = null;
						
						CAM_TRACKS_VIDEO = new HtcIrSignalTrack[8];
						CAM_TRACKS_VIDEO[0] = null;
						CAM_TRACKS_VIDEO[1] = null;
						CAM_TRACKS_VIDEO[2] = null;
						CAM_TRACKS_VIDEO[3] = null;
						CAM_TRACKS_VIDEO[4] = new HtcIrSignalTrack("Sony Video",irCode_Son_Video.getFrequency(), irCode_Son_Video.getIntervals());
						CAM_TRACKS_VIDEO[5] = null;
						CAM_TRACKS_VIDEO[6] = null;
						CAM_TRACKS_VIDEO[7] = null;
						
					}else if (IR_API == IR_API_LG){
						
						// LG tracks use the same codes as HTC, including the plain Canon forms.
						CAM_TRACKS_S = new LgIrSignalTrack[8];
						CAM_TRACKS_S[0] = new LgIrSignalTrack("Canon S",irCode_Can_S.getFrequency(), irCode_Can_S.getIntervals());
						CAM_TRACKS_S[1] = new LgIrSignalTrack("Nikon S",irCode_Nik_S.getFrequency(), irCode_Nik_S.getIntervals());
						CAM_TRACKS_S[2] = new LgIrSignalTrack("Olympus S",irCode_Oly_S.getFrequency(), irCode_Oly_S.getIntervals());
						CAM_TRACKS_S[3] = new LgIrSignalTrack("Pentax S",irCode_Pen_S.getFrequency(), irCode_Pen_S.getIntervals());
						CAM_TRACKS_S[4] = new LgIrSignalTrack("Sony S",irCode_Son_S.getFrequency(), irCode_Son_S.getIntervals());
						CAM_TRACKS_S[5] = new LgIrSignalTrack("Fuji S",irCode_Fuj_S.getFrequency(), irCode_Fuj_S.getIntervals());
						CAM_TRACKS_S[6] = new LgIrSignalTrack("Minolta S",irCode_Min_S.getFrequency(), irCode_Min_S.getIntervals());
						CAM_TRACKS_S[7] = new LgIrSignalTrack("OlyRC300 S",irCode_Oly_RC300_S.getFrequency(), irCode_Oly_RC300_S.getIntervals());
						
				
						CAM_TRACKS_2S = new LgIrSignalTrack[8];
						CAM_TRACKS_2S[0] = new LgIrSignalTrack("Canon 2S",irCode_Can_2S.getFrequency(), irCode_Can_2S.getIntervals());
						CAM_TRACKS_2S[1] = null;
						CAM_TRACKS_2S[2] = null;
						CAM_TRACKS_2S[3] = null;
						CAM_TRACKS_2S[4] = new LgIrSignalTrack("Sony 2S",irCode_Son_2S.getFrequency(), irCode_Son_2S.getIntervals());
						CAM_TRACKS_2S[5] = null;
						CAM_TRACKS_2S[6] = new LgIrSignalTrack("Minolta 2S",irCode_Min_2S.getFrequency(), irCode_Min_2S.getIntervals());
						CAM_TRACKS_2S[7] = null;
						
				
						CAM_TRACKS_W = new LgIrSignalTrack[8];
						CAM_TRACKS_W[0] = null;
						CAM_TRACKS_W[1] = null;
						CAM_TRACKS_W[2] = new LgIrSignalTrack("Olympus W",irCode_Oly_W.getFrequency(), irCode_Oly_W.getIntervals());
						CAM_TRACKS_W[3] = null;
						CAM_TRACKS_W[4] = null;
						CAM_TRACKS_W[5] = null;
						CAM_TRACKS_W[6] = null;
						CAM_TRACKS_W[7] = null;
						
						CAM_TRACKS_T = new LgIrSignalTrack[8];
						CAM_TRACKS_T[0] = null;
						CAM_TRACKS_T[1] = null;
						CAM_TRACKS_T[2] = new LgIrSignalTrack("Olympus T",irCode_Oly_T.getFrequency(), irCode_Oly_T.getIntervals());
						CAM_TRACKS_T[3] = null;
						CAM_TRACKS_T[4] = null;
						CAM_TRACKS_T[5] = null;
						CAM_TRACKS_T[6] = null;
						CAM_TRACKS_T[7] = null;
						
						CAM_TRACKS_PLUS = new LgIrSignalTrack[8];
						CAM_TRACKS_PLUS[0] = null;
						CAM_TRACKS_PLUS[1] = null;
						CAM_TRACKS_PLUS[2] = new LgIrSignalTrack("Olympus Plus",irCode_Oly_Plus.getFrequency(), irCode_Oly_Plus.getIntervals());
						CAM_TRACKS_PLUS[3] = null;
						CAM_TRACKS_PLUS[4] = null;
						CAM_TRACKS_PLUS[5] = null;
						CAM_TRACKS_PLUS[6] = null;
						CAM_TRACKS_PLUS[7] = null;
						
						CAM_TRACKS_MINUS = new LgIrSignalTrack[8];
						CAM_TRACKS_MINUS[0] = null;
						CAM_TRACKS_MINUS[1] = null;
						CAM_TRACKS_MINUS[2] = new LgIrSignalTrack("Olympus Minus",irCode_Oly_Minus.getFrequency(), irCode_Oly_Minus.getIntervals());
						CAM_TRACKS_MINUS[3] = null;
						CAM_TRACKS_MINUS[4] = null;
						CAM_TRACKS_MINUS[5] = null;
						CAM_TRACKS_MINUS[6] = null;
						CAM_TRACKS_MINUS[7] = null;
						
						CAM_TRACKS_VIDEO = new LgIrSignalTrack[8];
						CAM_TRACKS_VIDEO[0] = null;
						CAM_TRACKS_VIDEO[1] = null;
						CAM_TRACKS_VIDEO[2] = null;
						CAM_TRACKS_VIDEO[3] = null;
						CAM_TRACKS_VIDEO[4] = new LgIrSignalTrack("Sony Video",irCode_Son_Video.getFrequency(), irCode_Son_Video.getIntervals());
						CAM_TRACKS_VIDEO[5] = null;
						CAM_TRACKS_VIDEO[6] = null;
						CAM_TRACKS_VIDEO[7] = null;
						
					}else{
						
						// This branch is reached when IR_API is IR_API_KITKAT, the last value a
						// successful probe can set. Like Samsung, it uses the _Sam forms of the
						// Canon codes.
						CAM_TRACKS_S = new KitkatIrSignalTrack[8];
						CAM_TRACKS_S[0] = new KitkatIrSignalTrack("Canon S",irCode_Can_S_Sam.getFrequency(), irCode_Can_S_Sam.getIntervals());
						CAM_TRACKS_S[1] = new KitkatIrSignalTrack("Nikon S",irCode_Nik_S.getFrequency(), irCode_Nik_S.getIntervals());
						CAM_TRACKS_S[2] = new KitkatIrSignalTrack("Olympus S",irCode_Oly_S.getFrequency(), irCode_Oly_S.getIntervals());
						CAM_TRACKS_S[3] = new KitkatIrSignalTrack("Pentax S",irCode_Pen_S.getFrequency(), irCode_Pen_S.getIntervals());
						CAM_TRACKS_S[4] = new KitkatIrSignalTrack("Sony S",irCode_Son_S.getFrequency(), irCode_Son_S.getIntervals());
						CAM_TRACKS_S[5] = new KitkatIrSignalTrack("Fuji S",irCode_Fuj_S.getFrequency(), irCode_Fuj_S.getIntervals());
						CAM_TRACKS_S[6] = new KitkatIrSignalTrack("Minolta S",irCode_Min_S.getFrequency(), irCode_Min_S.getIntervals());
						CAM_TRACKS_S[7] = new KitkatIrSignalTrack("OlyRC300 S",irCode_Oly_RC300_S.getFrequency(), irCode_Oly_RC300_S.getIntervals());
						
				
						CAM_TRACKS_2S = new KitkatIrSignalTrack[8];
						CAM_TRACKS_2S[0] = new KitkatIrSignalTrack("Canon 2S",irCode_Can_2S_Sam.getFrequency(), irCode_Can_2S_Sam.getIntervals());
						CAM_TRACKS_2S[1] = null;
						CAM_TRACKS_2S[2] = null;
						CAM_TRACKS_2S[3] = null;
						CAM_TRACKS_2S[4] = new KitkatIrSignalTrack("Sony 2S",irCode_Son_2S.getFrequency(), irCode_Son_2S.getIntervals());
						CAM_TRACKS_2S[5] = null;
						CAM_TRACKS_2S[6] = new KitkatIrSignalTrack("Minolta 2S",irCode_Min_2S.getFrequency(), irCode_Min_2S.getIntervals());
						CAM_TRACKS_2S[7] = null;
						
				
						CAM_TRACKS_W = new KitkatIrSignalTrack[8];
						CAM_TRACKS_W[0] = null;
						CAM_TRACKS_W[1] = null;
						CAM_TRACKS_W[2] = new KitkatIrSignalTrack("Olympus W",irCode_Oly_W.getFrequency(), irCode_Oly_W.getIntervals());
						CAM_TRACKS_W[3] = null;
						CAM_TRACKS_W[4] = null;
						CAM_TRACKS_W[5] = null;
						CAM_TRACKS_W[6] = null;
						CAM_TRACKS_W[7] = null;
						
						CAM_TRACKS_T = new KitkatIrSignalTrack[8];
						CAM_TRACKS_T[0] = null;
						CAM_TRACKS_T[1] = null;
						CAM_TRACKS_T[2] = new KitkatIrSignalTrack("Olympus T",irCode_Oly_T.getFrequency(), irCode_Oly_T.getIntervals());
						CAM_TRACKS_T[3] = null;
						CAM_TRACKS_T[4] = null;
						CAM_TRACKS_T[5] = null;
						CAM_TRACKS_T[6] = null;
						CAM_TRACKS_T[7] = null;
						
						CAM_TRACKS_PLUS = new KitkatIrSignalTrack[8];
						CAM_TRACKS_PLUS[0] = null;
						CAM_TRACKS_PLUS[1] = null;
						CAM_TRACKS_PLUS[2] = new KitkatIrSignalTrack("Olympus Plus",irCode_Oly_Plus.getFrequency(), irCode_Oly_Plus.getIntervals());
						CAM_TRACKS_PLUS[3] = null;
						CAM_TRACKS_PLUS[4] = null;
						CAM_TRACKS_PLUS[5] = null;
						CAM_TRACKS_PLUS[6] = null;
						CAM_TRACKS_PLUS[7] = null;
						
						CAM_TRACKS_MINUS = new KitkatIrSignalTrack[8];
						CAM_TRACKS_MINUS[0] = null;
						CAM_TRACKS_MINUS[1] = null;
						CAM_TRACKS_MINUS[2] = new KitkatIrSignalTrack("Olympus Minus",irCode_Oly_Minus.getFrequency(), irCode_Oly_Minus.getIntervals());
						CAM_TRACKS_MINUS[3] = null;
						CAM_TRACKS_MINUS[4] = null;
						CAM_TRACKS_MINUS[5] = null;
						CAM_TRACKS_MINUS[6] = null;
						CAM_TRACKS_MINUS[7] = null;
						
						CAM_TRACKS_VIDEO = new KitkatIrSignalTrack[8];
						CAM_TRACKS_VIDEO[0] = null;
						CAM_TRACKS_VIDEO[1] = null;
						CAM_TRACKS_VIDEO[2] = null;
						CAM_TRACKS_VIDEO[3] = null;
						CAM_TRACKS_VIDEO[4] = new KitkatIrSignalTrack("Sony Video",irCode_Son_Video.getFrequency(), irCode_Son_Video.getIntervals());
						CAM_TRACKS_VIDEO[5] = null;
						CAM_TRACKS_VIDEO[6] = null;
						CAM_TRACKS_VIDEO[7] = null;

					}
				}
			}
		
			// The settings are recorded only after a successful build. After a failed IR probe the
			// old values stay, so the check at the top still sees a difference on the next call
			// with the same arguments.
			if (success){
				STREAM_TYPE = streamType;
				CONTROL_TYPE = controlType;
				IR_HARDWARE = irHardware;
				CABLE_HARDWARE = cableHardware;
				CABLE_FREQUENCY = cableFrequency;
			}
		}
		
		return success;
	}
	
	/**
	 * Calls the deinitialize of the backend named by IR_API; for IR_API_DONGLE nothing is
	 * released. The cached tracks and settings are not cleared, so a following createSignalTracks
	 * with the same settings rebuilds nothing and does not initialize the vendor API again.
	 */
	public static void releaseSignalTracks(){
	switch (IR_API){
		case IR_API_SAMSUNG:
			SamsungIrSignalTrack.deinitialize();
			break;
		case IR_API_HTC:
			HtcIrSignalTrack.deinitialize();
			break;
		case IR_API_KITKAT:
			KitkatIrSignalTrack.deinitialize();
			break;
		case IR_API_LG:
			LgIrSignalTrack.deinitialize();
			break;
		default:
			break;
	}
	}
	
	/**
	 * Reads the control type, camera and cable hardware from the default shared preferences
	 * instead of taking them as arguments, then picks a cached track. num selects the trigger: 1
	 * to 7 for IR, 1 or 2 for cable. swapped matters only for cable with num 2. The tracks used
	 * are whatever the last createSignalTracks built, even if the preferences have changed since.
	 */
	public static SignalTrack getSignalTrack(Context app, int num, boolean swapped){
		
		SignalTrack track;
		
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The preferences are stored as strings, and Integer.parseInt throws NumberFormatException
		// if one is not a whole number. The defaults are control type 0 (IR), camera 3 and cable
		// hardware 0.
		int controltype = Integer.parseInt(prefs.getString("pref_control_type", "0"));
		int cam= Integer.parseInt(prefs.getString("pref_camera", "3"));
		int cableHardware = Integer.parseInt(prefs.getString("pref_cable_hardware", "0"));
		
		// In IR mode the camera preference indexes the array chosen by num. For example, camera 4
		// with num 7 gives CAM_TRACKS_VIDEO[4], the Sony video track, while the default camera 3
		// with num 7 gives null. A camera value outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException.
		if (controltype == 0){
			switch (num){
			case 1:
				track = CAM_TRACKS_S[cam];
				break;
			case 2:
				track = CAM_TRACKS_2S[cam];
				break;
			case 3:
				track = CAM_TRACKS_W[cam];
				break;
			case 4:
				track = CAM_TRACKS_T[cam];
				break;
			case 5:
				track = CAM_TRACKS_PLUS[cam];
				break;
			case 6:
				track = CAM_TRACKS_MINUS[cam];
				break;
			case 7:
				track = CAM_TRACKS_VIDEO[cam];
				break;
			default:
				track = null;
				break;
			}
		}else {
			// In cable mode, hardware 0 picks the A set and any other value the S set. num 1 gives
			// the SF track of the chosen set.
			if (cableHardware == 0){
				switch (num){
					case 1:
						track = CABLE_A_TRACK_SF;
						break;
					case 2:
						// With swapped true, num 2 gives the F_SWAPPED track, which is built on
						// the left channel type instead of the right.
						if (swapped){
							track = CABLE_A_TRACK_F_SWAPPED;
						}else{
							track = CABLE_A_TRACK_F;
						}
						break;
					// In cable mode any num other than 1 or 2 gives null.
					default:
						track = null;
					}
			}else{
				switch (num){
					case 1:
						track = CABLE_S_TRACK_SF;
						break;
					case 2:
						if (swapped){
							track = CABLE_S_TRACK_F_SWAPPED;
						}else{
							track = CABLE_S_TRACK_F;
						}
						break;
					default:
						track = null;
				}
			}
		}
		
		return track;
		
		
	}
	
	
	/**
	 * Timer tracks come straight from the private selector with the caller's settings. Unlike the
	 * public getSignalTrack, nothing is read from preferences.
	 */
	public static SignalTrack getTimerSignalTrack(Context app, int controlType, int irCam, int irHardware, int irTrigger, int cableHardware, int cableTrigger, boolean twoWave, boolean isBulb){
		
		return getSignalTrack(app, controlType, irCam, irHardware, irTrigger, cableHardware, cableTrigger, twoWave, isBulb);
		
	}
	
/**
 * HDR requests go through getTimerSignalTrack with isBulb fixed to true. In cable mode,
 * cableTrigger 0 therefore yields the S track, or its swapped form when twoWave is set, instead of
 * SF.
 */
public static SignalTrack getHDRSignalTrack(Context app, int controlType, int irCam, int irHardware, int irTrigger, int cableHardware, int cableTrigger, boolean twoWave){
		
		return getTimerSignalTrack(app, controlType, irCam, irHardware, irTrigger, cableHardware, cableTrigger, twoWave, true);
		
	}

/**
 * Mirror lockup passes an irTrigger of 0, which falls to the default case in IR mode and returns
 * null. In cable mode isBulb false gives the SF track of the chosen hardware set, whatever
 * cableTrigger and twoWave are.
 */
public static SignalTrack getMirrorLockupTrack(Context app, int controlType, int irCam, int irHardware, int cableHardware, int cableTrigger, boolean twoWave){
	
	return getSignalTrack(app, controlType, irCam, irHardware, 0, cableHardware, cableTrigger, twoWave, false);
	
}

	
	//just for testing purpose
	public static SignalTrack getTestTrack(Context app){
			
			// Returns the A-set SF track without reading any setting. It is null until
			// createSignalTracks has built the cable tracks.
			return CABLE_A_TRACK_SF;
			
			
		}
	
	/**
	 * The selection depends on controlType, irCam and irTrigger in IR mode, and on cableHardware,
	 * isBulb, cableTrigger and twoWave in cable mode.
	 */
	private static SignalTrack getSignalTrack(Context app, int controlType, int irCam, int irHardware, int irTrigger, int cableHardware, int cableTrigger, boolean twoWave, boolean isBulb){
		
		SignalTrack track;
				
				// IR mode uses the same trigger numbering as the public getSignalTrack: 1 S, 2 2S,
				// 3 W, 4 T, 5 Plus, 6 Minus and 7 Video. An irCam outside 0 to 7 throws
				// ArrayIndexOutOfBoundsException.
				if (controlType == 0){
					
					switch (irTrigger){
					case 1:
						track = CAM_TRACKS_S[irCam];
						break;
					case 2:
						track = CAM_TRACKS_2S[irCam];
						break;
					case 3:
						track = CAM_TRACKS_W[irCam];
						break;
					case 4:
						track = CAM_TRACKS_T[irCam];
						break;
					case 5:
						track = CAM_TRACKS_PLUS[irCam];
						break;
					case 6:
						track = CAM_TRACKS_MINUS[irCam];
						break;
					case 7:
						track = CAM_TRACKS_VIDEO[irCam];
						break;
					default:
						track = null;
						break;
					}
				}else{
					
					// Cable hardware 0 uses the A set and any other value the S set. Apart from
					// the set used, the two branches are identical.
					if (cableHardware == 0){
						if (isBulb){
							// cableTrigger 0 gives an S track; 1, 2 and every other value give SF.
							switch (cableTrigger){
								case 0:
									// twoWave picks the swapped S track, which carries the pulse
									// on the right channel type instead of the left.
									if (twoWave){
										track = CABLE_A_TRACK_S_SWAPPED;
									}else{
										track = CABLE_A_TRACK_S;
									}
									break;
								case 1:
									track = CABLE_A_TRACK_SF;
									break;
								case 2:
									track = CABLE_A_TRACK_SF;
									break;
								default:
									track = CABLE_A_TRACK_SF;
									break;
							}
						}else{
							// Requests that are not bulb requests get SF regardless of
							// cableTrigger and twoWave.
							track = CABLE_A_TRACK_SF;
						}
					}else{
						if (isBulb){
							
							// This uses the same trigger mapping as the A branch, but with the
							// S-set tracks.
							switch (cableTrigger){
								case 0:
									if (twoWave){
										track = CABLE_S_TRACK_S_SWAPPED;
									}else{
										track = CABLE_S_TRACK_S;
									}
									break;
								case 1:
									track = CABLE_S_TRACK_SF;
									break;
								case 2:
									track = CABLE_S_TRACK_SF;
									break;
								default:
									track = CABLE_S_TRACK_SF;
									break;
								}
						}else{
							track = CABLE_S_TRACK_SF;

						}
						
						
					}
				}
				
				
				// The result can be null for an empty IR slot, an irTrigger outside 1 to 7, or any
				// track that createSignalTracks has not yet built.
				return track;
				
				
			}

}
