/*
 * Runs the app's launch under Robolectric and prints the screen it lands on. WelcomeActivity is
 * built from the package's launch intent, then every intent started in turn is built as a
 * LoginActivity until none is started. The last activity's visible views with app resource ids are
 * printed as an indented tree, with their text for TextViews.
 */
package com.synovo.pmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, the way Android does: the application, then the
 * launcher activity, followed to the log-in screen, whose visible views are printed. Run with
 * mvn -q test -Dtest=StartApp -Dpmi.server=http://127.0.0.1:8080/skeleton/
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("pmi.server = " + System.getProperty("pmi.server"));
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		// Every started intent is built as LoginActivity, whatever class it names.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		// A hidden view returns before its children, so nothing beneath it prints.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Ids above 0x7f000000 are the app package's own resources; views without one are not
		// printed but their children still are.
		if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + ")" + text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
