/*
 * Shows a paged list of travel posts from the server, filtered by departure city, destination
 * city, gender and age. init restores the saved departure city, sets up a pull-to-refresh list and
 * starts the first load. Pulling from the top asks for newer posts and pulling from the bottom
 * asks for older ones, using maxDate and minDate as the bounds. searchTravel posts the same
 * filters but replaces the whole list after a filter changes. Province and city choices come from
 * local ORMLite tables, and a true shouldRefresh makes onResume reload once.
 */
package com.dorriro.travelsns.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.MyArrayAdapter;
import com.dorriro.travelsns.adapter.TravelInfoAdapter;
import com.dorriro.travelsns.db.City;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Province;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.PubTravelActivity_;
import com.dorriro.travelsns.ui.TravelInfoActivity_;
import com.dorriro.travelsns.utils.ToastUtil;

import java.sql.SQLException;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
@EFragment(R.layout.activity_travel)
public class TravelListFragment extends SherlockFragment {
	
	@ViewById LinearLayout filterBar;
	@ViewById PullToRefreshListView pullListV;
	/**
	 * The plain ListView inside pullListV, taken in init; the adapter and item clicks are set on
	 * it.
	 */
	ListView travelListV;
	
	TravelInfoAdapter mAdapter;
	
	@ViewById TextView fromV;
	@ViewById TextView toV;
	
	/**
	 * A null value or "不限" sends no filter for that field; for gender only values above 0 are
	 * sent.
	 */
	String fromCity,toCity;
	int gender;
	String age;
	protected ProgressDialog mProgressDialog;
	
	//数据库
	@OrmLiteDao(helper = DataHelper.class, model = Province.class)
	RuntimeExceptionDao<Province, Integer> provinceDao;
	@OrmLiteDao(helper = DataHelper.class, model = City.class)
	RuntimeExceptionDao<City, Integer> cityDao;
	
	/**
	 * Provinces from the last opened city dialog, in sort order; a province click uses its
	 * position as an index here, so the order must match the names shown.
	 */
	List<Province> pData;
	
	ArrayAdapter<String> cAdapter;
	
	/**
	 * Kept in a field so the city list's click handler can close the dialog after a choice.
	 */
	AlertDialog cityDialog;
		
	//是否刷新
	public static boolean shouldRefresh = false;
	
	/**
	 * A null or empty message becomes the default loading text; each call builds a new dialog and
	 * stores it in mProgressDialog.
	 */
	public void showLoading(String msg) {
		if("".equals(msg)||msg==null)
			msg = "正在加载...";
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}
	
	public void showLoading() {
		showLoading(null);
	}
	
