/*
 * Base for the app's screens: it provides a loading dialog, unwraps JSON replies and keeps
 * GlobalVar's current activity and activity list matched to the visible screen. It also runs an
 * in-app update. The update starts when a MSG_CHECK_VERSION message with url, content and force
 * reaches mHandler, which shows a prompt. Confirming creates pBar and calls downFile. downFile
 * downloads into app storage on a worker thread and reports progress back through
 * MSG_UPDATE_PERCENT. It ends in down, which opens the installer, or in downFailed, which shows a
 * toast.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ClassName: BaseActivity
 * @Description: Activity基类，实现加载框功能 实现数据解析到data数据
 */
public abstract class BaseActivity extends SherlockActivity {
	/**
	 * A reply code equal to ERROR counts as failure in getRespData; any other code counts as
	 * success.
	 */
	public static final String OK = "ok";
	public static final String ERROR = "error";
	/**
	 * These are the message codes mHandler acts on: a version check result and a download progress
	 * update.
	 */
	public static final int MSG_CHECK_VERSION = 0X101;
	public static final int MSG_UPDATE_PERCENT = 0X103;
	
	/**
	 * Horizontal progress dialog for the update download. It is created only when the user
	 * confirms the update, and the progress, finish and failure handlers then use it.
	 */
	public ProgressDialog pBar;
	
