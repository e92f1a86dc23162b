/*
 * Receives connectivity broadcasts and stores whether a network is connected in the shared flag
 * GlobalVar.isNetworkConnected, then logs the new value.
 */
package com.dorriro.travelsns.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.LogX;

public class NetworkListener extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connMgr=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=connMgr.getActiveNetworkInfo();
		// When there is no active network the result is null, which counts as disconnected.
		GlobalVar.isNetworkConnected=(networkInfo==null)?false:networkInfo.isConnected();
		LogX.print("NetWork changed: "+GlobalVar.isNetworkConnected);
	}

}
