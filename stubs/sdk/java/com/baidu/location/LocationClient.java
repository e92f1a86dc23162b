/*
 * Stand-in for the Baidu location SDK's LocationClient (a device's location service, not
 * rebuilt). It hands on to Android's LocationManager and Geocoder: start() and requestLocation()
 * post to the main looper the building of one BDLocation from the last known fix of the GPS
 * provider (TypeGpsLocation, asked only with setOpenGps(true)), else of the network provider
 * (TypeNetWorkLocation), else none (TypeNone); while started with a scan span of 1000 ms or more,
 * one more fix is taken every scan span, until stop(); with setIsNeedAddress(true) the Geocoder's first
 * address gives the city (getLocality) and the address (first address line). Every listener
 * registered when the post runs receives it. The Geocoder is made once, in the field "geocoder",
 * so that a test can reach it (e.g. ReflectionHelpers.getField) and set its result through
 * Robolectric's ShadowGeocoder; the fix itself is set through ShadowLocationManager.
 */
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

public class LocationClient {

	private final Context context;
	private final Geocoder geocoder;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			if (!started)
				return;
			BDLocation location = locate();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners))
				l.onReceiveLocation(location);
		}
	};

	private final Runnable scan = new Runnable() {
		@Override
		public void run() {
			fix.run();
			scanLater();
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.geocoder = new Geocoder(this.context);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		if (started)
			return;
		started = true;
		postFix();
		scanLater();
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(scan);
	}

	/** @return 0 when a fix is on its way, 1 when the client is not started */
	public int requestLocation() {
		if (!started)
			return 1;
		postFix();
		return 0;
	}

	private void postFix() {
		handler.post(fix);
	}

	private void scanLater() {
		if (started && option.scanSpan >= 1000)
			handler.postDelayed(scan, option.scanSpan);
	}

	private BDLocation locate() {
		BDLocation bd = new BDLocation();
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = null;
		try {
			if (option.openGps)
				fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (fix != null) {
				bd.locType = BDLocation.TypeGpsLocation;
			} else {
				fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (fix != null)
					bd.locType = BDLocation.TypeNetWorkLocation;
			}
		} catch (SecurityException e) {
			fix = null;
		}
		if (fix == null)
			return bd;
		bd.latitude = fix.getLatitude();
		bd.longitude = fix.getLongitude();
		if (option.isNeedAddress) {
			try {
				List<Address> found = geocoder.getFromLocation(bd.latitude, bd.longitude, 1);
				if (found != null && !found.isEmpty()) {
					Address a = found.get(0);
					bd.city = a.getLocality();
					if (a.getMaxAddressLineIndex() >= 0)
						bd.addrStr = a.getAddressLine(0);
				}
			} catch (IOException e) {
				// no address: the fix keeps its coordinates only
			}
		}
		return bd;
	}
}
