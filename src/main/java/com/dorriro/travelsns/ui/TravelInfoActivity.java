/*
 * Shows one travel plan, fetched by `id` from getTravelDatails.do, and lets the viewer act on it:
 * apply, reply, chat with the owner, open profiles and, for the owner only, cancel the plan.
 * `init` fills `userJson`, `nickname`, `applyArray` and the reply `adapter` from the detail
 * response, and the click handlers read them afterwards. Until that response arrives, `userJson`
 * and `nickname` are null and `applyArray` is empty. The reply input keeps its target in two view
 * tags: the default tag holds the target userId and the `R.id.chat` tag holds the "回复 nickname:"
 * prefix. `reply()` clears these tags, `replyInterf` sets them and `send` reads them.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.TravelReplyAdapter;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ResourceUtil;
import com.dorriro.travelsns.utils.ToastUtil;
import com.dorriro.travelsns.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_travel_details)
public class TravelInfoActivity extends BaseActivity {
	@ViewById
	TextView nameV, genderV, birthV, fromV, toV, wayV, dateV, guideVal,
			gender2V, ageV, countV, payWayV, replyNum, applyNum, daysV, viewPointV, viewPointTextV, guidePayTitle, payVal, payValUnit;
	@ViewById
	TextView notes, remarkLine;
	@ViewById
	ListView replyListV;

	@ViewById
	HorizontalListView applyListV;
	@ViewById
	ImageView iconV, myImg;
	@ViewById
	View panelV;
	@ViewById
	EditText inputV;
	@ViewById
	LinearLayout replyLine, allView;
	@ViewById
	ScrollView scrollV;

	@ViewById
	TextView send;

	String userJson;

	/**
	 * Sent only to the one-off Handler in `init`, whose `handleMessage` never reads `what`.
	 */
	public static final int MSG_LOAD_COMPLETE = 273;

	/**
	 * The plan id. It is sent as "id" for details and as "travelId" for apply, reply and cancel,
	 * and it is passed on to the reply list.
	 */
	@Extra
	public int id;

	/**
	 * The plan owner's id. It is compared with the logged-in user to decide whether to show the
	 * delete menu, and `chat` passes it on.
	 */
	@Extra
	public int userId;

	/**
	 * Filled by the detail response. `chat` passes null if it is tapped before that response
	 * arrives.
	 */
	String nickname;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("出行计划");
	}

	@AfterViews
	public void init() {
		// The content stays hidden until the details are filled in, and the guide-pay fields stay
		// hidden unless needGuide is 1.
		scrollV.setVisibility(View.GONE);
		guidePayTitle.setVisibility(View.GONE);
		payVal.setVisibility(View.GONE);
		payValUnit.setVisibility(View.GONE);
		
		// When the reply bar loses focus it is swapped back for the action panel.
		replyLine.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (!arg1) {
					replyLine.setVisibility(View.INVISIBLE);
					panelV.setVisibility(View.VISIBLE);
				}
			}
		});
		adapter = new TravelReplyAdapter(this);
		adapter.setReplyCallBack(replyInterf);
		replyListV.setAdapter(adapter);
		// `applyAdapter` reads the `applyArray` field, which is still the empty array at this
		// point.
		applyListV.setAdapter(applyAdapter);

		// The footer opens the full reply list and passes the replies loaded so far as a JSON
		// string. That list uses the last reply's id as its paging cursor.
		View moreV = LayoutInflater.from(this).inflate(R.layout.more_text, null);
		moreV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TravelInfoActivity.this, TravelReplyListActivity_.class);
				intent.putExtra("travelId", id);
				intent.putExtra("initData", adapter.getData().toString());
				startActivity(intent);
			}
		});
		replyListV.addFooterView(moreV);

		RequestParams rParam = new RequestParams();
		rParam.put("id", "" + id);
		showLoading();
		RequestFactory.post("getTravelDatails.do", rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONObject resp = (JSONObject) getRespData(json);
					// A null result from `getRespData` closes the screen instead of showing empty
					// fields.
					if (resp == null) {
						finish();
					} else {
						LogX.print(resp.toString());
						JSONObject user = resp.getJSONObject("user");
						userJson = user.toString();
						
						if (user.getString("avatar") != null) {
							AvatarManager.setHttpAvatar(iconV, user.getString("avatar"));
						}
						nickname = user.getString("nickname");
						nameV.setText(nickname);
						genderV.setText(user.getInt("gender") == 1 ? "男" : "女");
						if (user.has("birthdate")) {
							// `getYear` counts from 1900 on both dates, so this is the difference
							// in calendar years, whether or not the birthday has passed this year.
							birthV.setText(new Date().getYear() - new Date(user.getLong("birthdate")).getYear() + "岁");
						} else {
							birthV.setText("");
						}

						// `startDate` is in epoch milliseconds and is formatted in the device's
						// default time zone.
						dateV.setText(new SimpleDateFormat("yyyy年MM月dd日").format(new Date(resp.getLong("startDate"))));
						fromV.setText(resp.getString("fromCity"));
						toV.setText(resp.getString("toCity"));
						wayV.setText(resp.getString("travelWay"));
						guideVal.setText(resp.getInt("needGuide") == 1 ? "是" : "否");
						// The guide fee is shown only when a guide is wanted (needGuide 1).
						if(resp.getInt("needGuide") == 1)
						{
							guidePayTitle.setVisibility(View.VISIBLE);
							payVal.setVisibility(View.VISIBLE);
							payValUnit.setVisibility(View.VISIBLE);
							payVal.setText(""+resp.getInt("guidePay"));
						}
						
						ResourceUtil.combineWayIcon(getApplicationContext(), wayV, resp.getString("travelWay"));

						if (resp.has("intrests")) {
							viewPointV.setText(resp.getString("intrests"));
						} else {
							viewPointTextV.setVisibility(View.GONE);
							viewPointV.setVisibility(View.GONE);
						}

						payWayV.setText(resp.getString("payWay"));
						ageV.setText(resp.getString("findAges"));
						// 1 maps to male and 2 to female; any other value, such as 0, shows "不限".
						int gender = resp.getInt("findGender");
						String g = "不限";
						if (gender == 1) {
							g = "男";
						} else if (gender == 2) {
							g = "女";
						}

						gender2V.setText(g);

						countV.setText(resp.getString("findNum"));
						daysV.setText(resp.getString("days"));

						replyNum.setText("评论(" + resp.getInt("replyCnt") + ")");
						applyNum.setText("想去(" + resp.getInt("applyCnt") + ")");

						if (resp.has("remark")) {
							notes.setText(resp.getString("remark"));
						} else {
							notes.setVisibility(View.GONE);
							remarkLine.setVisibility(View.GONE);
						}

						if (resp.has("pic")) {
							ImageLoader.getInstance().displayImage(RequestFactory.URL_IMG
										+ resp.getString("pic"), myImg);

						} else {
							myImg.setVisibility(View.GONE);
						}

						// The applicants replace the empty list that the adapter showed until now.
						if (resp.has("applyLogList")) {
							// `applyAdapter` reads the field on every call, so setting the adapter
							// again makes the strip reread the new array's length.
							applyArray = resp.getJSONArray("applyLogList");
							applyListV.setAdapter(applyAdapter);
						}

						if (resp.has("replyList")) {
							adapter.setData(resp.getJSONArray("replyList"));
							ViewUtils.adjustListViewHeight(replyListV);
							// Jumps back to the top after the reply list has grown, so the plan
							// header is what shows first.
							scrollV.scrollTo(0, 0);

							// show the content once the reply list height has been laid out
							new Handler() {
								// Runs once, 200 ms after the message is posted.
								public void handleMessage(Message msg) {
									scrollV.setVisibility(View.VISIBLE);
								}
							}.sendEmptyMessageDelayed(MSG_LOAD_COMPLETE, 200);
						} else {
							scrollV.setVisibility(View.VISIBLE);
						}
					}
				} catch (JSONException e) {
					// If a required key is missing, filling stops at that line and `scrollV` stays
					// hidden.
					e.printStackTrace();
				}
			}

			@Override
			protected void handleFailureMessage(Throwable error, String content) {
				super.handleFailureMessage(error, content);
				// Hands the failure body to `BaseActivity.onReqFail`.
				onReqFail(content);
			}
		});
	}
	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the plan's owner gets the delete item.
		if (PreferencesUtil.getUserId() == userId) {
			menu.add(0, R.id.menuDel, 0, "删除").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Opens a one-to-one conversation with the plan's owner.
	 */
	@Click
	public void chat() {
		Intent intent = new Intent(this, SingleConvListActivity_.class);
		intent.putExtra("userId", userId);
		intent.putExtra("nickname", nickname);
		startActivity(intent);
	}
	
	/**
	 * Asks for confirmation first. Only a non-null `getRespData` result shows the cancelled toast
	 * and closes the screen.
	 */
	@OptionsItem(R.id.menuDel)
	public void delete() {
		new AlertDialog.Builder(this)
			.setTitle("提示")
			.setMessage("您确定要取消行程吗?")
			.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				RequestParams rParams = new RequestParams();
				rParams.put("travelId", ""+id);
				showLoading();
				RequestFactory.post("cancelTravel.do", rParams, new JsonHttpResponseHandler(){
					@Override
					public void onSuccess(JSONObject json) {
						Object data = getRespData(json);
						if(data != null){
							ToastUtil.toast("您行程已取消");
							finish();
						}
					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						onReqFail(content);
					}
				});
			}
		}).setNegativeButton("返回", null)
		.create()
		.show();

	}

	/**
	 * On code "ok" the returned applicant entry is appended to `applyArray` and the strip is
	 * redrawn; any other code shows the server's msg. If this runs before the details arrive, the
	 * later detail response replaces the array and drops the appended entry.
	 */
	@Click
	public void apply() {
		RequestParams rParams = new RequestParams();
		rParams.put("travelId", "" + id);
		showLoading();
		RequestFactory.post("applyTravel.do", rParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				try {
					hideLoading();
					if ("ok".equals(json.getString("code"))) {
						ToastUtil.toast("已经发起申请，请等待对方消息");
						applyArray.put(json.getJSONObject("data"));
						applyAdapter.notifyDataSetChanged();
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
			}
		});
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	TravelReplyAdapter adapter;
	JSONArray applyArray = new JSONArray();
	/**
	 * Backs the horizontal applicant strip with `applyArray`. Each `getView` inflates a new row
	 * and ignores the recycled view `arg1`. `getItem` returns the raw JSONObject, which
	 * `applyListVItemClicked` receives.
	 */
	BaseAdapter applyAdapter = new BaseAdapter() {

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.apply_log_item, null);
			ImageView iconV = (ImageView) view.findViewById(R.id.iconV);
			try {
				// If an entry lacks "avatar", the exception is printed and the row is returned
				// without an avatar being set.
				AvatarManager.setHttpAvatar(iconV, applyArray.getJSONObject(arg0).getString("avatar"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return view;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public JSONObject getItem(int arg0) {
			JSONObject item = null;
			try {
				item = applyArray.getJSONObject(arg0);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return item;
		}

		@Override
		public int getCount() {
			return applyArray.length();
		}
	};

	/**
	 * Passes the owner JSON kept from the detail response; it is null if the details have not
	 * arrived yet.
	 */
	@Click
	public void personLy() {
		Intent intent = new Intent(this, PersonInfoSummaryActivity_.class);
		intent.putExtra("userJson", userJson);
		startActivity(intent);
	}

	/**
	 * Tapping your own applicant entry does nothing. For anyone else, the profile is fetched by id
	 * and its "data" object opens the summary screen.
	 */
	@ItemClick
	public void applyListVItemClicked(JSONObject jsonObj) {
		try {
			final int uid = jsonObj.getInt("userId");
			if (uid != PreferencesUtil.getUserId()) {
				// jump to userInfo view
				showLoading();
				RequestParams rParam = new RequestParams();
				rParam.put("profileId", "" + uid);
				RequestFactory.post("getUserInfo.do", rParam, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							hideLoading();
							String data = json.getJSONObject("data").toString();
							Intent intent = new Intent(TravelInfoActivity.this, PersonInfoSummaryActivity_.class);
							intent.putExtra("userJson", data);
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					protected void handleFailureMessage(Throwable error, String content) {
						super.handleFailureMessage(error, content);
						onReqFail(content);
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the input for a top-level comment. Clearing the tags makes `send` post no toUserId and
	 * no prefix.
	 */
	@Click
	public void reply(View view) {
		replyLine.setVisibility(View.VISIBLE);
		panelV.setVisibility(View.INVISIBLE);
		inputV.setTag(null);
		inputV.setHint(null);
	}

	/**
	 * Empty input is ignored. With a target set, the prefix is prepended: replying to nickname "A"
	 * with "hi" sends content "回复 A:hi" plus toUserId.
	 */
	@Click
	public void send(View view) {
		if (!TextUtils.isEmpty(inputV.getText())) {
			RequestParams rParam = new RequestParams();
			// Stays disabled until either callback re-enables it, so a second tap cannot post the
			// same text while the request is open.
			send.setEnabled(false);
			if (inputV.getTag() != null) {
				rParam.put("toUserId", inputV.getTag().toString());
				rParam.put("content", inputV.getTag(R.id.chat) + inputV.getText().toString());
			} else {
				rParam.put("content", inputV.getText().toString());
			}
			rParam.put("travelId", id + "");
			RequestFactory.post("replyTravel.do", rParam, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					send.setEnabled(true);
					try {
						JSONObject data = json.getJSONObject("data");
						// `close` clears the text before the new reply is put at the top of the
						// list.
						close();
						adapter.addToFront(data);
						ViewUtils.adjustListViewHeight(replyListV);
					} catch (JSONException e) {
						// An error keeps the text for another try and shows the server's msg.
						ToastUtil.toast(json.optString("msg"));
						e.printStackTrace();
					}
				}

				@Override
				protected void handleFailureMessage(Throwable error, String content) {
					super.handleFailureMessage(error, content);
					send.setEnabled(true);
					ToastUtil.toast("发送失败，请重试");
				}
			});
		}

	}

	/**
	 * The reply adapter calls this when a reply is tapped. It opens the input and aims it at that
	 * reply's author through the two tags.
	 */
	TravelReplyAdapter.ReplyMembInterf replyInterf = new TravelReplyAdapter.ReplyMembInterf() {

		@Override
		public void reply(JSONObject json) {
			replyLine.setVisibility(View.VISIBLE);
			panelV.setVisibility(View.INVISIBLE);
			try {
				inputV.setTag(json.getInt("userId"));
				String r = "回复 " + json.getString("nickname") + ":";
				inputV.setHint(r);
				inputV.setTag(R.id.chat, r);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Hides the keyboard, swaps the panel back and clears the text. The target tags are left as
	 * they are; `reply()` or `replyInterf` resets them when the input is next opened.
	 */
	@Click
	public void close() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputV.getWindowToken(), 0);

		replyLine.setVisibility(View.INVISIBLE);
		panelV.setVisibility(View.VISIBLE);
		inputV.setText(null);
	}

}
