/*
 * Shows one travel journal passed in as the JSON string dataStr. init renders that data at once
 * and then requests getJournalDetails.do by journalId, re-rendering with the fresh data. The
 * journal id moves through view tags: setJournalData tags operateV, an operateV click copies the
 * tag to the popup's fav and reply views, and reply copies it to the dialog's send button. Fav
 * posts favJournal.do and send posts replyJournal.do; on an "ok" reply each one reloads the
 * details. Tapping the name or avatar opens PersonInfoSummaryActivity_ for userId.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.adapter.GridImgAdapter;
import com.dorriro.travelsns.adapter.IconAdapter;
import com.dorriro.travelsns.adapter.ReplyAdapter;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.TimeUtil;
import com.dorriro.travelsns.utils.ToastUtil;
import com.dorriro.travelsns.utils.ViewUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_journal_item)
public class JournalDetailsActivity extends BaseActivity {

	@ViewById
	ImageView iconV;
	@ViewById
	TextView nameV;
	@ViewById
	TextView locationV;
	@ViewById
	TextView timeV;
	@ViewById
	TextView textV;

	@ViewById(R.id.photoGridV)
	GridView gView;

	GridImgAdapter gAdapter;

	@ViewById
	TextView favNumV;
	@ViewById(R.id.favGridView)
	GridView favView;
	@ViewById
	ListView replyListV;

	@ViewById
	TextView operateV;

	@ViewById
	LinearLayout commentLayout;

	@ViewById
	LinearLayout favLayout;

	PopupWindow mPopup;
	View layoutV;
	View lineV;

	int marginRight;
	int marginBottom;

	@Extra
	public String dataStr;

	AlertDialog inputDialog;
	EditText inputV;

	/**
	 * Read from the initial dataStr and used by getDetails. The fav and reply requests use the id
	 * from view tags instead.
	 */
	int journalId;

	/**
	 * Overwritten by each setJournalData call. The name and avatar listener reads it at click
	 * time, so it opens the most recently rendered author.
	 */
	int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle("游记详情");
	}

	@AfterViews
	public void init() {
		View.OnClickListener userListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(JournalDetailsActivity.this,
						PersonInfoSummaryActivity_.class);
				intent.putExtra("userId", userId);
				startActivity(intent);
			}
		};

		nameV.setOnClickListener(userListener);
		iconV.setOnClickListener(userListener);

		layoutV = LayoutInflater.from(this).inflate(R.layout.operate_popup,
				null);
		mPopup = new PopupWindow(layoutV, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mPopup.setFocusable(true);
		mPopup.setTouchable(true);
		// A background drawable is set along with outside-touchable so that a touch outside the
		// popup can dismiss it.
		mPopup.setBackgroundDrawable(new BitmapDrawable());
		mPopup.setOutsideTouchable(true);
		mPopup.setAnimationStyle(R.style.popup_anim);

		// Both margins are applied as negative offsets in showAsDropDown, which moves the popup
		// left and up from operateV.
		marginRight = getResources().getDimensionPixelSize(
				R.dimen.popup_margin_right);
		marginBottom = getResources().getDimensionPixelSize(
				R.dimen.popup_margin_bottom);

		layoutV.findViewById(R.id.favV).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						favJournal((Integer) v.getTag());
						mPopup.dismiss();
					}
				});

		layoutV.findViewById(R.id.replyV).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopup.dismiss();
						inputDialog.show();
						// The journal id is copied onto send so the reply goes to the same
						// journal. lineV is assigned further down in init, but this listener only
						// runs on a later click.
						lineV.findViewById(R.id.send).setTag(v.getTag());
					}
				});

		lineV = LayoutInflater.from(this).inflate(R.layout.reply_popup, null);

		inputDialog = new AlertDialog.Builder(this).setTitle("请输入回复内容").setView(lineV)
				.setNegativeButton("关闭", null).create();

		// The keyboard is requested each time the dialog is shown. inputV is assigned below,
		// before any show can happen.
		inputDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(inputV, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		inputV = (EditText) lineV.findViewById(R.id.inputV);

		lineV.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty input is ignored and the dialog stays open. The typed text is kept until
				// the server accepts the reply.
				if (!TextUtils.isEmpty(inputV.getText())) {
					inputDialog.cancel();
					replyJournal((Integer) v.getTag(), inputV.getText()
							.toString());
				}
			}
		});

		JSONObject json;

		try {
			// setJournalData runs before journalId is read. If dataStr fails to parse or lacks
			// journalId, getDetails is skipped and only the initial render remains.
			json = new JSONObject(dataStr);
			setJournalData(json);
			journalId = json.getInt("journalId");
			getDetails();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void getDetails() {
		RequestParams rParam = new RequestParams();
		rParam.put("journalId", "" + journalId);

		RequestFactory.post("getJournalDetails.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {

						// On null response data, the previously rendered data stays on screen.
						if (getRespData(response) != null) {
							JSONObject data = (JSONObject) getRespData(response);
							setJournalData(data);
						}
					}
				});

	}

	private void setJournalData(JSONObject data) {

		try {
			// A missing required key (userId, avatar, nickname, indate, text, journalId) throws
			// here. The exception is caught at the end, so views after that point keep their
			// earlier state.
			userId = data.getInt("userId");

			AvatarManager.setHttpAvatar(iconV, data.getString("avatar"));

			nameV.setText(data.getString("nickname"));

			if (data.has("city")) {
				locationV.setText(data.getString("city"));
				locationV.setVisibility(View.VISIBLE);
			} else {
				locationV.setVisibility(View.GONE);
			}

			timeV.setText(TimeUtil.getHumanTime(data.getLong("indate")));

			textV.setText(data.getString("text"));

			operateV.setTag(data.getInt("journalId"));

			// Becomes true if either the fav list or the reply list is non-empty. commentLayout is
			// hidden when both are empty.
			boolean hasComment = false;

			if (data.has("favList")) {
				final JSONArray favArray = data.getJSONArray("favList");
				if (favArray.length() > 0) {
					hasComment = true;
					favLayout.setVisibility(View.VISIBLE);

					int size = favArray.length();

					// For example, 12 favs give vsize 8 and the count text shows 12, while 5 favs
					// show all five avatars and hide the count.
					int vsize =
					// 数量大于8就只显示前八个
					size > 8 ? 8 : size;

					// 大于显示的数目，就提示多了
					if (vsize < size) {
						favNumV.setVisibility(View.VISIBLE);
						favNumV.setText("等" + size + "人");
					} else {
						favNumV.setVisibility(View.GONE);
					}

					String[] favData = new String[vsize];

					for (int i = 0; i < vsize; i++) {
						JSONObject f = favArray.getJSONObject(i);
						favData[i] = f.getString("avatar");
					}

					IconAdapter adapter = new IconAdapter(this, favData);
					favView.setAdapter(adapter);
				} else {
					favLayout.setVisibility(View.GONE);
				}
			} else {
				favLayout.setVisibility(View.GONE);
			}

			if (data.has("replyList")) {
				JSONArray array = data.getJSONArray("replyList");
				if (array.length() > 0) {
					hasComment = true;
					ReplyAdapter adapter = new ReplyAdapter(this, array);
					replyListV.setAdapter(adapter);
					// 调整即可显示完全所有的评论
					ViewUtils.adjustListViewHeight(replyListV);
					replyListV.setVisibility(View.VISIBLE);
				} else {
					replyListV.setVisibility(View.GONE);
				}
			} else {
				replyListV.setVisibility(View.GONE);
			}

			if (hasComment) {
				commentLayout.setVisibility(View.VISIBLE);
			} else {
				commentLayout.setVisibility(View.GONE);
			}

			if (data.has("pics")) {
				// Pictures are a ';'-separated string. An empty string splits into one empty
				// entry, so it is laid out as a single picture.
				String[] array = data.getString("pics").split(";");

				gAdapter = new GridImgAdapter(this, array);
				int lines = 1;
				// For example, seven entries give 3 columns and lines = 7 / 3 + 1 = 3. Two entries
				// give 2 columns on one line.
				if (array.length > 3) {
					gView.setNumColumns(3);
					lines = array.length / 3
							+ (array.length % 3 == 0 ? 0 : 1);
				} else {
					gView.setNumColumns(array.length);
				}
				gView.setAdapter(gAdapter);

				ViewGroup.LayoutParams params = gView.getLayoutParams();

				// One, two and three or more items select the large, medium and normal thumb
				// heights. Above three, the normal height is multiplied by lines, so seven items
				// are three thumb heights tall.
				if (gAdapter.getCount() <= 3) {
					if (gAdapter.getCount() == 1) {
						params.height = getResources().getDimensionPixelSize(
								R.dimen.photo_thumb_large_height);
					} else if (gAdapter.getCount() == 2) {
						params.height = getResources().getDimensionPixelSize(
								R.dimen.photo_thumb_medium_height);
					} else {
						params.height = getResources().getDimensionPixelSize(
								R.dimen.photo_thumb_height);
					}
				} else {
					params.height = getResources().getDimensionPixelSize(
							R.dimen.photo_thumb_height)
							* lines;
				}

				// The right margin uses the single-picture dimension for one item and the
				// multi-picture dimension otherwise.
				if (gAdapter.getCount() == 1) {
					((ViewGroup.MarginLayoutParams) params)
							.setMargins(
									0,
									0,
									getResources()
											.getDimensionPixelSize(
													R.dimen.single_pic_margin_right),
									0);
				} else {
					((ViewGroup.MarginLayoutParams) params).setMargins(0, 0,
							getResources().getDimensionPixelSize(
									R.dimen.more_pic_margin_right), 0);
				}

				gView.setLayoutParams(params);
				gView.setVisibility(View.VISIBLE);
			} else {
				gView.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The listener is attached after the try block, so the popup works even when parsing
		// failed. It reads operateV's tag at click time, so it always carries the last rendered
		// journalId.
		operateV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				layoutV.findViewById(R.id.favV).setTag(v.getTag());
				layoutV.findViewById(R.id.replyV).setTag(v.getTag());
				mPopup.showAsDropDown(v, -marginRight, -marginBottom);
			}
		});
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	/**
	 * The reload on "ok" picks up the new fav list. A reply without a "code" key throws, and the
	 * exception is only printed.
	 */
	private void favJournal(final int journalId) {
		RequestParams rParam = new RequestParams();

		rParam.put("journalId", journalId + "");

		RequestFactory.post("favJournal.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response.getString("code").equals("ok")) {
								getDetails();
							} else {
								ToastUtil.toast(response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Unlike favJournal, this uses optString, so a missing code or msg yields an empty string
	 * instead of throwing.
	 */
	private void replyJournal(int journalId, String text) {
		RequestParams rParam = new RequestParams();

		rParam.put("journalId", journalId + "");
		rParam.put("text", text);

		RequestFactory.post("replyJournal.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject response) {
						// The input is cleared and the details reloaded only after the server
						// answers "ok"; any other code toasts the server's msg.
						if (!"ok".equals(response.optString("code"))) {
							ToastUtil.toast(response.optString("msg"));
							return;
						}
						ToastUtil.toast("回复成功!");
						inputV.setText("");
						getDetails();
					}
				});
	}
}
