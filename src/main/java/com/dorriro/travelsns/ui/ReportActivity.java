/*
 * Lets the user report another user: the screen holds one text field, an up button that closes it,
 * and a submit action added to the action bar. Pressing submit with non-empty text posts the text
 * and the reported user's id to the server. An accepted reply toasts and closes the screen; a
 * failed request toasts and leaves it open for another try.
 */
package com.dorriro.travelsns.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.ToastUtil;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_report)
public class ReportActivity extends BaseActivity {

	@ViewById
	EditText inputV;

	@Extra
	public int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("举报");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ActionBar Menu項目を追加する
		menu.add(Menu.NONE, R.id.menuFinish, Menu.NONE, "提交").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void menuFinish() {
		// Empty input sends nothing and shows no message; the screen simply stays as it is.
		if (!TextUtils.isEmpty(inputV.getText())) {
			showLoading();

			RequestParams rParam = new RequestParams();
			rParam.put("targetUserId", "" + userId);
			rParam.put("text", inputV.getText().toString());
			
			// Loading is hidden on the reply and on a failure; the screen is closed only when the
			// server accepted the report.
			RequestFactory.post("reportUser.do", rParam,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject json) {
							// A null result from getRespData counts as a rejected report, so
							// neither the toast nor finish runs.
							if (getRespData(json) == null) {
								return;
							}
							ToastUtil.toast("提交成功");
							finish();
						}

						@Override
						protected void handleFailureMessage(Throwable error, String content) {
							super.handleFailureMessage(error, content);
							onReqFail(content);
							ToastUtil.toast("提交失败，请重试");
						}

					});
		}
	}
}
