/*
 * Stand-in for the Baidu location SDK's LocationClientOption (a device's location service,
 * not rebuilt). LocationClient reads openGps (whether the GPS provider is asked) and
 * isNeedAddress (whether the Geocoder is asked for city and address). The coordinate type
 * and scan span are kept as given: fixes are taken on start() and requestLocation() only,
 * in the provider's own coordinates.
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
