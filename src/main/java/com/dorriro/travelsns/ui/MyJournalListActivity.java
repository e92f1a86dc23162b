/*
 * Loads the current user's travel journals from the server into a list and switches an empty-state
 * label on or off to match the result. init sets the title and starts the request. Tapping a row
 * passes that row's whole JSON object as a string to the journal details screen.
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
import com.dorriro.travelsns.adapter.HotArticleAdapter;
import com.dorriro.travelsns.http.RequestFactory;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的游记
 * 
 */
@EActivity(R.layout.activity_my_journal_list)
public class MyJournalListActivity extends BaseActivity {

	@ViewById
	ListView listV;
	
	@ViewById
	TextView emptyV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@OptionsItem
	public void homeSelected() {
		finish();
	}
	
	@AfterViews
	public void init() {
		setTitle("我的游记");
		
		// The request runs asynchronously. The list stays without an adapter until the reply
		// arrives.
		getMyJournalList();
	}
	
	@ItemClick
	public void listVItemClicked(JSONObject item) {
		Intent intent = new Intent(this, JournalDetailsActivity_.class);
		// The details screen receives the full item, so no further lookup by id happens here.
		intent.putExtra("dataStr", item.toString());
		startActivity(intent);
	}
	
	private void getMyJournalList() {
		RequestParams rParam = new RequestParams();
		RequestFactory.post("getMyJournalList.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONArray dataArray = json.getJSONArray("data");
					// A new adapter is built and attached on every reply, including an empty one.
					HotArticleAdapter adapter = new HotArticleAdapter(MyJournalListActivity.this);
					adapter.setData(dataArray);
					listV.setAdapter(adapter);
					// The label is shown for zero items and hidden otherwise, so it matches the
					// latest reply. A missing data key throws before either branch runs.
					if(dataArray.length() == 0) {
						emptyV.setVisibility(View.VISIBLE);
					} else {
						emptyV.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

}
