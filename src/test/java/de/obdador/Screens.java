package de.obdador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts the app as a user does, behind the licence, and opens its screens. */
final class Screens {

	private Screens() {
	}

	/** Starts MainActivity and accepts the licence dialog when it shows. */
	static ActivityController<MainActivity> start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing())
			eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return controller;
	}

	/** Clicks a start-screen button and starts the activity it asks for. */
	static <T extends Activity> T open(Activity from, int buttonId, Class<T> type) {
		from.findViewById(buttonId).performClick();
		return follow(from, type);
	}

	/** Starts the activity that from last asked for, which must be of the given type. */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getName() + ", got " + intent);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
