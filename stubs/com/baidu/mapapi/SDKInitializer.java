// Stand-in for Baidu map SDK's SDKInitializer: a small working replacement written from this app's calls.
package com.baidu.mapapi;

import android.content.Context;

/**
 * There is no map engine to start; initialize only keeps the application context.
 */
public class SDKInitializer {
	private static Context context;

	public static void initialize(Context c) {
		context = c.getApplicationContext();
	}
}
