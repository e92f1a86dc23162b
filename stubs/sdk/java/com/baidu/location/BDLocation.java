/*
 * Stand-in for the Baidu location SDK's BDLocation (a device's location service, not rebuilt):
 * one fix as LocationClient builds it from Android's LocationManager and Geocoder.
 * Coordinates are those the provider gives.
 */
package com.baidu.location;

public class BDLocation {

	/** The fix came from the GPS provider. */
	public static final int TypeGpsLocation = 61;
	/** The fix came from the network provider. */
	public static final int TypeNetWorkLocation = 161;
	/** No provider had a fix. */
	public static final int TypeNone = 0;

	int locType = TypeNone;
	double latitude, longitude;
	String city, addrStr;

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getCity() {
		return city;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
