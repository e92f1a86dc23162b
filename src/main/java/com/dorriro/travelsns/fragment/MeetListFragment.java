/*
 * Lists nearby people by posting the global latitude and longitude to the server. The request runs
 * once the view is created and again whenever the refresh menu item is chosen. Each successful
 * response replaces the list adapter with a new MeetAdapter built from the returned "data" array.
 * Tapping a row opens the person summary screen and passes that row's JSON along as a string
 * extra.
 */
package com.dorriro.travelsns.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.MeetAdapter;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.PersonInfoSummaryActivity_;
import com.dorriro.travelsns.utils.GlobalVar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list of nearby people, loaded from the server by the current location.
 */
@EFragment
public class MeetListFragment extends SherlockListFragment {

    MeetAdapter mAdapter;
    double lat,lng;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the refresh item in onCreateOptionsMenu is added.
        setHasOptionsMenu(true);
    }

    @AfterViews
    public void init(){
        loadNearbyPeople();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items from the activity or other fragments before adding the refresh item.
        menu.clear();
        MenuItem refreshItem=menu.add(Menu.NONE, R.id.menuRefresh, Menu.NONE,"刷新");
        refreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menuRefresh:
                loadNearbyPeople();
                break;
        }
        // The super result is returned for every item, including the handled refresh.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = new Intent(getActivity(), PersonInfoSummaryActivity_.class);
        // Assumes the adapter's getItem yields a JSONObject per row; its string form is sent as
        // the "userJson" extra.
        intent.putExtra("userJson", ((JSONObject) getListAdapter().getItem(position)).toString());
        startActivity(intent);
    }

    private void loadNearbyPeople() {

        RequestParams rParam = new RequestParams();
        // Coordinates come from GlobalVar and are sent as decimal strings.
        rParam.put("lng", GlobalVar.lng + "");
        rParam.put("lat", GlobalVar.lat + "");
        RequestFactory.post("getNearbyPeople.do", rParam,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            JSONArray data = json.getJSONArray("data");
                            // A new adapter is built on every success rather than updating the old
                            // one; a missing "data" key lands in the catch and leaves the list
                            // unchanged.
                            mAdapter = new MeetAdapter(getActivity(), data);
                            setListAdapter(mAdapter);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
}
