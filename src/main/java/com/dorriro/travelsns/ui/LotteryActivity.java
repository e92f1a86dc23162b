/*
 * Runs a lottery wheel. When the screen is shown, it asks the server how many lottery tickets the
 * user holds. Each press of start spends one ticket in the local count and asks the server to draw
 * a prize. The drawn index picks the wheel's stop angle, and the content view spins there over
 * eight seconds before a dialog reports a win or a loss. count, gift and preCount are shared by
 * the click handler and the response and animation callbacks.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.http.RequestFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_lottery)
public class LotteryActivity extends BaseActivity {
	@ViewById
	View content;
	@ViewById
	TextView chance, start;

	/**
	 * Tickets left, as shown in the chance text; set from the server in init and lowered by one on
	 * each press of start.
	 */
	int count = 0;
	int gift = 0;
	/**
	 * Ticket count just before the latest press, so a value of 1 means that press spent the last
	 * ticket.
	 */
	int preCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("幸运大抽奖");
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@AfterViews
	public void init() {
		// 从接口获取抽奖次数
		RequestParams rParam = new RequestParams();
		RequestFactory.post("getChance.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject resp) {
				try {
					// The start button is enabled only here, and only when the server reports at
					// least one ticket; a missing or non-integer data field leaves count at 0 and
					// the button untouched.
					count = resp.getInt("data");
					chance.setText("您共有" + count + "张抽奖券");
					if (count > 0) {
						start.setEnabled(true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Click
	public void start() {
		RequestParams rParam = new RequestParams();
		RequestFactory.post("lotteryRoll.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject resp) {
				try {
					// data is used as an index into gifts, which has entries only for 0 to 3. For
					// example, data 2 maps to slot 4, giving 4*36+3615 = 3759 degrees.
					gift = resp.getInt("data");
					// The wheel stops at the slot of the prize the server drew (index 0: nothing). Slot 0
					// spins 3615 degrees and slot 7 spins 7*36+3615 = 3867 degrees.
					int[] gifts = { 0, 2, 4, 7 };

					// 只接受4种概率结果
					int degree = gifts[gift] * 36 + 3615;

					RotateAnimation ra = new RotateAnimation(0, degree, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);

					ra.setInterpolator(LotteryActivity.this, android.R.interpolator.accelerate_decelerate);
					ra.setDuration(8000);
					// Keeps the wheel at its final angle after the spin, so it does not snap back
					// to 0.
					ra.setFillAfter(true);
					ra.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							String text = gift > 0 ? "恭喜您，抽中啦！" : "真可惜，差一点就抽中啦！";
							// preCount was taken at the press, so the extra hint is added only
							// when a losing draw used the last ticket.
							if (gift == 0 && preCount == 1) {
								text += "别灰心，签到满7次可以再获得一张抽奖券哦";
							}
							new AlertDialog.Builder(LotteryActivity.this).setTitle("抽奖结果").setMessage(text).setPositiveButton("确定", null)
									.create().show();
						}
					});
					content.startAnimation(ra);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// These steps run right after the request is posted, without waiting for the draw
		// response. Example: with 1 ticket, preCount becomes 1, count becomes 0, the text shows 0
		// and the button is disabled.
		preCount = count;
		count--;
		chance.setText("您共有" + count + "张抽奖券");
		if (count == 0) {
			start.setEnabled(false);
		}
	}
}
