// Stand-in for Baidu location SDK's LocationClient: a small working replacement written from this app's calls.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locates the device with Android's own services: the last known fix of any provider (GPS first,
 * then network, then the others) from LocationManager, and its address from the client's Geocoder
 * (created once, with Locale.getDefault()): province = admin area, city = locality, district =
 * sub-locality, address = first address line (or the three joined when it has none).
 *
 * start() posts a lookup to the main looper; each lookup delivers one BDLocation to every
 * registered listener on the main thread and, when the option's scan span is above 0, posts the
 * next lookup that many milliseconds later. Without a fix or without an address the location's
 * getAddrStr() is null.
 */
public class LocationClient {
	private final Context context;
	private final Geocoder geocoder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
		geocoder = new Geocoder(this.context, Locale.getDefault());
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started)
			return;
		started = true;
		handler.post(scan);
	}

	private final Runnable scan = new Runnable() {
		public void run() {
			BDLocation location = locate();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(location);
			if (option.getScanSpan() > 0)
				handler.postDelayed(this, option.getScanSpan());
		}
	};

	private BDLocation locate() {
		BDLocation result = new BDLocation();
		Location fix = lastKnownFix();
		if (fix == null)
			return result;
		result.latitude = fix.getLatitude();
		result.longitude = fix.getLongitude();
		List<Address> addresses = null;
		try {
			addresses = geocoder.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
		} catch (IOException e) {
			// no geocoder service or no network: a location without an address
		}
		if (addresses == null || addresses.isEmpty())
			return result;
		Address a = addresses.get(0);
		result.province = nonNull(a.getAdminArea());
		result.city = nonNull(a.getLocality());
		result.district = nonNull(a.getSubLocality());
		String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
		result.addrStr = line != null ? line : result.province + result.city + result.district;
		return result;
	}

	private Location lastKnownFix() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null)
			return null;
		List<String> providers = new ArrayList<String>();
		providers.add(LocationManager.GPS_PROVIDER);
		providers.add(LocationManager.NETWORK_PROVIDER);
		for (String p : lm.getAllProviders()) {
			if (!providers.contains(p))
				providers.add(p);
		}
		for (String p : providers) {
			try {
				Location fix = lm.getLastKnownLocation(p);
				if (fix != null)
					return fix;
			} catch (SecurityException e) {
				// location permission not granted
			} catch (IllegalArgumentException e) {
				// provider not on this device
			}
		}
		return null;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
