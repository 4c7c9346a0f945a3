// Stand-in for Baidu location SDK's BDLocationListener: a small working replacement written from this app's calls.
package com.baidu.location;

/**
 * Receives each location the LocationClient delivers, on the main thread.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
