/*
 * Lists local service offers from the server, filtered by city and gender. The city comes from a
 * two-pane dialog: the provinces and the cities of the chosen province are read from the local
 * database. The gender comes from a string-array dialog. Each pick stores its filter in cityVal or
 * gender and calls getServiceList again, which replaces the list adapter. Tapping a row opens a
 * person summary with that entry's userId and mobile. An options-menu item opens
 * LocalIdentityActivity.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.LocalServiceAdapter;
import com.dorriro.travelsns.adapter.MyArrayAdapter;
import com.dorriro.travelsns.db.City;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Province;
import com.dorriro.travelsns.http.RequestFactory;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_dipei_list)
public class LocalServiceListActivity extends BaseActivity implements
		OnItemClickListener {

	@OrmLiteDao(helper = DataHelper.class, model = City.class)
	RuntimeExceptionDao<City, Integer> cityDao;
	@OrmLiteDao(helper = DataHelper.class, model = Province.class)
	RuntimeExceptionDao<Province, Integer> provinceDao;
	@ViewById
	TextView cityV;
	@ViewById
	PullToRefreshListView pullListV;
	LocalServiceAdapter mAdapter;
	/**
	 * Index chosen in the gender dialog; 0, the default and the first array entry, sends no gender
	 * filter.
	 */
	int gender;
	/**
	 * City filter; null, the default or the "不限" choice, sends no city.
	 */
	String cityVal;
	ArrayAdapter<String> cAdapter;
	AlertDialog cityDialog;
	/**
	 * Provinces loaded when the city dialog opens; the province click handler indexes it by list
	 * position, so its order must match the adapter's.
	 */
	List<Province> pData;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTitle("地陪服务");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent intent = new Intent(this, LocalIdentityActivity_.class);
		// The intent targets LocalIdentityActivity_, the subclass AndroidAnnotations generates, so
		// the menu item starts that screen directly.
		menu.add("我要做地陪").setIntent(intent).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@AfterViews
	public void init() {
		pullListV.setOnItemClickListener(this);
		getServiceList();
	}

	/**
	 * Sends only the filters that are set. On success a new adapter is built from the response's
	 * "data" array, so each call fully replaces the list. The "code" field is not checked here.
	 */
	private void getServiceList() {
		RequestParams rParam = new RequestParams();
		if (cityVal != null) {
			rParam.put("city", cityVal);
		}
		if (gender != 0) {
			rParam.put("gender", gender + "");
		}
		RequestFactory.post("getLocalService.do", rParam,
				new JsonHttpResponseHandler() {
					public void onSuccess(org.json.JSONObject resp) {
						try {
							JSONArray data = resp.getJSONArray("data");
							mAdapter = new LocalServiceAdapter(
									LocalServiceListActivity.this, data);
							pullListV.setAdapter(mAdapter);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					};
				});
	}

	@Click
	public void cityV() {
		// The field is kept in tv because the local view named cityV below hides it.
		final TextView tv = cityV;
		View cityV = LayoutInflater.from(this).inflate(R.layout.select_city,
				null);

		final ListView pListV = (ListView) cityV.findViewById(R.id.provinceListV);
		final ListView cListV = (ListView) cityV.findViewById(R.id.cityListV);
		try {
			// Provinces are sorted by their "sort" column, and names are copied in that same
			// order, so position i in the list is pData.get(i).
			pData = provinceDao.queryBuilder().orderBy("sort", true).query();
			String[] provinces = new String[pData.size()];
			for (int i = 0; i < pData.size(); i++) {
				provinces[i] = pData.get(i).name;
			}

			MyArrayAdapter<String> pAdapter = new MyArrayAdapter<String>(this,
					R.layout.province_text, provinces);
			pListV.setAdapter(pAdapter);
			// Fills the city pane with the first province's cities so both panes have content when
			// the dialog opens.
			setCities(cListV, pData.get(0).proId);
		} catch (SQLException e) {

			e.printStackTrace();
		}

		pListV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				((MyArrayAdapter) parent.getAdapter()).setCheckedPosition(position);
				((MyArrayAdapter) parent.getAdapter()).notifyDataSetChanged();

				try {
					// Marks the tapped province as checked and reloads the city pane with that
					// province's proId.
					setCities(cListV, pData.get(position).proId);
				} catch (SQLException e) {
					e.printStackTrace();
				}

			}
		});
		pListV.setSelection(0);
		cityDialog = new AlertDialog.Builder(this).setTitle("请选择城市").setView(
				cityV).setNegativeButton("取消", null).create();

		cityDialog.show();
		cListV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long arg3) {
				// Removes every "市" from the tapped name before showing and sending it, e.g. "杭州市"
				// becomes "杭州".
				String city = ((TextView) view).getText().toString().replaceAll(
						"市", "");
				tv.setText(city);
				if (city.equals("不限")) {
					cityVal = null;
				} else {
					cityVal = city;
				}
				// Closes the dialog, then fetches the list with the new city filter.
				cityDialog.cancel();
				getServiceList();
			}
		});

	}

	/**
	 * Loads the cities whose proId matches, ordered by "sort", into a new adapter that replaces
	 * the city pane's contents.
	 */
	private void setCities(ListView cListV, int proId) throws SQLException {
		List<City> cData = cityDao.queryBuilder().orderBy("sort", true).where()
				.eq("proId", proId).query();
		String[] cities = new String[cData.size()];
		for (int i = 0; i < cData.size(); i++) {
			cities[i] = cData.get(i).name;
		}
		cAdapter = new ArrayAdapter<String>(this, R.layout.city_text, cities);
		cListV.setAdapter(cAdapter);
	}

	@Click
	public void genderV(View view) {
		final TextView tv = (TextView) view;
		final String[] genders = getResources().getStringArray(R.array.sexuality);
		new AlertDialog.Builder(this).setTitle("请选择性别").setItems(
				R.array.sexuality, new OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						// The array index itself is stored as the gender filter, so choosing the
						// first entry clears it.
						gender = which;
						tv.setText(genders[which]);
						getServiceList();
					}

				}).setNegativeButton("取消", null).create().show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Adapter items are JSONObjects; a missing "userId" or "mobile" throws, is caught, and no
		// screen opens.
		JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
		try {
			int userId = obj.getInt("userId");
			Intent intent = new Intent(this, PersonInfoSummaryActivity_.class);
			intent.putExtra("userId", userId);
			intent.putExtra("mobile", obj.getString("mobile"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
