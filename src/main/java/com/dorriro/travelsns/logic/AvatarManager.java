/*
 * Shows avatars in image views through the shared Universal Image Loader, using bundled "avatar"
 * assets, local files or server URLs. Every display call reuses one static option set that caches
 * in memory and on disk and rounds the corners. The asset names are listed once when the class
 * first loads, so GlobalVar.appContext must already be set by then.
 */
package com.dorriro.travelsns.logic;

import android.content.res.AssetManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.GlobalVar;

import java.io.IOException;
import java.util.Random;

public class AvatarManager {
	static String[] fileNames; 
	static DisplayImageOptions dip=new DisplayImageOptions.Builder()
	.cacheInMemory(true)
	.cacheOnDisk(true)
	.displayer(new RoundedBitmapDisplayer(500))			
	.build();
	
	static{
		AssetManager assets=GlobalVar.appContext.getAssets();
		try {
			fileNames=assets.list("avatar");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getRandomAvatar(){
		Random r=new Random();
		// nextInt(length) returns 0 to length-1, so any listed file can be picked; with 8 files
		// the index is 0 through 7.
		int index=r.nextInt(fileNames.length);
		return fileNames[index];
	}
	
	public static void setRandomAvatar(ImageView iconV){
		String path="assets://avatar/"+getRandomAvatar();
		ImageLoader.getInstance().displayImage(path, iconV,dip);
	}
	
	public static void setWelcomePageAvatar(ImageView[] imgs){
		
		// The i-th view gets the i-th listed asset, so the array must not hold more views than
		// there are avatar files.
		for(int i=0;i<imgs.length;i++){
			String path="assets://avatar/"+fileNames[i];
			ImageLoader.getInstance().displayImage(path, imgs[i],dip);	
		}
	}
	
	public static void setAvatar(ImageView iconV, String filePath){
		String path="file:///"+filePath;
		ImageLoader.getInstance().displayImage(path, iconV,dip);
	}
	
	public static void setHttpAvatar(ImageView iconV, String fileName){
		String path;
		if(fileName.startsWith("http://")){
			path=fileName;
		}else{
			path=RequestFactory.URL_SERVER + "avatars/"+fileName;
		}
		ImageLoader.getInstance().displayImage(path, iconV,dip);
	}
}
