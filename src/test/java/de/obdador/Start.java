package de.obdador;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches MainActivity under Robolectric, accepts the licence as a user does and
 * prints the start screen. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity main = Screens.start().get();
		System.out.println("Title: " + main.getTitle());
		printButtons(main.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first. A view that is not visible is skipped along with all its
	 * children, so buttons inside a hidden layout are never printed.
	 */
	private static void printButtons(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Button)
			System.out.println("Button: " + ((Button) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printButtons(((ViewGroup) view).getChildAt(i));
	}
}
