/*
 * Checks start-up: PmiApp's static version and label_text_size are already set from the
 * application, and with a phone saved in the PmiPhone preferences, launching WelcomeActivity must
 * start LoginActivity and finish, and the login screen must show the saved phone.
 */
package com.synovo.pmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.synovo.pmi.v.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensLoginWithTheSavedPhone() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("1.0", PmiApp.version);
		// label_text_size holds the padding_12 dimension in pixels, truncated to an int.
		assertEquals((int) app.getResources().getDimension(R.dimen.padding_12), PmiApp.label_text_size);
		// commit() writes at once, so the phone is saved before either activity reads it.
		app.getSharedPreferences("PmiPhone", Context.MODE_PRIVATE).edit().putString("phone", "13800000001").commit();

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		// Welcome must hand over to login, not open some other screen.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("13800000001", ((EditText) login.findViewById(R.id.phone)).getText().toString());
	}
}
