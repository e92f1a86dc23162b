/*
 * Shows all replies to one travel plan and lets the user post more. The list starts from the
 * `initData` JSON array handed over by the detail screen. It then loads older pages when the user
 * pulls from the bottom. `lastReplyId`, the id of the last reply shown, is the paging cursor
 * shared by `init` and `loadMore`. The activity is its own reply callback, so tapping a reply
 * targets that reply's author in the same tag scheme as the detail screen.
 */
package com.dorriro.travelsns.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.TravelReplyAdapter;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_travel_reply_list)
public class TravelReplyListActivity extends BaseActivity implements TravelReplyAdapter.ReplyMembInterf {
	@Extra
	public int travelId;
	
	/**
	 * A JSON array string. If it is not valid JSON, the list stays empty and no page is requested.
	 */
	@Extra
	public String initData;
	
	TravelReplyAdapter adapter;
	
	@ViewById
	PullToRefreshListView pullListV;
	
	@ViewById
	LinearLayout replyLine;
	
	@ViewById
	EditText inputV;
	
	@ViewById
	TextView send;
	
	@AfterViews
	public void init()
	{
		setTitle("更多评论");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		adapter = new TravelReplyAdapter(this);
		adapter.setReplyCallBack(this);
		pullListV.setAdapter(adapter);
		// Only pulling from the bottom triggers a refresh, and that refresh always means "load
		// older".
		pullListV.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		
		pullListV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadMore();				
			}
		});
		try
		{
		JSONArray data = new JSONArray(initData);
		adapter.setData(data);
		
		// With no seed replies the cursor stays 0. A later pull then ends at once without a
		// request.
		if(data.length() > 0){
			lastReplyId = data.getJSONObject(data.length() - 1).getInt("id");
			// Fetches the page after the seed straight away.
			loadMore();
		}
		
		}catch(JSONException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menuPub, 0, "评论").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Nothing else in this screen makes `replyLine` visible, so tapping a reply only sets the
	 * target once this has opened the line.
	 */
	@OptionsItem(R.id.menuPub)
	public void menuPub() {
		replyLine.setVisibility(View.VISIBLE);
		inputV.setTag(null);
		inputV.setHint(null);
	}
	
	/**
	 * 0 means no cursor yet. Otherwise it is the id of the last reply loaded, sent as "replyId" to
	 * get the next page.
	 */
	public int lastReplyId;
	
	public void loadMore(){
		RequestParams rParams = new RequestParams();
		rParams.put("travelId", ""+travelId);
		// 0 means there is no cursor yet, so no request is made and the pull ends at once.
		if(lastReplyId != 0){
			rParams.put("replyId", ""+lastReplyId);
			RequestFactory.post("getTravelReplyList.do", rParams, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(JSONObject json) {
					try
					{
						pullListV.onRefreshComplete();
						
						JSONArray moreData = json.getJSONArray("data");
						// The page is appended, and the cursor moves to the page's last id. An
						// empty page keeps the old cursor, so the next pull asks from the same
						// point again.
						adapter.addData(moreData);
						if(moreData.length() > 0){
							lastReplyId = moreData.getJSONObject(moreData.length() - 1).getInt("id");
						}else{
							ToastUtil.toast("没有数据了");
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}

				@Override
				protected void handleFailureMessage(Throwable error, String content) {
					super.handleFailureMessage(error, content);
					pullListV.onRefreshComplete();
					ToastUtil.toast("加载失败，请重试");
				}
			});
		}else{
			pullListV.onRefreshComplete();
		}
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@Override
	public void reply(JSONObject json) {
		try {
			inputV.setTag(json.getInt("userId"));
			String r = "回复 " + json.getString("nickname") + ":";
			inputV.setHint(r);
			inputV.setTag(R.id.chat, r);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Click
	public void send(View view) {
		if (!TextUtils.isEmpty(inputV.getText())) {
			RequestParams rParam = new RequestParams();
			send.setEnabled(false);
			if (inputV.getTag() != null) {
				rParam.put("toUserId", inputV.getTag().toString());
				rParam.put("content", inputV.getTag(R.id.chat) + inputV.getText().toString());
			} else {
				rParam.put("content", inputV.getText().toString());
			}
			
			rParam.put("travelId", travelId + "");
			RequestFactory.post("replyTravel.do", rParam, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject json) {
					send.setEnabled(true);
					
					try {
						JSONObject data = json.getJSONObject("data");
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(inputV.getWindowToken(), 0);
						
						// Resetting the tags makes the next message a top-level comment unless
						// another reply is tapped.
						inputV.setTag(null);
						inputV.setHint(null);
						inputV.setText(null);
						
						adapter.addToFront(data);
						// The new reply is put at the front, and the list jumps to it.
						pullListV.getRefreshableView().setSelection(0);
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

}
