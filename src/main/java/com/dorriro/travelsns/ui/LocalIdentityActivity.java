/*
 * Screen where the signed-in user fills in and submits a profile of job, fee, mobile and comment.
 * When the views are ready, it shows the avatar and mobile from the user's cached database row. It
 * then asks the server for an existing profile and overwrites the fields with it. Submit checks
 * that job is filled, builds the request from the fields and posts it, and a toast reports the
 * result.
 */
package com.dorriro.travelsns.ui;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_local_identity)
public class LocalIdentityActivity extends BaseActivity {

	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	@ViewById
	ImageView iconV;
	@ViewById
	EditText jobV, moneyV, mobileV, commentV;

	@AfterViews
	public void init() {
		setTitle("地陪认证");
		// Looks up the cached user row by the stored user id; the mobile shown here is replaced if
		// the server returns a profile below.
		UserInfo uInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());
		AvatarManager.setHttpAvatar(iconV, uInfo.avatar);
		mobileV.setText(uInfo.mobile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		RequestParams rParam = new RequestParams();
		RequestFactory.post("getMyLocalIdentity.do", rParam, new JsonHttpResponseHandler(){
			public void onSuccess(org.json.JSONObject resp) {
				try {
					// Only a "code" of "ok" fills the fields. getString/getInt throw JSONException
					// on a missing key, so fields set before that key keep their new values (a
					// missing "money" still leaves job and comment filled).
					if (resp.getString("code").equals("ok")) {
						JSONObject data = resp.getJSONObject("data");
						jobV.setText(data.getString("job"));
						commentV.setText(data.getString("comment"));
						// Appending "" makes a String, because setText(int) would treat the number
						// as a resource id.
						moneyV.setText(data.getInt("money")+"");
						mobileV.setText(data.getString("mobile")+"");
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			};
		});
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}
	
	@Click
	public void submit(){
		// Job is the only required field; setError shows an inline message and nothing is sent.
		if(TextUtils.isEmpty(jobV.getText())){
			jobV.setError("不能为空");
		}else{
			showLoading("正在提交...");
			RequestParams rParam = new RequestParams();
			rParam.put("job", jobV.getText().toString());
			if(!TextUtils.isEmpty(commentV.getText())){
				rParam.put("comment", commentV.getText().toString());
			}
			String money = moneyV.getText().toString();
			// An empty fee becomes "0" both in the request and on screen, so "money" is always
			// sent, while comment and mobile are sent only when non-empty.
			if(money.equals("")){
				money = "0";
				moneyV.setText("0");
			}
			rParam.put("money", money);
			if(!TextUtils.isEmpty(mobileV.getText())){
				rParam.put("mobile", mobileV.getText().toString());
			}
			RequestFactory.post("submitMyLocalIdentity.do", rParam, new JsonHttpResponseHandler(){
				public void onSuccess(org.json.JSONObject resp) {
					// A null from getRespData ends the handler without the success toast.
					if (getRespData(resp) == null) {
						return;
					}
					ToastUtil.toast("提交成功");
				};

				@Override
				protected void handleFailureMessage(Throwable error, String content) {
					// Runs the base failure handling first, then onReqFail with the response text,
					// then shows the retry toast.
					super.handleFailureMessage(error, content);
					onReqFail(content);
					ToastUtil.toast("提交失败，请重试");
				}
			});
		}
	}

}
