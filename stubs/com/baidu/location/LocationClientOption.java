// Stand-in for Baidu location SDK's LocationClientOption: a small working replacement written from this app's calls.
package com.baidu.location;

/**
 * The client's settings, kept as set. Only the scan span changes what LocationClient does: with a
 * span above 0 it delivers a location every span milliseconds, otherwise once. The others are
 * kept but not used: the device's fix is taken from any provider, its coordinates are delivered
 * as the device gives them, and the address is always looked up.
 */
public class LocationClientOption {
	private boolean openGps;
	private String coorType;
	private int scanSpan;
	private String addrType;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setAddrType(String addrType) {
		this.addrType = addrType;
	}
}
