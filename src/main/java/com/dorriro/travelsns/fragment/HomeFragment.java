/*
 * Home screen fragment that shows a rotating ad banner, travel, member and article lists, and a
 * voice-bottle dialog. When views are bound, init first shows ads from the local Advertise table
 * and lists from DataCacheManager. Then, if a city is known, it requests fresh data from the
 * server, and each successful response replaces the adapter and rewrites the cache. The dots list,
 * mAdvAdapter and viewPager are shared by loadLocalAdvs, onPageSelected and switchImgHandler,
 * which advances the banner every 10 seconds until it is hidden or destroyed. A registered
 * broadcast receiver and the unread-conversation query keep the message menu icon current.
 */
package com.dorriro.travelsns.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.LocationClient;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.MyApplication;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.HotArticleAdapter;
import com.dorriro.travelsns.adapter.MembHorizAdapter;
import com.dorriro.travelsns.adapter.SimpleTravelAdapter;
import com.dorriro.travelsns.db.Advertise;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.logic.DataCacheManager;
import com.dorriro.travelsns.logic.SoundManager;
import com.dorriro.travelsns.ui.ConversationListActivity_;
import com.dorriro.travelsns.ui.FeedbackActivity_;
import com.dorriro.travelsns.ui.JournalDetailsActivity_;
import com.dorriro.travelsns.ui.LocalServiceListActivity_;
import com.dorriro.travelsns.ui.LotteryActivity_;
import com.dorriro.travelsns.ui.OnVolumeChangeListener;
import com.dorriro.travelsns.ui.PersonDetailsActivity_;
import com.dorriro.travelsns.ui.PersonInfoSummaryActivity_;
import com.dorriro.travelsns.ui.TravelInfoActivity_;
import com.dorriro.travelsns.ui.WebAppActivity_;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.Recorder;
import com.dorriro.travelsns.utils.ToastUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.activity_home)
public class HomeFragment extends SherlockFragment implements
		ViewPager.OnPageChangeListener {

	
	/**
	 * Message code that the recorder's volume callback sends to mVoiceHandler; msg.arg1 carries
	 * the level, which is used directly as an index into AMP_ARRAY.
	 */
	public static final int MSG_UPDATE_VOLUME = 19;
	@ViewById(R.id.vp)
	ViewPager viewPager;
	@ViewById
	TextView advTitle;
	@ViewById
	ListView travelListV;
	@ViewById
	ListView articlesListV;
	@ViewById
	HorizontalListView meetMembListV;
	@ViewById
	LinearLayout indicatorLine;
	@ViewById
	ImageView iconV;
	/**
	 * With no id given, the annotation binds this method to the view whose id matches the method
	 * name, feedbackV; iconV, refreshMembs, checkInV, lotteryV and dipei below are bound the same
	 * way.
	 */
	@Click
	public void feedbackV() {
		startActivity(new Intent(getActivity(), FeedbackActivity_.class));
	}
	@AnimationRes(R.anim.avatar_show)
	Animation avatarShowAnim;
	@Click
	public void iconV() {
		startActivity(new Intent(getActivity(), PersonDetailsActivity_.class));
	}
	@ViewById
	View refreshMembs;
	@AnimationRes(R.anim.rotate_anim)
	Animation rotateAnim;

	/**
	 * The spin started here is cleared only in setupMembLists' success callback, so it keeps
	 * spinning if the request fails. The city is picked in the same order as in init:
	 * GlobalVar.currentCity, then the stored user's city, otherwise null.
	 */
	@Click
	public void refreshMembs() {
		refreshMembs.startAnimation(rotateAnim);
		setupMembLists(GlobalVar.currentCity != null ? GlobalVar.currentCity : userInfo != null ? userInfo.city : null);
	}
	@AnimationRes(R.anim.rotate_enlarge)
	Animation hongbaoShowAnim;
	/**
	 * 存放所有的小圆点控件
	 */
	private List<View> dots;
	/**
	 * Adapter currently set on viewPager. It stays null until loadLocalAdvs finds at least one ad,
	 * which is why switchImgHandler checks it before rotating.
	 */
	MyAdapter mAdvAdapter;
	/**
	 * Holds the JSON arrays of the last server responses as strings under the keys "travel",
	 * "memb" and "journal", read back by loadCacheData.
	 */
	DataCacheManager cacheManager;
	@OrmLiteDao(helper = DataHelper.class, model = Advertise.class)
	RuntimeExceptionDao<Advertise, Integer> advertiseDao;
	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
	/**
	 * Location client taken from the application object in onCreate.
	 */
	LocationClient mClient;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without this flag onPrepareOptionsMenu is never called, and the bottle and message items
		// would not appear.
		setHasOptionsMenu(true);
		
		// The "gift" preferences hold only the "isGet" flag, which suppresses the hongbao dialog
		// below.
		sp = getActivity().getSharedPreferences("gift", Context.MODE_PRIVATE);
		userInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());
		mClient = ((MyApplication) getActivity().getApplication()).mLocationClient;
		// Registered here and unregistered in onDestroy; the two calls must stay paired across
		// these lifecycle methods.
		getActivity().registerReceiver(mReceiver,
				new IntentFilter("com.dorriro.travelsns.recmsg"));
		
		cacheManager = new DataCacheManager(getActivity());
	
		// The dialog appears on every creation until the neutral button stores isGet=true. Sharing
		// through the positive button and the negative button both leave the flag unset.
		if (!sp.getBoolean("isGet", false)) {
			View contentV = LayoutInflater.from(getActivity()).inflate(R.layout.hongbao, null);
			ImageView imgV = (ImageView)contentV.findViewById(R.id.imgV);
			imgV.startAnimation(hongbaoShowAnim);
			new AlertDialog.Builder(getActivity())
					.setTitle("发现红包啦").setView(contentV)
					.setPositiveButton("现在分享", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendWeiXinMsg();
						}
					}).setNegativeButton("暂不领取", null)
					.setNeutralButton("永久忽略", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							sp.edit().putBoolean("isGet",true).commit();
						}
					}).create().show();
		}
	}
	
	/**
	 * Re-reads the user row on each resume so the signature and avatar show the stored values.
	 * With no stored user it returns early, and the message icon is not refreshed either.
	 */
	@Override
	public void onResume() {
		super.onResume();
		userInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());
		if (userInfo == null) {
			return;
		}
		if (userInfo.sign != null) {
			signV.setText(userInfo.sign);
		}
		
		if (userInfo.avatar != null) {
			AvatarManager.setHttpAvatar(iconV, userInfo.avatar);
		}
		
		// The empty-icon variant is used unless at least one ConversationItem has isRead false;
		// onPrepareOptionsMenu runs the same query.
		int resId = R.drawable.widget_msg_empty4;
		List<ConversationItem> list;
		try {
			list = conversationItemDao.queryBuilder().where()
					.eq("isRead", false).query();
			if (list.size() > 0) {
				resId = R.drawable.widget_msg4;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// mItem is null until the menu has been prepared once, so the first resume may skip this
		// and leave the icon to onPrepareOptionsMenu.
		if (mItem != null) {
			mItem.setIcon(resId);
		}

	}

	/**
	 * Posts the city to getImgGalleryRes.do and expects a "data" array of objects with id, city,
	 * img, url, title and position. A missing field throws JSONException, which ends the loop; ads
	 * written so far stay stored and loadLocalAdvs is not called.
	 */
	private void getImageResources(String city) {
		final RequestParams rParam = new RequestParams();
		rParam.put("city", city);
		RequestFactory.post("getImgGalleryRes.do", rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						try {
							JSONArray array = json.getJSONArray("data");
							
							// All stored ads are deleted before the response is written, so the
							// table holds exactly the latest server list. If the array is empty
							// the table ends up empty, and loadLocalAdvs then leaves the pager as
							// it was.
							advertiseDao.deleteBuilder().delete();
							if (array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.getJSONObject(i);
									Advertise advertise = new Advertise();
									advertise.id = obj.getInt("id");
									advertise.city = obj.getString("city");
									advertise.img = obj.getString("img");
									advertise.url = obj.getString("url");
									advertise.title = obj.getString("title");
									advertise.position = obj.getInt("position");
									// createOrUpdate is keyed by id, so if two entries share an id
									// the later one overwrites the earlier.
									advertiseDao.createOrUpdate(advertise);
								}
							}
							// 加载本地数据
							loadLocalAdvs();
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
	}
	
	/**
	 * Reads the stored ads sorted by ascending position and rebuilds the pager, title and dot
	 * indicator together, so dots and pages stay index-aligned. When the table is empty nothing is
	 * changed, and the previous adapter remains.
	 */
	private void loadLocalAdvs() {
		try {
			List<Advertise> list = advertiseDao.queryBuilder()
										.orderBy("position", true).query();
			if (list.size() > 0) {
				mAdvAdapter = new MyAdapter(getSherlockActivity(),list);
				
				viewPager.setAdapter(mAdvAdapter);

				indicatorLine.removeAllViews();
				// The pager starts at item 0, so the first ad's title is shown until
				// onPageSelected updates it.
				advTitle.setText(list.get(0).title);

				dots.clear();

				// Each dot is a square of dot_width pixels with dot_margin on both sides. For
				// example, a width of 8 and a margin of 4 take 16 pixels per dot.
				int dotWidth = getResources().getDimensionPixelSize(
						R.dimen.dot_width);
				int dotMargin = getResources().getDimensionPixelSize(
						R.dimen.dot_margin);
				
				for (int i = 0; i < list.size(); i++) {
					TextView dot = new TextView(getActivity());
					// The first dot starts selected to match page 0; onPageSelected moves the
					// selection after that.
					if (i == 0) {
						dot.setBackgroundResource(R.drawable.price_filter_node_selected);
					} else {
						dot.setBackgroundResource(R.drawable.price_filter_node_normal);
					}

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							dotWidth, dotWidth);
					lp.leftMargin = dotMargin;
					lp.rightMargin = dotMargin;
					dot.setLayoutParams(lp);

					indicatorLine.addView(dot);
					dots.add(dot);
				}
				// With a single ad there is nothing to rotate, so the indicator is hidden and no
				// rotation message is posted.
				if (list.size() > 1) {
					// Pending rotation messages are cleared before a new one is posted. Each call
					// to loadLocalAdvs would otherwise start another self-rescheduling chain, and
					// the pager would advance several times per interval.
					switchImgHandler.removeMessages(0);
					switchImgHandler.sendEmptyMessageDelayed(0, 10000);
					indicatorLine.setVisibility(View.VISIBLE);
				} else {
					indicatorLine.setVisibility(View.GONE);
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Each cache key is read on its own, and a null value means that list was never saved. For
	 * travel a parse failure leaves the list without an adapter. For memb and journal the adapter
	 * is set even if setData throws.
	 */
	private void loadCacheData() {
		// 加载旅行列表
		String jsonStr = cacheManager.getCache("travel");
		if (jsonStr != null) {
			try {
				SimpleTravelAdapter adapter = new SimpleTravelAdapter(getActivity());
				adapter.setData(new JSONArray(jsonStr));
				travelListV.setAdapter(adapter);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		jsonStr = cacheManager.getCache("memb");
		if (jsonStr != null) {
			MembHorizAdapter adapter = new MembHorizAdapter(getActivity());
			try {
				adapter.setData(new JSONArray(jsonStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			meetMembListV.setAdapter(adapter);
		}
		
		jsonStr = cacheManager.getCache("journal");
		if (jsonStr != null) {
			HotArticleAdapter adapter = new HotArticleAdapter(getActivity());
			try {
				adapter.setData(new JSONArray(jsonStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			articlesListV.setAdapter(adapter);
		}
	}
	
	@AfterViews
	public void init() {
		// dots must exist before loadLocalAdvs runs, since that method clears and refills it.
		dots = new ArrayList<View>();
		
		//加载本地数据
		loadLocalAdvs();
		
		//加载缓存数据
		loadCacheData();

		// The same fallback order as refreshMembs: the current city, then the stored user's city.
		String city = GlobalVar.currentCity;
		if (city == null && userInfo != null) {
			city = userInfo.city;
		}
		// Without any city no server request is made, and the screen keeps only the local ads and
		// cached lists.
		if (city != null) {
			//加载广告图
			getImageResources(city);

			//加载旅行列表
			setupTravelList(city);

			//推荐同城撩友
			setupMembLists(city);
			
			setupArticleList(city);
		}

		viewPager.setOnPageChangeListener(this);
		// Shows a random avatar first; onResume, which runs later in the lifecycle, replaces it
		// with the stored user's avatar when one is set.
		AvatarManager.setRandomAvatar(iconV);
		iconV.startAnimation(avatarShowAnim);
		
		meetMembListV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),PersonInfoSummaryActivity_.class);
				// Each member item is a JSONObject, passed on serialized as the "userJson" extra.
				intent.putExtra("userJson", ((JSONObject)parent.getAdapter().getItem(position)).toString());
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Receives the adapter item at the clicked position, cast to JSONObject, and passes it on
	 * whole as the "dataStr" extra.
	 */
	@ItemClick
	public void articlesListVItemClicked(JSONObject json) {
		Intent intent = new Intent(getActivity(),JournalDetailsActivity_.class);
		intent.putExtra("dataStr", json.toString());
		startActivity(intent);
	}
	
	/**
	 * On success the article list and its cache are replaced together. On a failed request the
	 * cached list loaded by init stays on screen.
	 */
	private void setupArticleList(String city) {
		RequestParams rParam = new RequestParams();
		rParam.put("city", city);
		RequestFactory.post("getHomeJournalList.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONArray array = json.getJSONArray("data");
					HotArticleAdapter adapter = new HotArticleAdapter(getActivity());
					adapter.setData(array);
					cacheManager.saveCache("journal", array.toString());
					articlesListV.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Same pattern as setupArticleList for the travel list and its "travel" cache entry.
	 */
	private void setupTravelList(String city) {
		RequestParams rParam = new RequestParams();
		rParam.put("city", city);
		RequestFactory.post("getHomeTravelList.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					JSONArray array = json.getJSONArray("data");
					SimpleTravelAdapter adapter = new SimpleTravelAdapter(getActivity());
					adapter.addData(array);
					cacheManager.saveCache("travel", array.toString());
					travelListV.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * If "id" or "userId" is missing, the exception is only logged and the activity still starts;
	 * "id" is put first, so it may be present when "userId" is not.
	 */
	@ItemClick
	public void travelListVItemClicked(JSONObject json) {
		Intent intent = new Intent(getActivity(),TravelInfoActivity_.class);
		try {
			intent.putExtra("id", json.getInt("id"));
			intent.putExtra("userId", json.getInt("userId"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		startActivity(intent);
	}
	@OrmLiteDao(helper = DataHelper.class, model = ConversationItem.class)
	RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;
	UserInfo userInfo;
	
	MenuItem mItem;
	
	/**
	 * Items are not added here; onPrepareOptionsMenu builds them each time the menu is prepared.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		int resId = R.drawable.widget_msg_empty4;
		List<ConversationItem> list;
		try {
			list = conversationItemDao.queryBuilder().where()
					.eq("isRead", false).query();
			if (list.size() > 0) {
				resId = R.drawable.widget_msg4;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		// Clearing first keeps repeated preparations from piling up duplicate bottle and message
		// items.
		menu.clear();
		
		// The id R.id.menuPub routes selection of this item to menuPub through @OptionsItem.
		menu.add(0, R.id.menuPub, 0, "漂流瓶").setIcon(R.drawable.bottle)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Kept in a field so onResume and mReceiver can change its icon later; its intent opens
		// the conversation list directly when the item is selected.
		mItem = menu.add("消息");
		mItem.setIcon(resId)
				.setIntent(
						new Intent(getActivity(), ConversationListActivity_.class))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
	}
	
	/**
	 * File path of the last accepted recording. It is null when nothing was recorded or the press
	 * was too short, and both play and send check it.
	 */
	String voicePath;
	
	@SuppressLint("ClickableViewAccessibility")
	@OptionsItem
	public void menuPub() {
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.popup_send_voice, null);
		ImageButton voiceV = (ImageButton)v.findViewById(R.id.voiceV);
		volumeAmpV = (TextView)v.findViewById(R.id.volume_amp);
		final TextView playVoiceV = (TextView)v.findViewById(R.id.playVoiceV);
		playVoiceV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (voicePath != null) {
					try {
						SoundManager.playFile(voicePath, new MediaPlayer.OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
		voiceV.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A press creates a fresh Recorder and timestamps the start. Release or cancel
				// stops it and decides whether the recording counts.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mRecorder = new Recorder(getActivity());
					mRecorder.setVolumeChangeListener(new OnVolumeChangeListener(){
						@Override
						public void onVolumeChange(int val) {
							Message msg = mVoiceHandler.obtainMessage(MSG_UPDATE_VOLUME);
							msg.arg1 = val;
							msg.sendToTarget();
						}
					});
					voicePath = mRecorder.start(true);
					voiceBtnDownTime = System.currentTimeMillis();
					volumeAmpV.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mRecorder.stop();
					mRecorder = null;
					// A press shorter than 1000 ms discards the path. For example, a release after
					// 800 ms shows the toast, and voicePath becomes null, so neither play nor send
					// does anything.
					if (System.currentTimeMillis() - voiceBtnDownTime < 1000) {
						ToastUtil.toast("时间太短，请按住说话");
						voicePath = null;
					}else {
						playVoiceV.setEnabled(true);
					}
					volumeAmpV.setVisibility(View.INVISIBLE);
					break;
				}
				// Returning false leaves the event unconsumed, so the button's other touch
				// handling still runs.
				return false;
			}
		});
		
		new AlertDialog.Builder(getActivity())
			.setTitle("漂流瓶")
			.setIcon(R.drawable.bottle)
			.setView(v)
			.setPositiveButton("扔出去", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends only when a recording of at least one second exists; otherwise the dialog
				// just closes.
				if (voicePath != null) {
					sendBottle();
				}
			}
		}).setNegativeButton("关闭", null).create().show();
	}

	/**
	 * Uploads the recorded file as the multipart parameter "voice" to sendBottle.do and shows a
	 * toast when the server replies successfully.
	 */
	private void sendBottle() {
		RequestParams rParam = new RequestParams();
		try {
			rParam.put("voice", new File(voicePath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		RequestFactory.post("sendBottle.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject resp) {
				ToastUtil.toast("漂流瓶已经投出，一切随缘啦~");
			}
		});
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * Highlights only the dot at the selected index and shows that page's ad title; a null title
	 * hides the title view.
	 */
	@Override
	public void onPageSelected(int arg0) {
		for (int i = 0; i < dots.size(); i++) {
			if (i == arg0) {
				dots.get(i).setBackgroundResource(
						R.drawable.price_filter_node_selected);
			} else {
				dots.get(i).setBackgroundResource(
						R.drawable.price_filter_node_normal);
			}
		}

		String title = mAdvAdapter.list.get(viewPager.getCurrentItem()).title;
		if (title != null) {
			advTitle.setText(title);
			advTitle.setVisibility(View.VISIBLE);
		} else {
			advTitle.setVisibility(View.GONE);
		}
	}

	/**
	 * Each message moves one page forward with wraparound and posts the next message 10 s later,
	 * so one chain repeats until removeMessages(0). For example, with 3 ads on page 2, (1+2)%3
	 * gives page 0.
	 */
	Handler switchImgHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// 没有广告时不轮播
			if (mAdvAdapter == null) {
				return;
			}
			int step = 1;
			int index = (step + viewPager.getCurrentItem())
					% mAdvAdapter.getCount();
			viewPager.setCurrentItem(index);
			switchImgHandler.sendEmptyMessageDelayed(0, 10000);
		};
	};


	/**
	 * Hiding stops the rotation. Showing removes pending messages before posting, so only one
	 * chain runs, and the first switch comes after 5 s instead of 10.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			switchImgHandler.removeMessages(0);
		}else {
			switchImgHandler.removeMessages(0);
			switchImgHandler.sendEmptyMessageDelayed(0, 5000);
		}
		
	}
	
	
	
	
	/**
	 * Adds the user's gender to the request when a user is stored. On success it stops the refresh
	 * spin, caches the array under "memb" and installs a new adapter.
	 */
	private void setupMembLists(String city) {
		final MembHorizAdapter adapter = new MembHorizAdapter(getActivity());
		
		RequestParams rParam = new RequestParams();
		rParam.put("city", city);
		if (userInfo != null) {
			rParam.put("gender", userInfo.gender+"");
		}
		RequestFactory.post("getHomeMembList.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					refreshMembs.clearAnimation();
					JSONArray data = json.getJSONArray("data");
					cacheManager.saveCache("memb", data.toString());
					adapter.setData(data);
					meetMembListV.setAdapter(adapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Creates one ImageView per ad on demand. isViewFromObject compares by identity because
	 * instantiateItem returns the view itself as the page key.
	 */
	private class MyAdapter extends PagerAdapter {

		private Context mContext;
		List<Advertise> list;

		public MyAdapter(Context context,List<Advertise> list) {
			mContext = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object instantiateItem(View container, final int position) {
			ImageView imgV = new ImageView(mContext);
			imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// ImageLoader fetches the img URL asynchronously, so the page is added before its
			// picture arrives.
			ImageLoader.getInstance().displayImage(list.get(position).img, imgV);
			((ViewPager) container).addView(imgV);

			// A tap opens the ad's url and title in WebAppActivity_, then reports the ad id
			// through onAdvClick.
			imgV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),WebAppActivity_.class);
					intent.putExtra("url", list.get(position).url);
					intent.putExtra("title", list.get(position).title);
					startActivity(intent);
								
					onAdvClick(list.get(position).id);
				}
			});
			return imgV;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}

	}
	
	/**
	 * Reports a banner tap to advClick.do with the ad id as a string; the response body is
	 * ignored.
	 */
	private void onAdvClick(int id) {
		RequestParams rParam = new RequestParams();
		rParam.put("advId", id+"");
		RequestFactory.post("advClick.do", rParam, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject resp) {
			}
		});
	}
	
	/**
	 * Any broadcast with action com.dorriro.travelsns.recmsg switches the message icon to the
	 * unread variant without querying the database.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mItem != null) {
				mItem.setIcon(R.drawable.widget_msg4);
			}
		}
	};
	SharedPreferences sp;
	@ViewById
	TextView checkInV;
	/**
	 * Unregisters the receiver from onCreate and drops pending rotation messages, so
	 * switchImgHandler stops touching the pager after destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mReceiver);
		switchImgHandler.removeMessages(0);
	}
	/**
	 * When code is "ok", the toast shows data.msg, and a count of exactly 7 also scrolls rootV to
	 * the bottom of its first child. Any other code shows the top-level msg.
	 */
	@Click()
	public void checkInV() {
		RequestParams rParam = new RequestParams();
		RequestFactory.post("checkIn.do", rParam,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject json) {
				try {
					if (json.getString("code").equals("ok")) {
						JSONObject data = json.getJSONObject("data");
						if (data.getInt("count") == 7) {
							rootV.scrollTo(0, rootV.getChildAt(0).getBottom());
						}
						ToastUtil.toast(data.getString("msg"));
					} else {
						ToastUtil.toast(json.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	@ViewById
	TextView signV;
	@ViewById
	ScrollView rootV;
	@Click
	public void lotteryV(){
		startActivity(new Intent(getActivity(),LotteryActivity_.class));
	}
	// 微信分享
	private IWXAPI api;
	@Click
	public void dipei() {
		startActivity(new Intent(getActivity(),LocalServiceListActivity_.class));
	}
	
	/**
	 * Checks first that the WeChat app is installed and supports the API; only then does it
	 * register the app id and send the text request built by buildWeiXinTextMsg.
	 */
	private void sendWeiXinMsg() {
		api = WXAPIFactory.createWXAPI(getActivity(), null);
		if (!api.isWXAppInstalled()) {
			ToastUtil.toast("微信未安装，无法分享");
			return;
		}
		// 判断微信客户端的api是否是最新的
		if (!api.isWXAppSupportAPI()) {
			ToastUtil.toast("微信版本过低，无法分享");
			return;
		}
		// 微信注册
		api = WXAPIFactory.createWXAPI(getActivity(), null);
		api.registerApp("YOUR_WX_APP_ID"); // 将该app注册到微信
		SendMessageToWX.Req message = buildWeiXinTextMsg();
		api.sendReq(message);
	}
	
	/**
	 * Uses the share_msg string as both the text and the description and targets the timeline
	 * scene.
	 */
	private SendMessageToWX.Req buildWeiXinTextMsg() {
		WXTextObject textObj = new WXTextObject();
		textObj.text = getString(R.string.share_msg);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.description = getString(R.string.share_msg);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		// 分享到朋友圈
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		return req;
	}
	
	/**
	 * Appends the current time in milliseconds to the type to form the transaction id, so "text"
	 * becomes "text" followed by those digits; a null type gives the digits alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
	TextView volumeAmpV;
	Recorder mRecorder;
	long voiceBtnDownTime;
	/**
	 * Eleven amplitude drawables; mVoiceHandler picks one by index, so only levels 0 through 10
	 * map to an image.
	 */
	public static final int[] AMP_ARRAY = { R.drawable.amp_land_1,
			R.drawable.amp_land_2, R.drawable.amp_land_3, R.drawable.amp_land_4,
			R.drawable.amp_land_5, R.drawable.amp_land_6, R.drawable.amp_land_7,
			R.drawable.amp_land_8, R.drawable.amp_land_9,
			R.drawable.amp_land_10, R.drawable.amp_land_11 };
	// 音量变化的Handler
	@SuppressLint("HandlerLeak")
	private Handler mVoiceHandler = new Handler() {
		// Volume changes arrive as messages, so the background of volumeAmpV is changed on the
		// thread that created this handler rather than inside the recorder callback.
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case MSG_UPDATE_VOLUME:
				volumeAmpV.setBackgroundResource(AMP_ARRAY[msg.arg1]);
				break;
			}
		};
	};
}
