/*
 * Shows a travel product page. init writes coupon and price text from the money extra and loads a
 * member list, showing that row only when the list has entries. reserve lets the user pick a date,
 * confirm it, and post it through reserveTravel. call opens the dialer with a fixed number, and
 * details opens a server page in WebAppActivity_.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.SimpleMembAdapter;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.ToastUtil;

import java.util.Calendar;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_store)
public class StoreActivity extends BaseActivity {

	@ViewById
	TextView couponV;

	@ViewById
	TextView payV;

	@ViewById
	HorizontalListView membListV;

	@ViewById
	LinearLayout membLayout;

	String expireDate;
	
	@AfterViews
	public void init() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("旅游产品");
		
		// A missing money extra reads as 0; the amount due is 418 minus it, so money 18 shows 400.
		int money = getIntent().getIntExtra("money", 0);
		couponV.setText("优惠券: ￥-" + money + "元");
		payV.setText("需支付: ￥" + (418-money) + "元");
		
		RequestParams rParam = new RequestParams();
		
		// Posted with no parameters; a reply without a data array throws JSONException, which is
		// caught and leaves the member row hidden.
		RequestFactory.post("getReserveMembList.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						try {
							if (json.getJSONArray("data") != null) {
								JSONArray array = json.getJSONArray("data");
								
								if (array.length() > 0) {
									SimpleMembAdapter adapter = new SimpleMembAdapter(
											StoreActivity.this);
									adapter.setData(array);
									membListV.setAdapter(adapter);
									
									membLayout.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}
	
	@Click
	public void reserve() {
		// The picker opens on today's date.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		DatePickerDialog dateDialog = new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int month, int dayOfMonth) {
						// DatePicker months are zero-based, so 1 is added, and month and day are
						// zero-padded: month 2 and day 5 give "03" and "05".
						int displayMonth = month + 1;
						
						String monStr = displayMonth + "";
						if (displayMonth < 10) {
							monStr = "0" + displayMonth;
						}
						
						String dayStr = dayOfMonth + "";
						if (dayOfMonth < 10) {
							dayStr = "0" + dayOfMonth;
						}
						
						// The first form appears in the confirmation text; the second,
						// year-month-day with dashes, is sent as the date parameter only after the
						// user confirms.
						final String dateStr1 = monStr + "月" + dayStr + "日";
						final String dateStr2 = year + "-" + monStr + "-" + dayStr;
						new AlertDialog.Builder(StoreActivity.this)
								.setTitle("确认")
								.setMessage("您确定要预定" + dateStr1 + "的行程吗?")
								.setPositiveButton("确定", 
										new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										reserveTravel(dateStr2);
									}
								}).setNegativeButton("取消", null).create().show();
					}
					
				}, calendar.get(Calendar.YEAR), 
						calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH));
		
		dateDialog.show();
	}
	
	/**
	 * A reply with code "ok" toasts success, any other code toasts the server's msg text, and a
	 * failed request toasts a retry prompt.
	 */
	private void reserveTravel(String date) {
		showLoading();

		RequestParams rParam = new RequestParams();
		rParam.put("date", date);

		RequestFactory.post("reserve.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						hideLoading();
						try {
							if (json.getString("code").equals("ok")) {
								ToastUtil.toast("预定成功");
							} else {
								ToastUtil.toast(json.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						onReqFail(content);
						ToastUtil.toast("预定失败，请重试");
					}
				});

	}
	
	@Click
	public void call() {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still places the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel://10000000000"));
		startActivity(intent);
	}
	
	@Click
	public void details() {

		String url = RequestFactory.URL_SERVER + "shahu.html";
		Intent intent = new Intent(this, WebAppActivity_.class);
		intent.putExtra("url", url);
		intent.putExtra("title", "旅程详情");
		startActivity(intent);
	}
}
