/*
 * Shows another user's public profile, taken from a JSON extra or fetched from getUserInfo.do by
 * userId, along with up to four gallery images from getUserGallery.do. If the target is the
 * signed-in user, it opens PersonDetailsActivity_ instead and finishes. The buttons send a fixed
 * greeting, add a friend, report the user or, for friends, open the conversation. setUserVal fills
 * nickname and avatar, which the greeting and conversation actions reuse, so those stay null until
 * a profile has loaded.
 */
package com.dorriro.travelsns.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.ConversationItem;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.Message;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.PreferencesUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.person_summary)
public class PersonInfoSummaryActivity extends BaseActivity {

	/**
	 * Overwritten by the userId inside userJson when that extra is present; if neither is given it
	 * stays 0, so no profile is loaded.
	 */
	@Extra
	int userId;

	@Extra
	public String userJson;

	@Extra
	public String mobile;

	@ViewById
	TextView nameV, genderV, birthV, cityV, identityV, signV;

	@ViewById
	ImageView iconV, img1, img2, img3, img4, verifyV;

	ImageView[] gallery;

	@ViewById
	Button sayHi;

	@ViewById
	Button addFriend;

	@Extra
	public boolean isFriend = false;

	@Extra
	public boolean isFromTalk = false;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("用户信息");
		myInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());
	}

	@AfterViews
	public void init() {
		// Built after view injection so the img views are not null.
		gallery = new ImageView[] { img1, img2, img3, img4 };
		// For friends the greeting button is hidden, and addFriend then opens the chat instead of
		// sending a request.
		if (isFriend) {
			sayHi.setVisibility(View.GONE);
			addFriend.setText("发送消息");
		}
		if (userJson != null) {
			try {
				JSONObject user = new JSONObject(userJson);
				userId = user.getInt("userId");
				if (userId == PreferencesUtil.getUserId()) {
					// finish() does not end this method, so setUserVal and the gallery request
					// below still run.
					startActivity(new Intent(this, PersonDetailsActivity_.class));
					finish();
				}
				setUserVal(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (userId != 0) {
			if (userId == PreferencesUtil.getUserId()) {
				startActivity(new Intent(this, PersonDetailsActivity_.class));
				finish();
			} else {
				RequestParams rParam = new RequestParams();
				rParam.put("profileId", userId + "");
				RequestFactory.post("getUserInfo.do", rParam,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(JSONObject resp) {
								JSONObject user;
								try {
									user = resp.getJSONObject("data");
									setUserVal(user);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

			}
		}
		// This request runs in every branch, even when userId is 0 or the screen is finishing.
		RequestParams rParam = new RequestParams();
		rParam.put("profileId", userId + "");
		RequestFactory.post("getUserGallery.do", rParam,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject resp) {
						try {
							JSONArray array = resp.getJSONArray("data");
							// images fill the last slots of the gallery
							for (int i = 0; i < array.length(); i++) {
								// The offset right-aligns the images: with 2 images they go to
								// slots 2 and 3; with 6, the offset is -2, entries 0 and 1 are
								// skipped, and entries 2 to 5 fill slots 0 to 3.
								int index = i + (gallery.length - array.length());
								if (index < 0 || index >= gallery.length) {
									continue;
								}
								ImageLoader.getInstance().displayImage(
										RequestFactory.URL_IMG
												+ array.getString(i),
										gallery[index]);
								gallery[index].setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	private void setUserVal(JSONObject user) throws JSONException {
		if(user.getString("avatar")!=null){

			AvatarManager.setHttpAvatar(iconV,
					user.getString("avatar"));
		}
		// Kept so sayHi and the conversation screen can use the target's name and avatar.
		nickname = user.getString("nickname");
		avatar = user.getString("avatar");
		nameV.setText(user.getString("nickname"));
		// A gender of 1 shows 男, and any other value shows 女.
		genderV.setText(user.getInt("gender") == 1 ? "男" : "女");
		if (user.has("birthdate"))
			birthV.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(
					user.getLong("birthdate"))));
		else
			birthV.setText("未知");
		cityV.setText(user.getString("city"));
		identityV.setText(user.getString("identity"));
		if ("已认证".equals(user.getString("identity"))) {
			// Unlike the own-profile screen, the verified icon goes on the left, and the separate
			// verifyV badge is also shown.
			identityV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.verify, 0,
					0, 0);
			verifyV.setVisibility(View.VISIBLE);
		}
		signV.setText(user.getString("sign"));
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	long lastSayHiTime;
	public String nickname, avatar;
	@OrmLiteDao(helper = DataHelper.class, model = Message.class)
	RuntimeExceptionDao<Message, Integer> messageDao;

	@Click
	public void sayHi() {
		// This allows one greeting per 30 seconds: a second tap after 20 s only shows a toast.
		// Because lastSayHiTime starts at 0, the first tap always passes.
		if (System.currentTimeMillis() - lastSayHiTime < 30000) {
			ToastUtil.toast("操作过于频繁，请稍后再试");
			return;
		}

		lastSayHiTime = System.currentTimeMillis();

		final Message msg = new Message();
		msg.friendId = userId;
		msg.nickname = nickname;
		msg.avatar = avatar;
		msg.isMyMsg = true;
		msg.indate = new Date();
		final String text = "Hi,你好啊！";
		msg.text = text;
		// The message is saved locally before sending; its status becomes 1 only when the server
		// reports success.
		messageDao.createIfNotExists(msg);
		// 更新会话模块的东西,先update用refId查询,没有的话就添加.
		ConversationItem item = Message.toConversation(msg);
		// A new item is marked read; if a chat item for this refId already exists, it keeps that
		// row's id and read flag so the update replaces that row.
		item.isRead = true;
		try {
			ConversationItem cItem = conversationItemDao.queryBuilder().where()
					.eq("refId", item.refId).and().eq("type", "chat")
					.queryForFirst();
			if (cItem != null) {
				item.id = cItem.id;
				item.isRead = cItem.isRead;
				conversationItemDao.update(item);
			} else {
				conversationItemDao.create(item);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		RequestParams rParam = new RequestParams();
		rParam.put("targetId", userId + "");
		rParam.put("text", text);
		RequestFactory.post("sendMessage.do", rParam,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(JSONObject json) {
						UpdateBuilder<Message, Integer> uBuilder = messageDao
								.updateBuilder();
						try {
							uBuilder.updateColumnValue("status", 1);
							// Matches the row by the msgId that msg holds after createIfNotExists.
							uBuilder.where().idEq(msg.msgId);
							uBuilder.update();
							ToastUtil.toast("招呼已经发出，请等待对方回应");
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Click
	public void report() {
		Intent intent = new Intent(this, ReportActivity_.class);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	@Click
	public void addFriend() {
		if (!isFriend) {
			// For non-friends, the success toast shows only when the response carries data.
			RequestParams rParam = new RequestParams();
			rParam.put("friendId", userId + "");
			RequestFactory.post("addFriend.do", rParam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject resp) {
							Object data = getRespData(resp);
							if (data != null) {
								ToastUtil.toast("添加成功");
							}
						}
					});
		} else {
			// From a conversation the screen just closes to return to it; otherwise it opens the
			// chat, passing nickname, which is null if the profile has not loaded.
			if (isFromTalk) {
				finish();
			} else {
				Intent intent = new Intent(this, SingleConvListActivity_.class);
				intent.putExtra("userId", userId);
				intent.putExtra("nickname", nickname);
				startActivity(intent);
			}

		}
	}

	@OrmLiteDao(helper = DataHelper.class, model = ConversationItem.class)
	RuntimeExceptionDao<ConversationItem, Integer> conversationItemDao;

	// 我对象获取
	private UserInfo myInfo;

	@OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
	RuntimeExceptionDao<UserInfo, Integer> userInfoDao;

}
