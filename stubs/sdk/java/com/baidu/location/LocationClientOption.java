/*
 * Stand-in for the Baidu location SDK's LocationClientOption (a device's location service,
 * not rebuilt). LocationClient reads openGps (whether the GPS provider is asked) and
 * isNeedAddress (whether the Geocoder is asked for city and address) and scanSpan (while
 * started, a span of 1000 ms or more takes a fix again every span; less, only on start() and
 * requestLocation()). The coordinate type is kept as given: fixes are in the provider's own
 * coordinates.
 */
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType;
	int scanSpan;
	boolean isNeedAddress;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}
}