	/**
	 * Dismisses only when a dialog was created and still has a window.
	 */
	public void hideLoading() {
		if(mProgressDialog!=null&&mProgressDialog.getWindow()!=null) 
			mProgressDialog.dismiss();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the options menu callback below is never called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing first leaves the publish entry as the only item in the menu.
		menu.clear();
		// The intent is attached to the item, so selecting it starts PubTravelActivity_ with no
		// item-selection handler here.
		menu.add("发布")
		.setIcon(R.drawable.btn_write_nor)
		.setIntent(new Intent(getActivity(),PubTravelActivity_.class)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(shouldRefresh) {
			shouldRefresh = false;
			loadData(true);
		}
	}
	
	@AfterViews public void init() {
		// chosenCity is written by the city dialog when a departure city is picked and removed
		// when "不限" is picked.
		SharedPreferences sp = getActivity().getSharedPreferences("cookies", Context.MODE_PRIVATE);
		String chosenCity = sp.getString("chosenCity", null);
		if(chosenCity!=null) {
			fromCity = chosenCity;
			fromV.setText("从"+fromCity);
		}
		
		travelListV = pullListV.getRefreshableView();
		mAdapter = new TravelInfoAdapter(getActivity());
		travelListV.setAdapter(mAdapter);
		
		
		// BOTH lets the list be pulled from the top and from the bottom; onRefresh tells the two
		// apart by the current mode.
		pullListV.setMode(Mode.BOTH);
		
		pullListV.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				// Only a top pull updates the last-updated label; a bottom pull loads older posts.
				if(pullListV.getCurrentMode()==Mode.PULL_FROM_START) {
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
					loadData(true);
				}else if(pullListV.getCurrentMode()==Mode.PULL_FROM_END) {
					loadData(false);
				}
			}
		});
		loadData(true);
		
		travelListV.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),TravelInfoActivity_.class);
				// Adapter items are JSONObjects; if id or userId is missing the exception is
				// logged and the activity still starts with whatever extras were set.
				JSONObject json = (JSONObject) parent.getAdapter().getItem(position);
				try {
					intent.putExtra("id", json.getInt("id"));
					intent.putExtra("userId", json.getInt("userId"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				startActivity(intent);
			}
		});
	}
	
	/**
	 * indate of the newest and oldest loaded posts; 0 means no bound is known yet, so none is
	 * sent.
	 */
	long maxDate = 0;
	long minDate = 0;
	private void loadData(final boolean isHeader) {
		RequestParams rParam = new RequestParams();
		if(fromCity!=null&&!"不限".equals(fromCity)) 
			rParam.put("fromCity", fromCity);
		if(toCity!=null&&!"不限".equals(toCity))
			rParam.put("toCity", toCity);
		if(gender>0)
			rParam.put("gender", gender+"");
		if(age!=null&&!"不限".equals(age))
			rParam.put("age", age);
		
		// A top pull sends maxDate and a bottom pull sends minDate; on the first load both are 0
		// and neither is sent.
		if(isHeader) {
			if(maxDate!=0)
				rParam.put("maxDate",maxDate+"");
		}else if(minDate!=0) {
			rParam.put("minDate",minDate+"");
		}
		
		RequestFactory.post("getTravelList.do",rParam, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject resp) {
				try {
					JSONArray array = resp.getJSONArray("data");
					if(array.length()>0) {
						// Example: a batch with indate 300, 200, 100 gives maxDate 300 and minDate
						// 100; a bottom batch only moves minDate.
						if(isHeader) {
							mAdapter.addData(array);
							maxDate = array.getJSONObject(0).getLong("indate");
							minDate = array.getJSONObject(array.length()-1).getLong("indate");
						}else {
							minDate = array.getJSONObject(array.length()-1).getLong("indate");
							mAdapter.appendData(array);
						}
					}else {
						// An empty batch leaves both bounds as they were.
						ToastUtil.toast("没有数据了");
					}
					// onRefreshComplete runs on success, on JSON error and on failure, so the pull
					// indicator always stops.
					pullListV.onRefreshComplete();
				} catch (JSONException e) {
					e.printStackTrace();
					pullListV.onRefreshComplete();
				}
			}

			@Override
			protected void handleFailureMessage(Throwable error, String content) {
				super.handleFailureMessage(error, content);
				pullListV.onRefreshComplete();
			}
		});
	}
	 
	/**
	 * Serves both the departure and destination labels; the view id picks the dialog title word
	 * and the label prefix.
	 */
	@Click({R.id.fromV,R.id.toV}) public void selectCity(View view) {
		final TextView tv = (TextView) view;
		String what;
		String str;
		if(tv.getId()==R.id.fromV) {
			what="出发";
			str = "从";
		}else {
			what = "到达";
			str="到";
		}
		
			
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		 View cityV = mInflater.inflate(R.layout.select_city, null);
		final ListView pListV = (ListView) cityV.findViewById(R.id.provinceListV);
		final ListView cListV = (ListView) cityV.findViewById(R.id.cityListV);
		
		try {
			// The city list opens with the first province's cities, so at least one province row
			// is needed here.
			pData = provinceDao.queryBuilder().orderBy("sort", true).query();
			String pNames[] = new String[pData.size()];
			for (int i = 0; i < pData.size(); i++) {
				pNames[i] = pData.get(i).name;
			}
			MyArrayAdapter<String> pAdapter = new MyArrayAdapter<String>(getActivity(), R.layout.province_text, pNames);
			pListV.setAdapter(pAdapter);
			setCities(cListV,pData.get(0).proId);
		}catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Marks the clicked province as checked, redraws the list and swaps the city list for that
		// province.
		pListV.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				((MyArrayAdapter<String>)parent.getAdapter()).setCheckedPosition(position);
				((MyArrayAdapter<String>)parent.getAdapter()).notifyDataSetChanged();
				
				try {
					setCities(cListV,pData.get(position).proId);
				}catch (SQLException e) {
					e.printStackTrace();
				}
			}
		});
		pListV.setSelection(0);
		// Final copy so the city click handler can tell departure from destination.
		final String str1 = str;
		cityDialog = new AlertDialog.Builder(getActivity())
		.setTitle("请选择"+what+"城市")
		.setView(cityV)
		.setNegativeButton("取消", null)
		.create();
		cityDialog.show();
		
		cListV.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Every "市" is removed from the picked name, so "北京市" becomes "北京".
				String city = ((TextView)view).getText().toString().replaceAll("市", "");
				
				// Only a departure choice is saved; picking "不限" clears the whole "cookies"
				// preferences file, not just chosenCity.
				if(str1.equals("从")) {
					fromCity = city;
					if(!fromCity.equals("不限")) {
						SharedPreferences sp = getActivity().getSharedPreferences("cookies", Context.MODE_PRIVATE);
						sp.edit().putString("chosenCity", fromCity).commit();
					}else {
						SharedPreferences sp = getActivity().getSharedPreferences("cookies", Context.MODE_PRIVATE);
						sp.edit().clear().commit();
					}
				}else
					toCity = city;
				
				// The label shows prefix plus city, for example "从北京".
				city = str1 + city;
				tv.setText(city);
				cityDialog.cancel();
				
				searchTravel();
			}
		});
	}
	
	//根据省份id查询市
	private void setCities(ListView cListV,int proId) throws SQLException {
		List<City> cData = cityDao.queryBuilder().orderBy("sort", true).where().eq("proId", proId).query();
		String cNames[] = new String[cData.size()];
		for (int i = 0; i < cData.size(); i++) {
			cNames[i] = cData.get(i).name;
		}
		cAdapter = new ArrayAdapter<String>(getActivity(), R.layout.city_text, cNames);
		cListV.setAdapter(cAdapter);
	}
	
	/**
	 * The chosen index becomes gender, so index 0 of the sexuality array sends no gender filter.
	 */
	@Click public void genderV(View view) {
		final TextView tv = (TextView) view;
		final String genders[] = getResources().getStringArray(R.array.sexuality);
		new AlertDialog.Builder(getActivity())
		.setTitle("请选择性别")
		.setItems(R.array.sexuality, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				gender = which;
				tv.setText(genders[which]);
				searchTravel();
			}
		})
		.setNegativeButton("取消", null)
		.create().show();
	}
	
	/**
	 * age holds the text of the chosen entry; choosing "不限" sends no age filter.
	 */
	@Click public void ageV(View view) {
		final TextView tv = (TextView) view;
		final String ages[] = getResources().getStringArray(R.array.ages);
		new AlertDialog.Builder(getActivity())
		.setTitle("请选择年龄段")
		.setItems(R.array.ages, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				age =ages[which];
				tv.setText(ages[which]);
				searchTravel();
			}
		})
		.setNegativeButton("取消", null)
		.create().show();
	}
	
	/**
	 * A changed filter replaces the whole list through setData and sends no date bounds; the bounds
	 * are then taken from the new list.
	 */
	private void searchTravel() {
		RequestParams rParam = new RequestParams();
		if(fromCity!=null&&!"不限".equals(fromCity))
			rParam.put("fromCity", fromCity);
		if(toCity!=null&&!"不限".equals(toCity))
			rParam.put("toCity", toCity);
		if(gender>0)
			rParam.put("gender", gender+"");
		if(age!=null&&!"不限".equals(age))
			rParam.put("age", age);
		
		// The loading dialog is hidden on both success and failure.
		showLoading();
		RequestFactory.post("getTravelList.do",rParam, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject resp) {
				hideLoading();
				try {
					JSONArray array = resp.getJSONArray("data");
					mAdapter.setData(array);
					// The bounds follow the new list, so later pulls page on from its ends.
					maxDate = array.length() > 0 ? array.getJSONObject(0).getLong("indate") : 0;
					minDate = array.length() > 0 ? array.getJSONObject(array.length() - 1).getLong("indate") : 0;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void handleFailureMessage(Throwable error, String content) {
				super.handleFailureMessage(error, content);
				hideLoading();
			}
		});
	}
}
