/*
 * Shows a pull-to-refresh list of travel journals, backed by a local ORMLite table that is merged
 * with entries fetched from the server. init() wires up the views and fills the list from the
 * database, and refresh() posts the current city together with the date range of the stored
 * entries. On success it inserts the returned items and re-queries the table, so the adapter is
 * only ever fed from local storage. The static shouldRefresh flag makes onResume fetch from the
 * server once, until the flag is set true again. An options-menu item opens the publishing screen.
 */
package com.dorriro.travelsns.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.JournalAdapter;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.JournalItem;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.PubJournalActivity_;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.LogX;
import com.dorriro.travelsns.utils.PreferencesUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.activity_journal_list)
public class JournalListFragment extends SherlockFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Public and static, so any code can request a server refresh on this fragment's next
	 * onResume.
	 */
	public static boolean shouldRefresh=true;
	@OrmLiteDao(helper = DataHelper.class, model = JournalItem.class)
	RuntimeExceptionDao<JournalItem, Integer> journalItemDao;
	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	JournalAdapter mAdapter;
	@ViewById
	PullToRefreshListView pullListV;
	ListView mListV;
	List<JournalItem> data = new ArrayList<JournalItem>();
	UserInfo userInfo;
	/**
	 * Indate bounds of the locally stored journals, sent with each refresh; both stay 0 while the
	 * table is empty.
	 */
	long minDate, maxDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu would not be called.
		setHasOptionsMenu(true);
	}

	@AfterViews
	public void init() {
		// Loaded first because the adapter built below is constructed with it.
		userInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());

		mListV = pullListV.getRefreshableView();
		pullListV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Update the LastUpdatedLabel
				String label = DateUtils.formatDateTime(getActivity()
						.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refresh();
			}
		});

		mAdapter = new JournalAdapter(getActivity(), userInfo);
		mAdapter.setJournalDao(journalItemDao);
		mListV.setAdapter(mAdapter);
		mListV.setOnItemClickListener(this);
		// Runs after mAdapter is assigned, since loadLocalData calls mAdapter.setData.
		loadLocalData();
	}

	private void loadLocalData() {
		try {
			// Sorts newest first, so the first row holds the largest indate and the last row the
			// smallest.
			data = journalItemDao.queryBuilder().orderBy("indate", false)
					.query();
			if (data.size() > 0) {
				// Example: indates 300, 200, 100 give minDate 100 and maxDate 300.
				minDate = data.get(data.size() - 1).indate;
				maxDate = data.get(0).indate;
			}
			// Replaces the adapter's list with the fresh query result instead of appending to it.
			mAdapter.setData(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void refresh() {
		RequestParams rParam = new RequestParams();
		rParam.put("city", GlobalVar.currentCity);
		rParam.put("minDate", minDate + "");
		rParam.put("maxDate", maxDate + "");
		RequestFactory.post("getJournalList.do", rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						// Called before parsing in both callbacks so the pull header stops
						// spinning even if the JSON is bad.
						pullListV.onRefreshComplete();
						try {
							JSONArray array = json.getJSONArray("data");
							if (array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject jobj = array.getJSONObject(i);
									JournalItem item = JournalItem
											.fromJSON(jobj);
									// ORMLite skips an item whose id already exists, so entries
									// returned again are not duplicated.
									journalItemDao.createIfNotExists(item);
								}
								// The table is re-queried only when something arrived; an empty
								// array leaves the list and date bounds as they were.
								loadLocalData();
							}
							LogX.print(array.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						pullListV.onRefreshComplete();
						super.onFailure(error, content);
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		if (shouldRefresh) {
			// Cleared before the request, so further resumes do not fetch again.
			shouldRefresh=false;
			refresh();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Drops items added by the host activity or other fragments so only this fragment's item
		// is shown.
		menu.clear();
		MenuItem pubItem = menu.add("发布");
		pubItem.setIcon(R.drawable.btn_write_nor)
				.setIntent(new Intent(getActivity(),PubJournalActivity_.class))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}
}
