/*
 * Lets the user pick a photo of themselves holding an ID and upload it for verification. myImg
 * hands the pick to ImageCapturer, whose callbacks keep the file for upload and show the bitmap as
 * a preview; onActivityResult must forward each result to it, or those callbacks never fire.
 * menuPub posts the file to uploadIdentity.do. On success it marks the locally stored user as 审核中,
 * sets PersonDetailsActivity.IS_VERIFY_CHANGED and closes once the user confirms the dialog.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.ImageCapturer;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_verify_identity)
public class VerifyIdentityActivity extends BaseActivity {

	public static final int REQ_CROP = 400;
	public static final int REQ_EDIT_FIELD = 401;

	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;

	@ViewById(R.id.myImg)
	ImageView imgV;

	/**
	 * Created in onCreate with this activity, so it exists before any click or activity result
	 * reaches it.
	 */
	ImageCapturer mCapture;
	/**
	 * Set only by the capture callback. Null means no photo has been chosen yet, which menuPub
	 * rejects with a toast.
	 */
	File imgFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 设置返回按钮
		mCapture = new ImageCapturer(this);
		setTitle("身份认证");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menuPub, 0, "提交").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void menuPub(){
		if(imgFile==null){
			ToastUtil.toast("请先上传手持证件照片");
		}else{
			showLoading();
			RequestParams rParam=new RequestParams();
			try {
				rParam.put("identity", imgFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			RequestFactory.post("uploadIdentity.do", rParam, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject json) {
					// When getRespData yields null, the upload is treated as not accepted, and
					// neither the local record nor the dialog is touched.
					if (getRespData(json) == null) {
						return;
					}

					// The row is looked up by the id from PreferencesUtil, so the logged-in user's
					// record must already be in the local database.
					UserInfo user = userInfoDao.queryForId(PreferencesUtil.getUserId());
					user.identity = "审核中";
					userInfoDao.update(user);
					PersonDetailsActivity.IS_VERIFY_CHANGED = true;
					new AlertDialog.Builder(VerifyIdentityActivity.this)
					.setTitle("提示").setMessage("恭喜您，证件照提交成功，我们会在2-3个工作日内为您审核。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing only from the dialog button keeps the screen open until the
							// user has read the notice.
							finish();
						}
					}).create().show();
				}

				@Override
				protected void handleFailureMessage(Throwable error, String content) {
					super.handleFailureMessage(error, content);
					onReqFail(content);
					ToastUtil.toast("提交失败，请重试");
				}
			});
		}
	}

	@OptionsItem
	public void homeSelected(){
		finish();
	}

	@Click
	public void myImg(){
		mCapture.startCapture(new ImageCapturer.CaptureResultCallback() {
			
			@Override
			public void onResult(File tempFile) {
				imgFile=tempFile;
			}
			
			@Override
			public void onResult(Bitmap bitmap) {
				imgV.setImageBitmap(bitmap);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mCapture.onCaptureResult(requestCode, resultCode, data);
	}
}
