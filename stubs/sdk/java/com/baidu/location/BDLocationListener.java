/*
 * Stand-in for the Baidu location SDK's BDLocationListener (a device's location service,
 * not rebuilt): receives the fixes a LocationClient delivers.
 */
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
