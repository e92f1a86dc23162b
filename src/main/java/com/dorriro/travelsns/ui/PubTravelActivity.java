/*
 * Form for posting a trip and looking for travel companions. Once views load, the stored user's
 * record is read from the local database. It shows the avatar, prefills the departure city and
 * defaults the sought gender to the opposite of the user's, and the guide-pay fields start hidden.
 * Each field has its own picker: a date dialog, a two-level province and city dialog backed by
 * database tables, resource-array dialogs, an edit screen for destination and sights, and the
 * capture helper for a photo. Publishing validates the required fields, posts everything as
 * multipart form data and, on an ok code, flags the travel list for refresh and closes.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.LocationClient;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.MyArrayAdapter;
import com.dorriro.travelsns.db.City;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Province;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.fragment.TravelListFragment;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.ImageCapturer;
import com.dorriro.travelsns.utils.ImageUtil;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ResourceUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_pub_travel)
public class PubTravelActivity extends BaseActivity {

	/**
	 * Injected by AndroidAnnotations through DataHelper; the province and city tables feed the
	 * city dialog, and user info feeds init.
	 */
	@OrmLiteDao(helper = DataHelper.class, model = Province.class)
	RuntimeExceptionDao<Province, Integer> provinceDao;

	@OrmLiteDao(helper = DataHelper.class, model = City.class)
	RuntimeExceptionDao<City, Integer> cityDao;

	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;

	/**
	 * Provinces in the same order as the dialog's list, so a clicked position maps straight to its
	 * proId.
	 */
	List<Province> pData;

	/**
	 * Set by the capture callback; while null, no pic part is sent.
	 */
	File imgFile;

	/**
	 * Sought gender sent as findGender: 0 any, 1 male, 2 female, matching the row index in
	 * gender2V's dialog; init replaces this default.
	 */
	int gender = 1;
	@ViewById
	TextView payValUnit;
	@ViewById
	TextView guidePayTitle;
	@ViewById
	EditText payVal;
	@ViewById
	ToggleButton guideVal;
	@ViewById
	ImageView iconV;
	@ViewById(R.id.myImg)
	ImageView imgV;
	@ViewById
	TextView gender2V;

	@ViewById
	TextView dateV, fromV, toV, wayV, ageV, countV, daysV, payWayV,viewPointV;

	@ViewById
	EditText remarkV;

	LocationClient mLocationClient;

	/**
	 * Kept as a field so the city list's click listener can close it after a pick.
	 */
	AlertDialog cityDialog;
	DatePickerDialog dateDialog;
	/**
	 * DatePicker months are zero-based, so month is incremented, and month and day get a leading
	 * zero; picker month 2 and day 7 become 03 and 07 in the year-month-day text.
	 */
	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker datePicker, int year, int month,
				int dayOfMonth) {
			month += 1;// 字符串月份应该在当前基础上+1
			String monStr = month + "";
			if (month < 10) {
				monStr = "0" + month;
			}
			String dayStr = dayOfMonth + "";
			if (dayOfMonth < 10) {
				dayStr = "0" + dayOfMonth;
			}
			String dateStr = year + "年" + monStr + "月" + dayStr + "日";
			dateV.setText(dateStr);
		}
	};

	ImageCapturer mCapture;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mCapture = new ImageCapturer(this);

		setTitle("发布出行信息");
	}

	@AfterViews
	public void init() {
		// Reads the logged-in user's local row by the stored id; its avatar URL and gender drive
		// the rest of init.
		UserInfo userInfo = userInfoDao.queryForId(PreferencesUtil
				.getUserId());
		AvatarManager.setHttpAvatar(iconV, userInfo.avatar);
		if (GlobalVar.currentCity != null)
			fromV.setText(GlobalVar.currentCity);

		// Guide pay stays hidden until the guide toggle is checked; see guideVal.
		guidePayTitle.setVisibility(View.GONE);
		payVal.setVisibility(View.GONE);
		payValUnit.setVisibility(View.GONE);

		// A user stored as gender 1 searches for 2, and anyone else for 1.
		if (userInfo.gender == 1) {
			gender = 2;
			gender2V.setText("女");
		} else {
			gender = 1;
			gender2V.setText("男");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menuPub, 0, "完成").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@OptionsItem
	public void menuPub() {
		// Checks run in order, and only the first failure is toasted; the 请选择 and 请填写 literals are
		// the unfilled texts of those views.
		boolean isError = false;
		if ("请选择".equals(dateV.getText())) {
			ToastUtil.toast("请选择出发日期");
			isError = true;
		} else if (TextUtils.isEmpty(fromV.getText())) {
			ToastUtil.toast("请选择出发城市");
			isError = true;
		} else if (TextUtils.isEmpty(toV.getText())
				|| "请填写".equals(toV.getText().toString())) {
			ToastUtil.toast("请填写目标城市");
			isError = true;
		}

		else if (TextUtils.isEmpty(wayV.getText())) {
			ToastUtil.toast("请选择出行方式");
			isError = true;
		} else if (TextUtils.isEmpty(fromV.getText())) {
			ToastUtil.toast("请选择出发城市");
			isError = true;
		}

		if (!isError) {
			RequestParams rParam = new RequestParams();
			rParam.put("needGuide", guideVal.isChecked() ? "1" : "0");// 1需要，0不需要
			// Pay is sent only when a guide is wanted, and an empty box becomes 0.
			if (guideVal.isChecked()) {
				String pay = payVal.getText().toString();
				if(pay.length() == 0){
					pay = "0";
				}
				rParam.put("guidePay",pay);
			}
			rParam.put("startDate", dateV.getText().toString());
			rParam.put("fromCity", fromV.getText().toString());
			String toCity = toV.getText().toString();
			// Destination and sights are sent only when they hold a real value, not the unfilled
			// text.
			if (!("请填写".equals(toCity)) && !"".equals(toCity)) {
				rParam.put("toCity", toCity);
			}
			if (!TextUtils.isEmpty(viewPointV.getText())
					&& !("请填写".equals(viewPointV.getText().toString()))) {
				rParam.put("intrests", viewPointV.getText().toString());
			}
			// These fields go as their current text with no check, so an untouched picker sends
			// whatever its view shows.
			rParam.put("payWay", payWayV.getText().toString());
			rParam.put("travelWay", wayV.getText().toString());
			rParam.put("days", daysV.getText().toString());
			rParam.put("findAges", ageV.getText().toString());
			rParam.put("findGender", gender + "");
			rParam.put("findNum", countV.getText().toString());
			if (!TextUtils.isEmpty(remarkV.getText())) {
				rParam.put("remark", remarkV.getText().toString());
			}
			// RequestParams.put with a File throws when the file is missing; the exception is only
			// logged, and the post goes on without the photo.
			try {
				if (imgFile != null) {
					rParam.put("pic", imgFile);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			// Loading is shown only after validation passed and the params are built.
			showLoading();
			RequestFactory.post("pubTravelInfo.do", rParam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject json) {
							super.onSuccess(json);
							hideLoading();
							try {
								// Only an ok code toasts, flags the list and closes; any other
								// code leaves the form open for another try.
								if ("ok".equals(json.getString("code"))) {
									ToastUtil.toast("发布成功!");
									TravelListFragment.shouldRefresh = true;
									finish();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						protected void handleFailureMessage(Throwable error, String content) {
							super.handleFailureMessage(error, content);
							onReqFail(content);
							ToastUtil.toast("发布失败，请重试");
						}
					});

		}
	}

	@Click
	public void myImg() {
		// The helper reports through two callbacks: a File kept for upload and a Bitmap shown as
		// the preview.
		mCapture.startCapture(new ImageCapturer.CaptureResultCallback() {

			@Override
			public void onResult(File tempFile) {
				Bitmap bmp = ImageUtil.getScaleDownImage(tempFile
						.getAbsolutePath());
				imgFile = tempFile;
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
		// Every result goes to the capture helper first; edit-screen results are then handled
		// below.
		mCapture.onCaptureResult(requestCode, resultCode, data);
		// The returned field label chooses which view receives the value, so it must match the
		// labels set in toV() and viewPointV().
		if (requestCode == REQ_EDIT_FIELD && resultCode == RESULT_OK) {
			// returning from edit field
			String field = data.getStringExtra("field");
			if ("目的地".equals(field)) {
				toV.setText(data.getStringExtra("value"));
				toV.setTextColor(getResources().getColor(R.color.text_blue));
			} else if ("想去景点".equals(field)) {
				viewPointV.setText(data.getStringExtra("value"));
				viewPointV.setTextColor(getResources().getColor(R.color.text_blue));
			} 
		}
	}

	@Click
	public void dateV() {
		// The dialog opens on today's date.
		Calendar c = Calendar.getInstance(Locale.CHINA);
		dateDialog = new DatePickerDialog(this, dateListener,
				c.get(Calendar.YEAR), c.get(Calendar.MONTH),
				c.get(Calendar.DAY_OF_MONTH));
		dateDialog.show();
	}

	/**
	 * REQ_EDIT_FIELD tags edit-screen launches so onActivityResult can tell them apart from other
	 * results.
	 */
	public static final int REQ_CROP = 400, REQ_EDIT_FIELD = 401;

	@Click({ R.id.fromV })
	public void selectCity(View view) {
		// The clicked view is the one written to, so the handler only needs it to be a TextView.
		final TextView tv = (TextView) view;
		View cityV = LayoutInflater.from(this).inflate(R.layout.select_city,
				null);
		ListView pListV = (ListView) cityV.findViewById(R.id.provinceListV);
		final ListView cListV = (ListView) cityV.findViewById(R.id.cityListV);
		MyArrayAdapter<String> pAdapter;
		try {
			// Provinces come sorted by their sort column, and the city list starts on the first
			// province's cities.
			pData = provinceDao.queryBuilder().orderBy("sort", true).query();
			String[] provinces = new String[pData.size()];
			for (int i = 0; i < pData.size(); i++) {
				provinces[i] = pData.get(i).name;
			}
			pAdapter = new MyArrayAdapter<String>(this, R.layout.province_text,
					provinces);
			pListV.setAdapter(pAdapter);
			setCities(cListV, pData.get(0).proId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		pListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((MyArrayAdapter) parent.getAdapter())
						.setCheckedPosition(position);
				((MyArrayAdapter) parent.getAdapter()).notifyDataSetChanged();
				// After the clicked province is marked checked, the city list is reloaded from
				// that province's proId.
				int proId = 0;
				try {
					proId = pData.get(position).proId;
					setCities(cListV, proId);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		cityDialog = new AlertDialog.Builder(this).setTitle("请选择城市")
				.setView(cityV).create();
		cityDialog.show();
		cListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Every 市 character is removed from the picked name before it is shown.
				String city = ((TextView) view).getText().toString();
				city = city.replaceAll("市", "");
				tv.setText(city);
				cityDialog.cancel();
			}
		});
	}

	/**
	 * Loads the cities whose proId matches, in sort order, into a plain adapter; SQLException
	 * passes to the caller, which logs it.
	 */
	private void setCities(ListView cListV, int proId) throws SQLException {

		List<City> cData = cityDao.queryBuilder().orderBy("sort", true).where()
				.eq("proId", proId).query();
		String[] cities = new String[cData.size()];
		for (int i = 0; i < cData.size(); i++) {
			cities[i] = cData.get(i).name;
		}
		ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this,
				R.layout.city_text, cities);
		cListV.setAdapter(cAdapter);
	}

	@Click
	public void wayV(View view) {
		final TextView tv = (TextView) view;
		// The same resource array feeds the dialog rows and this lookup, so which indexes it
		// directly.
		final String[] ways = getResources().getStringArray(R.array.ways);
		new AlertDialog.Builder(this).setTitle("请选择出行方式")
				.setItems(R.array.ways, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(ways[which]);
						// ResourceUtil sets the chosen way's icon on the view.
						ResourceUtil.combineWayIcon(PubTravelActivity.this, tv,
								ways[which]);
					}
				}).create().show();
	}

	@Click
	public void payWayV(View view) {
		final TextView tv = (TextView) view;
		final String[] ways = getResources().getStringArray(R.array.payWay);
		new AlertDialog.Builder(this).setTitle("请选择费用分担方式")
				.setItems(R.array.payWay, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(ways[which]);
					}
				}).create().show();
	}

	@Click
	public void gender2V(View view) {
		final TextView tv = (TextView) view;
		final String[] genderArray = new String[] { "不限", "男", "女" };
		new AlertDialog.Builder(this).setTitle("请选择性别")
				.setItems(genderArray, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(genderArray[which]);
						// The row index is the gender code itself.
						gender = which;
					}
				}).create().show();
	}

	@Click
	public void ageV(View view) {
		final TextView tv = (TextView) view;
		final String[] ages = getResources().getStringArray(R.array.ages);
		new AlertDialog.Builder(this).setTitle("请选择年龄段")
				.setItems(R.array.ages, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(ages[which]);
					}
				}).create().show();
	}

	@Click
	public void countV(View view) {
		final TextView tv = (TextView) view;
		final String[] counts = getResources().getStringArray(R.array.person_num);
		new AlertDialog.Builder(this).setTitle("请选择人数")
				.setItems(R.array.person_num, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(counts[which]);
					}
				}).create().show();
	}

	@Click
	public void daysV(View view) {
		final TextView tv = (TextView) view;
		final String[] days = getResources().getStringArray(R.array.days);
		new AlertDialog.Builder(this).setTitle("请选择天数")
				.setItems(R.array.days, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv.setText(days[which]);
					}
				}).create().show();
	}

	@Click
	public void viewPointV(View view){
		Intent intent = new Intent(this, EditFieldActivity_.class);
		String str = viewPointV.getText().toString();
		// The unfilled text is not passed as a value, so the edit screen starts empty.
		if(!"请填写".equals(str)){
			intent.putExtra("value", str);
		}
		intent.putExtra("field", "想去景点");
		intent.putExtra("hint", "多个景点以-或者,隔开");
		startActivityForResult(intent, REQ_EDIT_FIELD);
	}
	
	@Click
	public void toV() {
		Intent intent = new Intent(this, EditFieldActivity_.class);
		String str = toV.getText().toString();
		if(!"请填写".equals(str)){
			intent.putExtra("value", str);
		}
		intent.putExtra("hint", "请填写目标城市,多个城市以-或者,隔开");
		intent.putExtra("field", "目的地");
		startActivityForResult(intent, REQ_EDIT_FIELD);
	}

	/**
	 * Keeps the pay views in step with the toggle; menuPub reads payVal only when the toggle is
	 * checked.
	 */
	@Click
	public void guideVal() {
		if (guideVal.isChecked()) {
			guidePayTitle.setVisibility(View.VISIBLE);
			payVal.setVisibility(View.VISIBLE);
			payValUnit.setVisibility(View.VISIBLE);
		} else {
			guidePayTitle.setVisibility(View.GONE);
			payVal.setVisibility(View.GONE);
			payValUnit.setVisibility(View.GONE);
		}
	}
}
