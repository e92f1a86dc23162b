/*
 * Saves and reads strings by key in the private "homeCache" preferences file; getCache returns
 * null for a key that was never saved.
 */
package com.dorriro.travelsns.logic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class DataCacheManager {
	SharedPreferences sp;
	
	public DataCacheManager(Activity context){
		sp=context.getSharedPreferences("homeCache", Context.MODE_PRIVATE);
	}
	
	public void saveCache(String flag, String data){	
		sp.edit().putString(flag, data).commit();
	}
	
	public String getCache(String flag){
		return sp.getString(flag, null);
	}
}