	/**
	 * The last path segment of the update URL; downFile writes the package under this name and
	 * update opens it from getFilesDir.
	 */
	private String newApkName;
	
    
    /**
     * A Handler built with no looper is tied to the thread that creates the activity, so its
     * messages and posted runnables run on the UI thread; the download thread reaches the UI only
     * through it.
     */
    public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg != null)
				switch (msg.what) {
				case MSG_CHECK_VERSION:
					Bundle bundle=msg.getData();
					final String url=bundle.getString("url");
					String content=bundle.getString("content");
					final int force=bundle.getInt("force");
					// For example, a url ending in "/pkg/app.apk" gives "app.apk".
					newApkName=url.substring(url.lastIndexOf("/")+1);
					GlobalVar.hasNewVersion = true;
					Dialog dialog=new AlertDialog.Builder(BaseActivity.this).setTitle("检测到新版本").setMessage(content)
			        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	pBar=new ProgressDialog(BaseActivity.this);
			        		pBar.setTitle("升级中...");
			        		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        		pBar.setCancelable(false);
			        		downFile(url);
			            }
			        })
			        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int whichButton) {
			                dialog.cancel();
			                // When force is 1, declining the update also closes this activity.
			                if(force==1){
			                	finish();
			                }
			            }
			        })
			        .create();
			        dialog.show();
					
					break;
				case MSG_UPDATE_PERCENT:
					// arg1 carries the 0 to 100 percentage computed in downFile.
					pBar.setProgress(msg.arg1);
					break;
				default:
					break;
				}
		}
	};
	
	

	/** 加载框. */
	protected ProgressDialog mProgressDialog;

	protected AlertDialog mDialog;

	/**
	 * Show loading.用于显示正在加载中的进度框...
	 * 
	 * @param loadingtitle
	 *            the loading text
	 */
	public void showLoading(String loadingtitle) {
		String str = "正在加载...";
		// A null or empty title falls back to the default loading text.
		if ("".equals(loadingtitle) || loadingtitle == null) {
			str = "正在加载...";
		} else {
			str = loadingtitle;
		}
		// Each call creates a new dialog, and hideLoading dismisses only the most recent one.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(str);
		mProgressDialog.show();
	}

	/**
	 * Show loading.
	 */
	public void showLoading() {
		showLoading(null);
	}

	/**
	 * Hide loading.
	 */
	public void hideLoading() {
		// Does nothing if showLoading was never called.
		if (mProgressDialog != null && mProgressDialog.getWindow() != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Gets the resp data.获取返回的数据
	 * 
	 * @param resp
	 *            the resp
	 * @return the resp data
	 */
	protected Object getRespData(JSONObject resp) {
		// The reply is expected to hold code, msg and data. An "error" code shows msg as a toast
		// and returns null; any other code returns the data value. A missing field is logged and
		// also returns null.
		hideLoading();
		try {
			String code=resp.getString("code");
			if(ERROR.equals(code)){//错误
				ToastUtil.toast(resp.getString("msg"));
			}else{//成功，返回data
				return resp.get("data");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * On req fail.
	 * 
	 * @param msg
	 *            the msg
	 */
	public void onReqFail(String msg) {
		hideLoading();
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Every newly created activity becomes the context that AvatarManager and FontManager use
		// to read assets.
		GlobalVar.appContext=this;
		if(GlobalVar.currentActivity!=this){
			GlobalVar.currentActivity=this;
			GlobalVar.activityList.add(this);
		}
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// When the activity returns after onStop cleared it, this makes it current again and puts
		// it back in the list.
		if(GlobalVar.currentActivity!=this){
			GlobalVar.currentActivity=this;
		}
		if(!GlobalVar.activityList.contains(this)){
			GlobalVar.activityList.add(this);
		}
	}
	
	@Override
    public void onStop(){
    	super.onStop();
    	// Only the activity that is still current clears the shared state. If a newer activity
    	// already started and took over, this one does not remove it.
    	if(GlobalVar.currentActivity==this){
    		synchronized (GlobalVar.currentActivity) {
    			GlobalVar.currentActivity=null;
				GlobalVar.activityList.remove(this);
			}
    	}
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Also removes the activity when onStop left it in the list because it was no longer
		// current.
		GlobalVar.activityList.remove(this);
	}
	
	/**
	 * Called from the download thread; posting to mHandler moves closing pBar and launching the
	 * installer onto the UI thread.
	 */
	void down() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				pBar.cancel();
				update();
			}
		});
	}

	void downFailed() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				pBar.cancel();
				ToastUtil.toast("下载失败，请重试");
			}
		});
	}

	/**
	 * Opens the saved file with the system's package archive viewer; newApkName must have been set
	 * by the version message.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(getFilesDir() + "/"
				+ newApkName)), "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	void downFile(final String url) {
		// pBar is shown here on the UI thread, and the worker thread only changes it through
		// mHandler.
		pBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					response = client.execute(get);
					// 错误回复（如404）不是安装包
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						// Any status other than 200 takes the IOException path, so downFailed runs
						// and the installer never opens.
						throw new IOException(response.getStatusLine().toString());
					}
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					is = entity.getContent();
					if (is != null) {
						fileOutputStream = openFileOutput(newApkName,
								Context.MODE_WORLD_READABLE);
						byte[] buf = new byte[1024];
						int count = 0;
						int ch = -1;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// 没有长度（-1）或长度为0时不算百分比
							int percent = length > 0 ? (int) (count * 100L / length) : 0;
							Message perMsg=mHandler.obtainMessage(MSG_UPDATE_PERCENT);
							perMsg.arg1=percent;
							// Sends one progress message for each read of up to 1024 bytes.
							mHandler.sendMessage(perMsg);
						}
					}
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}

					// Runs only after the file is flushed and closed, so the installer gets the
					// complete file.
					down();

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				} finally {
					try {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
		}.start();
	}
	
	/**
	 * Starts cls with no extras.
	 */
	public void jumpToActivity(@SuppressWarnings("rawtypes") Class cls){
		Intent i=new Intent(this,cls);
		startActivity(i);
	}
	
	/**
	 * Rid must refer to a TextView in the current layout.
	 */
	public void setTextViewInfo(int Rid, String info) {
		TextView keyInfo = (TextView) findViewById(Rid);
		keyInfo.setText(info);
	}
	
	/** 
	 * 遍历根视图并查找所有的TextView和它的所有子View控件，而且返回所有子控件的集合。 
	 *  
	 * @param v  
	 *            根视图 
	 * @return 包含所有TextView控件的集合 
	 */  
	public List<TextView> getAllTextViews(View v) {  
	    // Collects TextViews depth first, in child order. The root v itself is never added, so a
	    // view that is not a ViewGroup gives an empty list.
	    List<TextView> allchildren = new ArrayList<TextView>();  
	  
	    if (v instanceof ViewGroup) {
	        ViewGroup vp = (ViewGroup) v;  
	        for (int i = 0; i < vp.getChildCount(); i++) {  
	            View viewchild = vp.getChildAt(i);  
	            if (viewchild instanceof TextView) {
					allchildren.add((TextView) viewchild);
	            }
	            // 再次 调用本身（递归）  
	            allchildren.addAll(getAllTextViews(viewchild));
	        }
	        return allchildren;  
	    }
	    return allchildren;  
	}
}
