/*
 * Collects feedback text and an optional contact, then posts them to submitFeedback.do. Empty text
 * only shows an inline error. A successful reply with response data opens a confirmation dialog
 * whose button closes the activity. A failure reports through onReqFail and a toast, and the
 * activity stays open for a retry.
 */
package com.dorriro.travelsns.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity {
	@ViewById
	EditText inputV;

	@ViewById
	EditText contactV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("意见反馈");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menuPub, 0, "提交").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void menuPub() {

		// The check is on the trimmed-nothing string itself, so whitespace-only text counts as
		// filled.
		if (TextUtils.isEmpty(inputV.getText().toString())) {
			inputV.setError("请填写意见");
		} else {
			// The loading indicator is hidden when the reply or a failure arrives.
			showLoading();
			RequestParams rParam = new RequestParams();

			// The contact key is sent only when the field has text, so the server gets no contact
			// parameter otherwise.
			if (!TextUtils.isEmpty(contactV.getText())) {
				rParam.put("contact", contactV.getText().toString());
			}

			rParam.put("text", inputV.getText().toString());
			RequestFactory.post("submitFeedback.do", rParam,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(JSONObject json) {
							// When getRespData gives null, no dialog appears and the activity
							// stays open.
							if (getRespData(json) == null) {
								return;
							}
							new AlertDialog.Builder(FeedbackActivity.this)
									.setTitle("提示")
									.setMessage("反馈已经收到，感谢您的宝贵意见!")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													finish();
												}
											}).create().show();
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
