/*
 * Decides which optional features are on by whether the App class lives in the extended package,
 * and picks the signal device type from the phone maker.
 */
package de.obdador;

import android.os.Build;

import de.obdador.plus.App;

public class AppInfo {	
	public static final String EXTENDED_VERSION_PACKAGE_NAME = "de.obdador.plus";
	
	public enum Feature {
		VolumeButtons, RandomSequence, VideoButton, NDCalculator, 
		EndOfExposureWarning, Widget, MotionTrigger
	}

	
	public static boolean isExtended() {
		return App.class.getPackage().getName().equals(EXTENDED_VERSION_PACKAGE_NAME);
	}
	

	/**
	 * RandomSequence is always available; every other feature needs the extended package.
	 */
	public static boolean hasFeature(Feature feature) {
		boolean hasFeature = false;

		switch(feature) {
		case VolumeButtons:
			hasFeature = isExtended();
			break;

		case EndOfExposureWarning:
			hasFeature = isExtended();
			break;

		case RandomSequence:
			hasFeature = true;
			break;

		case VideoButton:
			hasFeature = isExtended();
			break;

		case NDCalculator:
			hasFeature = isExtended();
			break;
			
		case MotionTrigger:
			hasFeature = isExtended();
			break;
			
		case Widget:
			hasFeature = isExtended();
			break;
		}

		return hasFeature;
	}
 	
   public static int getDevice() {
		// The maker name is compared in lower case, so any capitalisation of samsung selects
		// DEVICE_SAMSUNG and every other maker gets DEVICE_STANDARD.
		return (Build.MANUFACTURER.toLowerCase().equals("samsung"))? SignalTrackFactory.DEVICE_SAMSUNG:SignalTrackFactory.DEVICE_STANDARD;
	}	
	
}
