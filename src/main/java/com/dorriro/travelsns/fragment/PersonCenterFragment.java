/*
 * Shows the signed-in user's profile summary and links to that user's sub-screens. On each resume
 * it reads the user row from the local database using the id stored in preferences. It then fills
 * in the nickname, avatar and signature, and posts a request to fetch the account balance. Methods
 * marked @Click are bound by AndroidAnnotations to views whose ids match the method names, and
 * most of them start an activity.
 */
package com.dorriro.travelsns.fragment;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.db.DataHelper;
import com.dorriro.travelsns.db.UserInfo;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.ui.LocalIdentityActivity_;
import com.dorriro.travelsns.ui.MyFriendsActivity_;
import com.dorriro.travelsns.ui.MyJournalListActivity_;
import com.dorriro.travelsns.ui.MyTravelListActivity_;
import com.dorriro.travelsns.ui.PersonDetailsActivity_;
import com.dorriro.travelsns.utils.PreferencesUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EFragment(R.layout.activity_person_center)
public class PersonCenterFragment extends SherlockFragment {
    @OrmLiteDao(helper = DataHelper.class, model = UserInfo.class)
    RuntimeExceptionDao<UserInfo, Integer> userInfoDao;
    @ViewById
    ImageView iconV;
    @ViewById
    TextView nicknameV;
    @ViewById
    TextView signV;
    @ViewById
    TextView moneyV;

    @AfterViews
    public void init() {
        // Sets a placeholder avatar when views are ready; onResume then replaces it with the
        // user's network avatar.
        AvatarManager.setRandomAvatar(iconV);
    }

    @Click
    public void detailsV() {
        startActivity(new Intent(getActivity(), PersonDetailsActivity_.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assumes a row exists for the stored user id; the fields below are read without a null
        // check on userInfo.
        UserInfo userInfo = userInfoDao.queryForId(PreferencesUtil.getUserId());
        nicknameV.setText(userInfo.nickname);
        AvatarManager.setHttpAvatar(iconV,userInfo.avatar);
        // With no signature, signV keeps whatever text it already had.
        if (userInfo.sign != null) {
            signV.setText(userInfo.sign);
        }
        // Sent with empty parameters, so the server must identify the account by other means.
        RequestFactory.post("getMyAccount.do", new RequestParams(), new JsonHttpResponseHandler(){
                    @Override
            public void onSuccess(JSONObject json) {
                try {
                    JSONObject data = json.getJSONObject("data");
                    // getJSONObject throws rather than returning null when "data" is absent, so
                    // that case ends in the catch; the has check means a response without "money"
                    // leaves the old balance on screen.
                    if (data != null && data.has("money")) {
                        moneyV.setText(data.getInt("money") + "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Click
    public void myTravel() {
        startActivity(new Intent(getActivity(), MyTravelListActivity_.class));
    }

    @Click
    public void myFriends() {
        startActivity(new Intent(getActivity(), MyFriendsActivity_.class));
    }

    @Click
    public void myJournal() {
        startActivity(new Intent(getActivity(), MyJournalListActivity_.class));
    }

    @Click
    public void dipei() {
        Intent intent = new Intent(getActivity(), LocalIdentityActivity_.class);
        startActivity(intent);
    }

    @Click
    public void settings() {
    }
}
