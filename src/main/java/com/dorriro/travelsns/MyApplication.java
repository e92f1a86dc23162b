/*
 * Starts the app-wide services once per process, before any screen: stores the application context
 * in GlobalVar, records whether a network is up, configures the shared image loader, starts push
 * and starts periodic location. The location listener then keeps writing the city, coordinates and
 * address into GlobalVar on each usable fix, so other code reads those fields rather than asking
 * for location itself.
 */
package com.dorriro.travelsns;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.jpush.android.api.JPushInterface;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.utils.GlobalVar;

/**
 * Application: sets up the app context, network flag, image loader, push and location before any
 * screen starts. The DAO fields are assigned by MyApplication_ before onCreate runs.
 */
public class MyApplication extends Application {
	RuntimeExceptionDao<Message, Integer> messageDao;
	RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;

	public LocationClient mLocationClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first because PreferencesUtil and ToastUtil read GlobalVar.appContext, so anything
		// touching them before this line would fail.
		GlobalVar.appContext = this;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			GlobalVar.isNetworkConnected = true;
		} else {
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			// Checked once here; with no active network the flag is false.
			GlobalVar.isNetworkConnected = (networkInfo == null) ? false : networkInfo.isConnected();
		}

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		// Applies to every displayImage call made without its own options: a memory cache of 4 ×
		// 1024 × 1024 = 4,194,304 bytes and a disk cache of 50 MB.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.memoryCacheSize(4 * 1024 * 1024)
				.diskCacheSize(50 * 1024 * 1024)
				.build();
		ImageLoader.getInstance().init(config);

		// Push logs are verbose only in debug builds.
		JPushInterface.setDebugMode(BuildConfig.DEBUG);
		JPushInterface.init(this);

		// 定位：城市、经纬度和地址存入GlobalVar
		mLocationClient = new LocationClient(this);
		// Fixes come in bd09ll coordinates every 5000 ms, and the address is requested so that
		// getCity and getAddrStr are filled.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		mLocationClient.registerLocationListener(new MyLocationListener());
		mLocationClient.start();
	}

	class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Other location types leave the previous GlobalVar values as they are.
			if (location.getLocType() == BDLocation.TypeGpsLocation
					|| location.getLocType() == BDLocation.TypeNetWorkLocation) {
				if (location.getCity() != null) {
					// Drops every 市, e.g. 杭州市 becomes 杭州.
					GlobalVar.currentCity = location.getCity().replaceAll("市", "");
				}
				GlobalVar.lat = location.getLatitude();
				GlobalVar.lng = location.getLongitude();
				GlobalVar.address = location.getAddrStr();
			}
		}
	}
}
