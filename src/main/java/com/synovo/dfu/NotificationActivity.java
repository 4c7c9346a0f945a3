package com.synovo.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the firmware update notification. A running app brings its update screen to the
 * front; otherwise the app is started from its launcher.
 */
public class NotificationActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (isTaskRoot()) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, dfu.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		finish();
	}
}
