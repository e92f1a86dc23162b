/*
 * Shows the user's travel voucher as three digit boxes and a tappable result line, and lets a user
 * who has none draw one. init asks getMyTicket.do for an existing voucher. startV starts the
 * Handler loop that flickers random digits and asks rollMoney.do for the amount; a second press
 * stops the flicker and reveals the amount. money and expireDate are shared by both server
 * callbacks, the reveal, the store link in resultV and the share text in shareV, so the later ones
 * show 0 and null until a response has filled them.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_user_ticket)
public class UserTicketActivity extends BaseActivity {
	@ViewById
	TextView number1,number2,number3,resultV,startV;
	/**
	 * Voucher amount in whole yuan. It is 0 until a server response sets it, and any value above 0
	 * blocks a new draw in startV.
	 */
	int money;
	/**
	 * Expiry already formatted as text with the yyy年MM月dd日 pattern; resultV compares it as a
	 * string against today's date in the same pattern.
	 */
	String expireDate;

	/**
	 * Each message re-posts its own what, so that digit keeps showing a new random 0-9 until
	 * removeMessages is called for that what (at the latest when the screen is destroyed).
	 */
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int val = new Random().nextInt(10);
			switch(msg.what){
			case 1:
				number1.setText(val+"");
				mHandler.sendEmptyMessage(1);
				break;
			case 2:
				number2.setText(val+"");
				mHandler.sendEmptyMessage(2);
				break;
			case 3:
				number3.setText(val+"");
				mHandler.sendEmptyMessage(3);
				break;
			}
		}
	};

	@AfterViews
	public void init(){
		setTitle("抽取旅游券");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		RequestParams rParam=new RequestParams();
		RequestFactory.post("getMyTicket.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					// getJSONObject throws JSONException when data is absent, so that case lands
					// in the catch and leaves the boxes as they were.
					if(json.getJSONObject("data")!=null){
						JSONObject data = json.getJSONObject("data");
						money = data.getInt("money");
						expireDate = new SimpleDateFormat("yyy年MM月dd日").format(new Date(data.getLong("expireDate")));
						// The amount is split into tens and units, with the first box fixed at 0:
						// money 37 gives num2 = 3 and num3 = 7, shown as 0 3 7, while money 5
						// shows 0 0 5.
						if(money>=10){
							int num2 = money/10;
							int num3 = money-num2*10;
							number1.setText("0");
							number2.setText(num2+"");
							number3.setText(num3+"");
						}else{
							number1.setText("0");
							number2.setText("0");
							number3.setText(money+"");
						}
						String str = "恭喜您已获得"+money+"元旅游券，有效期至" +expireDate+ ",快去和小伙伴一起旅行吧>><font color='blue'>点击进入精品旅程</font>";
						resultV.setText(Html.fromHtml(str));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@OptionsItem
	public void homeSelected(){
		finish();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		mHandler.removeMessages(1);
		mHandler.removeMessages(2);
		mHandler.removeMessages(3);
	}

	@Click
	public void startV(){
		// The button's own text holds the state: 开始 means idle and 停止 means the digits are
		// rolling.
		if(startV.getText().equals("开始")){
			// A user who already has a voucher only gets a reminder toast, and no request is made.
			if(money>0){
				ToastUtil.toast("您已获得旅游券￥"+money+"元");
			}else{
				mHandler.sendEmptyMessage(1);
				mHandler.sendEmptyMessage(2);
				mHandler.sendEmptyMessage(3);
				// The button stays disabled until rollMoney.do answers ok, so stop cannot be
				// pressed before the amount is known. A failed request stops the digits and
				// offers 开始 again.
				startV.setEnabled(false);
				startV.setText("停止");
				RequestParams rParam=new RequestParams();
				RequestFactory.post("rollMoney.do", rParam, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							if(json.getString("code").equals("ok")){
								JSONObject data = json.getJSONObject("data");
								money = data.getInt("money");
								expireDate = new SimpleDateFormat("yyy年MM月dd日").format(new Date(data.getLong("expireDate")));
								startV.setEnabled(true);
							}else{
								mHandler.removeMessages(1);
								mHandler.removeMessages(2);
								mHandler.removeMessages(3);
								new AlertDialog.Builder(UserTicketActivity.this).setTitle("提示")
								.setMessage(json.getString("msg")).setPositiveButton("确定", null)
								.create().show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A malformed reply goes through the same reset as a network failure,
							// so the digits stop and 开始 is offered again.
							handleFailureMessage(e, null);
						}
					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						mHandler.removeMessages(1);
						mHandler.removeMessages(2);
						mHandler.removeMessages(3);
						startV.setText("开始");
						startV.setEnabled(true);
						ToastUtil.toast("抽取失败，请重试");
					}
				});
			}
		}else{
			mHandler.removeMessages(1);
			mHandler.removeMessages(2);
			mHandler.removeMessages(3);
			startV.setText("开始");
			// The button stays disabled after the reveal, so a voucher can be drawn only once per
			// visit to this screen.
			startV.setEnabled(false);
			if(money>=10){
				int num2 = money/10;
				int num3 = money-num2*10;
				number1.setText("0");
				number2.setText(num2+"");
				number3.setText(num3+"");
			}else{
				number1.setText("0");
				number2.setText("0");
				number3.setText(money+"");
			}
			String str = "恭喜您已获得"+money+"元旅游券，有效期至" +expireDate+ ",快去和小伙伴一起旅行吧>><font color='blue'>点击进入精品旅程</font>";
			resultV.setText(Html.fromHtml(str));
		}
	}

	@Click
	public void resultV(){
		Intent intent=new Intent(this, StoreActivity_.class);
		if(expireDate!=null){
			String nowStr = new SimpleDateFormat("yyy年MM月dd日").format(new Date());
			// Both strings use the same fixed-width pattern, so string order matches date order.
			// An expiry equal to today counts as expired, and the store then opens without a money
			// extra.
			if(expireDate.compareTo(nowStr)>0){
				intent.putExtra("money", money);
			}
		}
		startActivity(intent);
	}

	@Click
	public void shareV(){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "来自途缘的分享");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "我在途缘获得了￥"+money+"元旅游券，一起来抽奖旅行吧。");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(sendIntent);
	}
}
