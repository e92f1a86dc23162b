/*
 * Binds a list of JournalItem records to list rows and handles favouriting and replying to each
 * entry. getView fills each row with the author, place, time and text, a grid of photos, up to
 * eight favourite avatars and a reply list, all parsed from JSON strings stored on the item. One
 * shared popup and one shared input dialog serve every row, and view tags carry the journalId from
 * the tapped row to the action. favJournal and replyJournal post to the server and, on an "ok"
 * code, change the matching items in memory, redraw them and save them through the DAO.
 * setJournalDao must be called before any such response arrives.
 */
package com.dorriro.travelsns.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.JournalItem;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.ui.PersonInfoSummaryActivity_;
import com.dorriro.travelsns.ui.view.NoScrollListView;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.TimeUtil;
import com.dorriro.travelsns.utils.ToastUtil;
import com.dorriro.travelsns.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JournalAdapter extends BaseAdapter {

	Context context;
	/**
	 * Holds the photo-grid adapter most recently built by getView; each row that has pictures
	 * replaces it.
	 */
	GridImgAdapter gAdapter;
	PopupWindow mPopup;
	View layoutV;
	AlertDialog inputDialog;
	/**
	 * Pixel offsets read from dimension resources, negated when the popup is anchored under a
	 * row's operate view.
	 */
	int marginRight;
	int marginBottom;
	EditText inputV;
	View lineV;
	/**
	 * Rows shown by the adapter; setData swaps in the caller's list as given, so later changes to
	 * that list show on the next redraw.
	 */
	List<JournalItem> data = new ArrayList<JournalItem>();
	/**
	 * Supplies the avatar and nickname written into favourite and reply entries that are added
	 * locally after a successful request.
	 */
	UserInfo userInfo;
	/**
	 * Used to save changed items after a successful favourite or reply; it stays null until
	 * setJournalDao is called.
	 */
	RuntimeExceptionDao<JournalItem, Integer> journalItemDao;

	public JournalAdapter(Context context, UserInfo userInfo) {
		this.context = context;
		this.userInfo = userInfo;
		// The popup view is inflated once and shared by all rows, so its buttons learn which
		// journal to act on from tags set just before it opens.
		layoutV = LayoutInflater.from(context).inflate(R.layout.operate_popup,
				null);
		mPopup = new PopupWindow(layoutV, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		// Giving the popup a background drawable lets outside touches dismiss it together with
		// setOutsideTouchable.
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		mPopup.setOutsideTouchable(true);
		// 设置弹出窗体动画效果
		mPopup.setAnimationStyle(R.style.popup_anim);

		marginRight = context.getResources().getDimensionPixelSize(
				R.dimen.popup_margin_right);
		marginBottom = context.getResources().getDimensionPixelSize(
				R.dimen.popup_margin_bottom);

		// The tag read here is the journalId that the operate view's click listener copied onto
		// this button.
		layoutV.findViewById(R.id.favV).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						favJournal((Integer) view.getTag());
						mPopup.dismiss();
					}
				});
		// Opens the plain comment dialog; the journalId tag is passed on to the send button so the
		// send handler knows the target.
		layoutV.findViewById(R.id.replyV).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						mPopup.dismiss();
						inputDialog.setTitle("评论");
						inputDialog.show();
						// Clearing the tag removes any @nickname prefix left over from an earlier
						// reply-to-reply.
						inputV.setTag(null);
						inputV.setHint("写评论");
						lineV.findViewById(R.id.send).setTag(view.getTag());
					}
				});

		// The listeners above use lineV, inputDialog and inputV, which are assigned only below;
		// this works because those listeners cannot fire until the constructor has returned.
		lineV = LayoutInflater.from(context).inflate(R.layout.reply_popup,
				null);
		inputDialog = new AlertDialog.Builder(context).setTitle("评论")
				.setView(lineV).setNegativeButton("关闭", null).create();
		inputDialog
				.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(inputV, InputMethodManager.SHOW_IMPLICIT);
					}
				});
		inputV = (EditText) lineV.findViewById(R.id.inputV);
		lineV.findViewById(R.id.send).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Empty text is ignored and the dialog stays open; otherwise it closes
						// before the request is sent.
						if (!TextUtils.isEmpty(inputV.getText())) {
							inputDialog.cancel();
							String content = "";
							// A nickname tag becomes a coloured mention prefix, e.g. tag "Ann" and
							// text "hi" give "<font color=#00A9B7>@Ann</font>hi".
							if (inputV.getTag() != null) {
								content += "<font color=#00A9B7>@"
										+ inputV.getTag() + "</font>";
							}
							content += inputV.getText().toString();
							replyJournal((Integer) view.getTag(), content);
						}

					}
				});
	}

	/**
	 * Posts the favourite. On an "ok" code it appends an entry holding the current userId and
	 * avatar to favList for every item with this journalId, creating the array if favList is null.
	 * Otherwise it shows the server's msg as a toast.
	 */
	private void favJournal(final int journalId) {
		// create http params with journalId
		RequestParams rParam = new RequestParams();
		rParam.put("journalId", journalId + "");
		RequestFactory.post("favJournal.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						// get status code
						try {
							// getString throws if "code" or "msg" is missing; the outer catch only
							// logs it, so nothing changes on screen.
							if (json.getString("code").equals("ok")) {
								for (int i = 0; i < data.size(); i++) {
									// Each item has its own try, so a malformed favList on one
									// item does not stop the others from being updated.
									try {
									JournalItem jobj = data.get(i);
									if (jobj.journalId == journalId) {
										if (jobj.favList != null) {
											JSONArray favArray = new JSONArray(
													jobj.favList);
											JSONObject favItem = new JSONObject();
											favItem.put("userId",
													PreferencesUtil.getUserId());
											favItem.put("avatar",
													userInfo.avatar);
											favArray.put(favItem);
											jobj.favList = favArray.toString();
											notifyDataSetChanged();
										} else {
											JSONArray favArray = new JSONArray();
											JSONObject favItem = new JSONObject();
											favItem.put("userId",
													PreferencesUtil.getUserId());
											favItem.put("avatar",
													userInfo.avatar);
											favArray.put(favItem);
											jobj.favList = favArray.toString();
											notifyDataSetChanged();
										}
										// Saves the changed favList so the favourite is still
										// there after the list is reloaded from the database.
										journalItemDao.update(jobj);
									}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} else {
								ToastUtil.toast(json.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});

	}

	/**
	 * On an "ok" response, clears the input, appends the reply locally to each matching item and
	 * persists it through journalItemDao; any other code toasts the server's msg.
	 */
	private void replyJournal(final int journalId, final String text) {
		// create http params with journalId
		RequestParams rParam = new RequestParams();
		rParam.put("journalId", journalId + "");
		rParam.put("text", text);
		RequestFactory.post("replyJournal.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						// optString returns an empty string for a missing code, so a response
						// without a code is treated as a failure.
						if (!"ok".equals(json.optString("code"))) {
							ToastUtil.toast(json.optString("msg"));
							return;
						}
						// The input is cleared only on success, so failed text is still there the
						// next time the dialog opens.
						inputV.setText("");
						ToastUtil.toast("回复成功!");
						for (int i = 0; i < data.size(); i++) {

							JournalItem jobj;
							try {
								jobj = data.get(i);
								if (jobj.journalId == journalId) {
									// Same pattern as favJournal: a null replyList starts a new
									// array, and each reply entry also carries the nickname and
									// text so the reply list can show it at once.
									if (jobj.replyList != null) {
										JSONArray replyArray = new JSONArray(
												jobj.replyList);
										JSONObject replyItem = new JSONObject();
										replyItem.put("userId",
												PreferencesUtil.getUserId());
										replyItem.put("avatar", userInfo.avatar);
										replyItem.put("nickname",
												userInfo.nickname);
										replyItem.put("text", text);
										replyArray.put(replyItem);
										jobj.replyList = replyArray.toString();
										notifyDataSetChanged();
									} else {
										JSONArray replyArray = new JSONArray();
										JSONObject replyItem = new JSONObject();
										replyItem.put("userId",
												PreferencesUtil.getUserId());
										replyItem.put("avatar", userInfo.avatar);
										replyItem.put("nickname",
												userInfo.nickname);
										replyItem.put("text", text);
										replyArray.put(replyItem);
										jobj.replyList = replyArray.toString();
										notifyDataSetChanged();
									}
									journalItemDao.update(jobj);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

				});

	}

	/**
	 * Replaces the list reference and redraws; passing null makes getCount throw.
	 */
	public void setData(List<JournalItem> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is filled only when a fresh row is inflated; for a recycled row it is
		// replaced by the holder stored in the view's tag.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_journal_item, null);
			holder.iconV = (ImageView) convertView.findViewById(R.id.iconV);
			holder.nameV = (TextView) convertView.findViewById(R.id.nameV);
			holder.locationV = (TextView) convertView
					.findViewById(R.id.locationV);
			holder.timeV = (TextView) convertView.findViewById(R.id.timeV);
			holder.textV = (TextView) convertView.findViewById(R.id.textV);
			holder.gView = (GridView) convertView
					.findViewById(R.id.photoGridV);
			holder.operateV = (TextView) convertView
					.findViewById(R.id.operateV);
			holder.favView = (GridView) convertView
					.findViewById(R.id.favGridView);

			holder.favLayout = (LinearLayout) convertView
					.findViewById(R.id.favLayout);
			holder.commentLayout = (LinearLayout) convertView
					.findViewById(R.id.commentLayout);
			holder.favNumV = (TextView) convertView.findViewById(R.id.favNumV);
			holder.replyListV = (NoScrollListView) convertView
					.findViewById(R.id.replyListV);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// One listener serves both avatar and name; it opens the profile screen for the userId
		// stored in the tapped view's tag.
		final View.OnClickListener userListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int userId = (Integer) view.getTag();
				Intent intent = new Intent(context,
						PersonInfoSummaryActivity_.class);
				intent.putExtra("userId", userId);
				context.startActivity(intent);
			}

		};
		// A single try covers the whole binding, so a JSON error in favList leaves that row's
		// replies and photos unbound; the operate listener below is still set.
		try {
			// This local shadows the data field and is captured by the reply click listener, so
			// each row's listener targets its own journalId.
			final JournalItem data = this.data.get(position);
			holder.nameV.setText(data.nickname);
			holder.iconV.setTag(data.userId);
			holder.nameV.setTag(data.userId);
			holder.iconV.setOnClickListener(userListener);
			holder.nameV.setOnClickListener(userListener);
			AvatarManager.setHttpAvatar(holder.iconV, data.avatar);
			// A null city hides the location view, so a recycled row does not keep an old value.
			if (data.city != null) {
				holder.locationV.setText(data.city);
				holder.locationV.setVisibility(View.VISIBLE);
			} else {
				holder.locationV.setVisibility(View.GONE);
			}
			holder.timeV.setText(TimeUtil.getHumanTime(data.indate));
			holder.textV.setText(data.text);
			holder.operateV.setTag(data.journalId);
			boolean hasComment = false;
			if (data.favList != null) {
				final JSONArray favArray = new JSONArray(data.favList);
				if (favArray.length() > 0) {
					hasComment = true;
					holder.favLayout.setVisibility(View.VISIBLE);
					// At most eight avatars are shown; e.g. 10 favourites show 8 avatars plus a
					// label containing the total 10, while 5 show all five and hide the label.
					int size = favArray.length(), vsize;
					if (size > 8) {
						vsize = 8;
					} else {
						vsize = size;
					}

					if (vsize < size) {
						holder.favNumV.setVisibility(View.VISIBLE);
						holder.favNumV.setText("等" + size + "人");
					} else {
						holder.favNumV.setVisibility(View.GONE);
					}

					String[] favData = new String[vsize];
					for (int i = 0; i < vsize; i++) {

						// Each favourite entry must have an "avatar" key, or getString throws and
						// binding stops.
						favData[i] = favArray.getJSONObject(i).getString(
								"avatar");

					}

					IconAdapter adapter = new IconAdapter(context, favData);
					holder.favView.setAdapter(adapter);
				} else {
					holder.favLayout.setVisibility(View.GONE);
				}
			} else {
				holder.favLayout.setVisibility(View.GONE);
			}

			// Replies are bound with the nickname-bearing entries; the list view is resized to fit
			// all of its rows.
			if (data.replyList != null) {
				final JSONArray array = new JSONArray(data.replyList);
				if (array.length() > 0) {
					hasComment = true;
					ReplyAdapter adapter = new ReplyAdapter(context, array);
					holder.replyListV.setAdapter(adapter);
					ViewUtils.adjustListViewHeight(holder.replyListV);
					holder.replyListV.setVisibility(View.VISIBLE);
				} else {
					holder.replyListV.setVisibility(View.GONE);
				}

				// Tapping a reply opens the dialog addressed to that reply's author, whose
				// nickname is stored in inputV's tag so send adds the @ prefix.
				holder.replyListV
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								try {
									final String replyer = array
											.getJSONObject(position).getString(
													"nickname");
									inputDialog.setTitle("回复" + replyer);
									inputDialog.show();
									inputV.setTag(replyer);
									inputV.setHint("@" + replyer);
									// the reply belongs to this journal
									lineV.findViewById(R.id.send).setTag(data.journalId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
			} else {
				holder.replyListV.setVisibility(View.GONE);
			}

			// The comment area is shown when either the favourite array or the reply array is
			// non-empty.
			if (hasComment) {
				holder.commentLayout.setVisibility(View.VISIBLE);
			} else {
				holder.commentLayout.setVisibility(View.GONE);
			}

			if (data.pics != null) {
				// pics is a semicolon-separated list, e.g. "a.jpg;b.jpg" gives two cells; Java's
				// split drops trailing empty entries.
				final String[] array = data.pics.split(";");
				gAdapter = new GridImgAdapter(context, array);
				int rowNum;
				// More than three photos use three columns with rows rounded up, e.g. 7 photos
				// give 7/3 + 1 = 3 rows; three or fewer use one column per photo in a single row.
				if (array.length > 3) {
					holder.gView.setNumColumns(3);
					rowNum = array.length / 3 + (array.length % 3 == 0 ? 0 : 1);
				} else {
					holder.gView.setNumColumns(array.length);
					rowNum = 1;
				}
				holder.gView.setAdapter(gAdapter);
				ViewGroup.LayoutParams params = holder.gView.getLayoutParams();
				// One photo uses the large thumbnail height, two the medium height and three the
				// normal height; more photos use the normal height times rowNum.
				if (gAdapter.getCount() <= 3) {

					if (gAdapter.getCount() == 1) {
						params.height = context.getResources()
								.getDimensionPixelSize(
										R.dimen.photo_thumb_large_height);
					} else if (gAdapter.getCount() == 2) {
						params.height = context.getResources()
								.getDimensionPixelSize(
										R.dimen.photo_thumb_medium_height);
					} else {

						params.height = context.getResources()
								.getDimensionPixelSize(R.dimen.photo_thumb_height);
					}
				} else {
					params.height = context.getResources()
							.getDimensionPixelSize(R.dimen.photo_thumb_height)
							* rowNum;
				}

				// The cast assumes the grid's layout params support margins; only the right margin
				// changes, depending on whether there is one photo or several.
				if (gAdapter.getCount() == 1) {
					((ViewGroup.MarginLayoutParams) params)
							.setMargins(
									0,
									0,
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.single_pic_margin_right),
									0);
				} else {
					((ViewGroup.MarginLayoutParams) params)
							.setMargins(
									0,
									0,
									context.getResources()
											.getDimensionPixelSize(
													R.dimen.more_pic_margin_right),
									0);
				}

				holder.gView.setLayoutParams(params);

				holder.gView.setVisibility(View.VISIBLE);
			} else {
				holder.gView.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Set outside the try so the popup still opens for rows whose JSON failed to parse; it
		// copies this row's journalId tag onto both popup buttons.
		holder.operateV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				layoutV.findViewById(R.id.favV).setTag(view.getTag());
				layoutV.findViewById(R.id.replyV).setTag(view.getTag());
				mPopup.showAsDropDown(view, -marginRight, -marginBottom);
			}
		});
		return convertView;
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		ImageView iconV;
		TextView nameV;
		TextView locationV;
		TextView timeV;
		LinearLayout favLayout;
		TextView favNumV;
		TextView textV;
		GridView gView;
		GridView favView;
		TextView operateV;
		LinearLayout commentLayout;
		NoScrollListView replyListV;
	}

	/**
	 * Must be called before a favourite or reply succeeds, because the success handlers call
	 * update on this DAO.
	 */
	public void setJournalDao(RuntimeExceptionDao<JournalItem, Integer> journalItemDao) {
		this.journalItemDao=journalItemDao;
	}

}
