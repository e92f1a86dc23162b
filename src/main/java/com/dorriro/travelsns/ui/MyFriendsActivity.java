/*
 * Shows the current user's friends in a list loaded from one server call. Tapping a row opens a
 * profile summary marked as a friend, passing the row's JSON with its friendId copied into userId.
 */
package com.dorriro.travelsns.ui;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.MeetAdapter;
import com.dorriro.travelsns.http.RequestFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_myfriends)
public class MyFriendsActivity extends BaseActivity {
	@ViewById
	ListView listV;
	MeetAdapter mAdapter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("我的伙伴");
	}
	@OptionsItem
	public void homeSelected() {
		finish();
	}
	
	@AfterViews
	public void init() {
		RequestParams rParam = new RequestParams();
		// No parameters are added here. The reply's data array is handed whole to the adapter.
		RequestFactory.post("getMyFriends.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					// A missing data key throws, and the list keeps its previous adapter or stays
					// empty.
					mAdapter = new MeetAdapter(MyFriendsActivity.this, json.getJSONArray("data"));
					// Called on the new adapter before it is attached to the list.
					mAdapter.disableDistance();
					listV.setAdapter(mAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@ItemClick
	public void listVItemClicked(JSONObject user) {
		Intent intent = new Intent(this, PersonInfoSummaryActivity_.class);
		// The receiving screen gets the user as a JSON string plus this flag, not as separate
		// fields.
		intent.putExtra("isFriend", true);
		try {
			int friendId = user.getInt("friendId");
			// put overwrites any existing userId, so the profile is keyed by the friend's id. If
			// friendId is absent, the object is sent unchanged.
			user.put("userId", friendId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtra("userJson", user.toString());
        startActivity(intent);
	}
}
