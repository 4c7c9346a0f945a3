// Stand-in for Baidu location SDK's BDLocation: a small working replacement written from this app's calls.
package com.baidu.location;

/**
 * One location result. Latitude and longitude are those of the device's fix (0 when there was
 * none). getAddrStr is null when there is no address (no fix or no geocoder result); when there is
 * one, province, city and district are never null ("" when the address lacks them).
 */
public class BDLocation {
	double latitude;
	double longitude;
	String addrStr;
	String province;
	String city;
	String district;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}
}
