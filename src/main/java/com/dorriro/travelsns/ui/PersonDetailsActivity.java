/*
 * Shows the signed-in user's own profile, read from the local UserInfo table, and lets the user
 * edit the avatar, nickname, mobile, signature, birthdate, city and gender. Each text or choice
 * edit updates its view and the in-memory userInfo first, then posts only the changed field
 * through updateProfile, which saves userInfo locally after the server replies with success.
 * Avatar edits go from ImageCapturer to CropImageActivity_, and the cropped bytes return through
 * onActivityResult to be written to a file, shown and uploaded. The static IS_VERIFY_CHANGED flag
 * makes the next onResume reload the identity status.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.ImageCapturer;
import com.dorriro.travelsns.utils.PreferencesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.person_details)
public class PersonDetailsActivity extends BaseActivity {

	@ViewById
	TextView nicknameV, cityV, genderV, birthV, mobileV, identityV, signV;
	@ViewById
	ImageView iconV;
	/**
	 * Request codes that onActivityResult uses to tell a cropped avatar apart from a value
	 * returned by EditFieldActivity_.
	 */
	public static final int REQ_CROP = 400;
	public static final int REQ_EDIT_FIELD = 401;
	File imgFile;
	ImageCapturer mCapture;
	/**
	 * Static, so it is shared by every instance; when it is true, the next onResume reloads the
	 * user and clears it.
	 */
	public static boolean IS_VERIFY_CHANGED = false;

	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;

	UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("个人资料");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created here because the click handler and onActivityResult both need the capturer.
		mCapture = new ImageCapturer(this);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@AfterViews
	public void init() {
		// The row for the stored user id must exist, because the lines below read its fields with
		// no null check.
		userInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());

		AvatarManager.setHttpAvatar(iconV,userInfo.avatar);

		nicknameV.setText(userInfo.nickname);
		AvatarManager.setHttpAvatar(iconV, userInfo.avatar);
		String[] array = getResources().getStringArray(R.array.sexuality);
		// Gender is used directly as an array index; genderLine stores 1 or 2, so those values
		// read entries 1 and 2 of the sexuality array.
		genderV.setText(array[userInfo.gender]);
		cityV.setText(userInfo.city);
		mobileV.setText(userInfo.mobile);
		identityV.setText(userInfo.identity);
		if ("已认证".equals(userInfo.identity)) {
			identityV.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.verify, 0);
		}
		if (userInfo.sign != null) {
			signV.setText(userInfo.sign);
		}
		if (userInfo.birthdate != null) {
			// birthdate holds epoch milliseconds and is shown as yyyy-MM-dd in the device time
			// zone.
			birthV.setText(new SimpleDateFormat("yyyy-MM-dd")
					.format(new Date(userInfo.birthdate)));

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		if (IS_VERIFY_CHANGED) {
			// Cleared before the reload, so one change causes one reload.
			IS_VERIFY_CHANGED = false;
			userInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());
			identityV.setText(userInfo.identity);
		}
	}

	@Click
	public void iconV() {
		// Only the file result goes anywhere: its path goes to the crop screen, and the crop comes
		// back under REQ_CROP.
		mCapture.startCapture(new ImageCapturer.CaptureResultCallback() {

			@Override
			public void onResult(File tempFile) {
				Intent intent = new Intent(PersonDetailsActivity.this,
						CropImageActivity_.class);
				intent.putExtra("file", tempFile.getAbsolutePath());
				startActivityForResult(intent, REQ_CROP);
			}

			@Override
			public void onResult(Bitmap bitmap) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The capturer sees every result first so it can finish its own capture flow, which may
		// start the crop screen.
		mCapture.onCaptureResult(requestCode, resultCode, data);

		if (requestCode == REQ_CROP && resultCode == RESULT_OK) {
			// The crop screen returns image bytes in the "data" extra; they are written to one
			// fixed file in external storage, which replaces the previous avatar file each time.
			byte[] bmpData = data.getByteArrayExtra("data");
			File tempFile = new File(Environment.getExternalStorageDirectory(),
					"tempFileXX.png");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(tempFile);
				fos.write(bmpData);
				// imgFile is set only after the write succeeds; a write failure returns before any
				// upload.
				imgFile = tempFile;
				AvatarManager.setAvatar(iconV, imgFile.getAbsolutePath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			RequestParams rParam = new RequestParams();
			rParam.put("userId", "" + PreferencesUtil.getUserId());
			try {
				rParam.put("avatar", imgFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// The view already shows the local file; the server's stored avatar path is saved into
			// userInfo and the DAO only on success.
			RequestFactory.post("avatorUpdate.do", rParam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject arg0) {
							super.onSuccess(arg0);
							JSONObject json = (JSONObject) getRespData(arg0);
							try {
								userInfo.avatar = json.getString("avatar");
								userInfoDao.update(userInfo);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
		} else if (requestCode == REQ_EDIT_FIELD && resultCode == RESULT_OK) {
			String field = data.getStringExtra("field");
			String value = data.getStringExtra("value");
			RequestParams rParam = new RequestParams();
			// These labels must match the ones editInputField sends; any other label still posts,
			// with only the userId.
			if (field.equals("昵称")) {
				nicknameV.setText(value);
				userInfo.nickname = value;
				rParam.put("nickname", value);
			} else if (field.equals("手机号码")) {
				mobileV.setText(value);
				userInfo.mobile = value;
				rParam.put("mobile", value);
			} else if (field.equals("个性签名")) {
				signV.setText(value);
				userInfo.sign = value;
				rParam.put("sign", value);
			}
			updateProfile(rParam);
		}
	}

	/**
	 * Adds the userId and posts the fields. On success it saves the whole userInfo, including any
	 * earlier in-memory edits; on failure the view and userInfo keep the new value while the local
	 * row does not.
	 */
	private void updateProfile(RequestParams rParam) {
		showLoading("正在修改...");
		rParam.put("userId", "" + PreferencesUtil.getUserId());
		RequestFactory.post("profileUpdate.do", rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject arg0) {
						super.onSuccess(arg0);
						hideLoading();
						userInfoDao.update(userInfo);
					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						onReqFail(content);
					}
				});
	}

	@Click({ R.id.nameLine, R.id.mobileLine, R.id.signLine })
	public void editInputField(View view) {
		Intent intent = new Intent(this, EditFieldActivity_.class);
		String value = "";
		switch (view.getId()) {
		case R.id.nameLine:
			intent.putExtra("field", "昵称");
			value = nicknameV.getText().toString();
			break;
		case R.id.mobileLine:
			intent.putExtra("field", "手机号码");
			value = mobileV.getText().toString();
			break;
		case R.id.signLine:
			intent.putExtra("field", "个性签名");
			value = signV.getText().toString();
			break;
		}
		// When the view still shows 请填写, no value extra is sent, so the editor opens without a
		// starting value.
		if (!value.equals("请填写")) {
			intent.putExtra("value", value);
		}
		startActivityForResult(intent, REQ_EDIT_FIELD);
	}

	@Click
	public void birthLine() {
		// The dialog starts at today's date, not at the stored birthdate.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		dateDialog = new DatePickerDialog(this, dateListener,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		dateDialog.show();
	}

	DatePickerDialog dateDialog;
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear counts from zero and both parts are zero-padded: year 1990, monthOfYear
			// 2, day 5 gives "1990-03-05".
			String monStr = (monthOfYear + 1) + "";
			if (monthOfYear + 1 < 10) {
				monStr = "0" + (monthOfYear + 1);
			}
			String dayStr = "" + dayOfMonth;
			if (dayOfMonth < 10) {
				dayStr = "0" + dayOfMonth;
			}
			String dateStr = year + "-" + monStr + "-" + dayStr;
			birthV.setText(dateStr);
			RequestParams rParam = new RequestParams();
			rParam.put("birthdate", dateStr);
			try {
				// The string is parsed back to milliseconds for local storage; if parsing fails,
				// birthdate keeps its old value, but the request still sends the string.
				userInfo.birthdate = new SimpleDateFormat("yyyy-MM-dd").parse(
						dateStr).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			updateProfile(rParam);
		}
	};

	@Click
	public void cityLine() {
		// The same resource also supplies the dialog items, so which indexes the matching city
		// name.
		final String[] cities = getResources().getStringArray(R.array.cities);
		new AlertDialog.Builder(this)
				.setTitle("请选择城市")
				.setItems(R.array.cities,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int which) {
								cityV.setText(cities[which]);
								userInfo.city = cities[which];
								RequestParams rParam = new RequestParams();
								rParam.put("city", cities[which]);
								updateProfile(rParam);
							}
						}).create().show();
	}

	@Click
	public void genderLine() {
		final String[] gender = { "男", "女" };
		new AlertDialog.Builder(this)
				.setTitle("请选择性别")
				.setItems(gender, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						genderV.setText(gender[which]);
						RequestParams rParam = new RequestParams();
						// Stored and sent as which + 1, so the first option is 1 and the second is
						// 2; PersonInfoSummaryActivity shows 1 as 男.
						rParam.put("gender", "" + (which + 1));
						userInfo.gender = which + 1;
						updateProfile(rParam);
					}
				}).create().show();
	}

	@Click
	public void identityLine() {
		// Users who are already verified cannot reopen the verification screen.
		if (!"已认证".equals(userInfo.identity)) {
			startActivity(new Intent(this, VerifyIdentityActivity_.class));
		}
	}

}
