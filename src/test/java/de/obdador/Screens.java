package de.obdador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: starts the app as a user does, behind the licence, and opens its screens. */
final class Screens {

	private Screens() {
	}

	/** Starts MainActivity and accepts the licence dialog when it shows. */
	static ActivityController<MainActivity> start() {
		// setup() runs create, start and resume.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The latest dialog can be null or one that is no longer showing, so it is clicked only
		// while it shows.
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		if (eula != null && eula.isShowing())
			eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the licence click and startup posted before the caller goes on.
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
		// getNextStartedActivity removes the intent it returns and gives null when nothing was
		// started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getName() + ", got " + intent);
		// Built with the captured intent, so the new activity gets its extras.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	static Instrumentation instrumentation() {
		return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idle(long millis) {
		// Moves the looper clock on and runs delayed messages that fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clicks a field, sets the number in its picker dialog and presses OK; returns the picker's maximum. */
	static int pick(Activity screen, int field, int value) {
		screen.findViewById(field).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// getLatestAlertDialog can return an earlier dialog; it must still be showing to be the
		// one this click opened.
		if (!dialog.isShowing())
			throw new AssertionError("no number picker dialog");
		NumberPicker picker = find(dialog.getWindow().getDecorView());
		picker.setValue(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Read after OK, so it is the maximum the dialog offered.
		return picker.getMaxValue();
	}

	/**
	 * Depth-first search that returns the first NumberPicker found, or null when there is none.
	 */
	private static NumberPicker find(View view) {
		if (view instanceof NumberPicker)
			return (NumberPicker) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			NumberPicker picker = find(((ViewGroup) view).getChildAt(i));
			if (picker != null)
				return picker;
		}
		return null;
	}

	/** Presses and releases a button with a finger; returns the uptime of the press. */
	static long touch(Activity screen, int button) {
		View view = screen.findViewById(button);
		long now = SystemClock.uptimeMillis();
		// Down and up share one timestamp, so the view sees a tap with no hold.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		return now;
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
