/*
 * Lists users met nearby. On create it posts the current GlobalVar coordinates and the userIds
 * extra to the server and shows the returned array through MeetAdapter. Tapping a row opens that
 * user's summary, passing the row's JSON as text.
 */
package com.dorriro.travelsns.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.adapter.MeetAdapter;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.GlobalVar;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public class MeetUserListActivity extends SherlockListActivity {
    @Extra
    String userIds;
    MeetAdapter mAdapter;
    double lng, lat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("擦肩而过");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadMeetPeople();
    }

    @OptionsItem
    public void homeSelected() {
        finish();
    }

    private void loadMeetPeople() {
        RequestParams rParam = new RequestParams();

        // The coordinates are sent as strings built from GlobalVar's doubles, not from this
        // class's lat and lng fields.
        rParam.put("lat", GlobalVar.lat + "");
        rParam.put("lng", GlobalVar.lng + "");
        rParam.put("userIds", userIds);

        RequestFactory.post("getMeetUserList.do", rParam, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    // If data is missing or not an array, the JSONException is logged, no adapter
                    // is set and the list stays empty.
                    JSONArray data = json.getJSONArray("data");
                    mAdapter = new MeetAdapter(MeetUserListActivity.this, data);

                    setListAdapter(mAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(this, PersonInfoSummaryActivity_.class);
        // Relies on the adapter's getItem returning the row's JSONObject, whose string form is
        // passed as userJson instead of a bare user id.
        intent.putExtra("userJson", ((JSONObject) getListAdapter().getItem(position)).toString());
        startActivity(intent);
    }
}
