/*
 * Fetches the current user's trips and lists them. An empty-state label is shown when none come
 * back. Tapping a row opens the trip screen with that row's id and userId taken from its JSON.
 */
package com.dorriro.travelsns.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.TravelInfoAdapter;
import com.dorriro.travelsns.http.RequestFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_my_travel)
public class MyTravelListActivity extends BaseActivity {
	@ViewById
	ListView travelListV;
	TravelInfoAdapter mAdapter;
	@ViewById
	TextView emptyV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("我的行程");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@OptionsItem
	public void homeSelected() {
		finish();
	}
	
	@AfterViews
	public void init() {
		RequestParams rParam = new RequestParams();
		// The request carries no parameters of its own. The reply's data array decides which
		// branch runs.
		RequestFactory.post("getMyTravelList.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONArray dataArray = json.getJSONArray("data");
					// With zero trips, only the label is shown and no adapter is attached. The
					// non-empty branch leaves the label's visibility untouched.
					if(dataArray.length() == 0) {
						emptyV.setVisibility(View.VISIBLE);
					} else {
						// The adapter is created only for a non-empty reply and gets the whole
						// array in one addData call.
						mAdapter = new TravelInfoAdapter(MyTravelListActivity.this);
						mAdapter.addData(dataArray);
						travelListV.setAdapter(mAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@ItemClick
	public void travelListVItemClicked(JSONObject item) {
		try {
			Intent intent = new Intent(this, TravelInfoActivity_.class);
			// Both id and userId must be present. If either is missing, the exception is printed
			// and the trip screen is not opened.
			intent.putExtra("id", item.getInt("id"));
			intent.putExtra("userId", item.getInt("userId"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
}
