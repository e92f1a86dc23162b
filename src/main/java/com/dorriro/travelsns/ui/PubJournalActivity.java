/*
 * Lets the user write a travel journal entry, attach up to six gallery photos and post it. Tapping
 * any photo slot opens a multi-picker with the current MediaStore image ids. The ids and paths the
 * picker returns refill the slots in order. On publish, each selected id is looked up in
 * MediaStore for its file path, and the image is shrunk into a size-limited file. All parts are
 * posted with the global location fields, and a non-null response payload flags the journal list
 * for refresh and closes the screen.
 */
package com.dorriro.travelsns.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.fragment.JournalListFragment;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.ui.pickupimg.MultiPickImageActivity_;
import com.dorriro.travelsns.utils.GlobalVar;
import com.dorriro.travelsns.utils.ImageCapturer;
import com.dorriro.travelsns.utils.ImageUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.activity_pub_journal)
public class PubJournalActivity extends BaseActivity {

	@ViewById
	EditText inputV;

	@ViewById
	ImageView img1, img2, img3, img4, img5, img6;
	/**
	 * Slot views in display order; index i shows the i-th picked image.
	 */
	ImageView[] gridImgs;
	ImageView[] imgArray = new ImageView[6];

	/**
	 * MediaStore image ids of the current selection, in the order the picker returned them; also
	 * handed back to the picker so it can preselect them.
	 */
	ArrayList<Integer> imgIds = new ArrayList<Integer>();
	/**
	 * File paths paired by index with imgIds, used here only to decode the slot thumbnails.
	 */
	ArrayList<String> pathList = new ArrayList<String>();

	@ViewById
	TextView locationV;

	ImageCapturer mCapture;

	@AfterViews
	public void init() {
		// Runs once views are injected, so the slot fields are non-null; the array gives
		// index-based access for onActivityResult.
		gridImgs = new ImageView[] { img1, img2, img3, img4, img5, img6 };
		imgArray[0] = img1;
		imgArray[1] = img2;
		imgArray[2] = img3;
		imgArray[3] = img4;
		imgArray[4] = img5;
		imgArray[5] = img6;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created here so the capture helper exists before any activity result is forwarded to it.
		mCapture = new ImageCapturer(this);

		setTitle("发布游记");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menuPub, 0, "完成").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@OptionsItem
	public void menuPub() {
		// Text is required; photos are optional, so an empty imgIds still posts.
		if (!TextUtils.isEmpty(inputV.getText())) {
			showLoading();
			RequestParams rParam = new RequestParams();
			rParam.put("text", inputV.getText().toString());
			rParam.put("lng", GlobalVar.lng + "");
			rParam.put("lat", GlobalVar.lat + "");
			rParam.put("city", GlobalVar.currentCity);
			rParam.put("location", GlobalVar.address);
			// i advances for every id, even when the row is gone or the file is not found, so pics
			// keys keep the selection position; a failure on the second id leaves pics[0] and
			// pics[2].
			int i = 0;
			String[] projection = { MediaStore.Images.ImageColumns.DATA };
			for (Integer id : imgIds) {
				Cursor mCursor = getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, MediaStore.Images.Media._ID + "=?",
						new String[] { id + "" }, null);
				// An id removed from the gallery since picking gives an empty cursor and is
				// skipped.
				if (mCursor.moveToFirst()) {
					try {
						Bitmap bmp = ImageUtil.getScaleDownImage(mCursor
								.getString(0));
						File scaleDownImgFile = ImageUtil
								.createImgLimitSize(bmp);
						rParam.put("pics[" + i + "]", scaleDownImgFile);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
				mCursor.close();
				i++;
			}
			RequestFactory.post("pubJournal.do", rParam,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(JSONObject json) {
							// getRespData comes from BaseActivity; a null payload leaves the
							// screen open.
							JSONObject data = (JSONObject) getRespData(json);
							if (data != null) {
								// Static flag the journal list reads so it reloads after this
								// screen closes.
								JournalListFragment.shouldRefresh = true;
								finish();
								ToastUtil.toast("发布成功!");
							}
						}
					});
		} else {
			inputV.setError("说点什么吧");
		}
	}

	@Click({ R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6 })
	public void onImgIconClick(View imgV) {
		Intent intent = new Intent(this, MultiPickImageActivity_.class);
		// Request code 1 must match the branch in onActivityResult.
		intent.putIntegerArrayListExtra("selectedIds", imgIds);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			// returning from pick
			if (resultCode == RESULT_OK) {
				// The returned lists replace the old selection outright rather than adding to it.
				imgIds = data.getIntegerArrayListExtra("imgIds");
				pathList = data.getStringArrayListExtra("imgPaths");
				for (int i = 0; i < imgIds.size(); i++) {
					gridImgs[i].setImageBitmap(BitmapFactory.decodeFile(pathList
							.get(i)));
					gridImgs[i].setVisibility(View.VISIBLE);
					// Reveals the following slot as the next add button; the loop below then
					// settles every slot past the selection.
					showNextImgIcon(gridImgs[i]);
				}
				// Slots past a smaller selection are emptied; the first of them stays as the add slot.
				for (int i = imgIds.size(); i < gridImgs.length; i++) {
					gridImgs[i].setImageDrawable(null);
					gridImgs[i].setVisibility(i == imgIds.size() ? View.VISIBLE : View.GONE);
				}
				return;
			}
		} else {
			// Any other request code belongs to the capture helper.
			mCapture.onCaptureResult(requestCode, resultCode, data);
		}
	}
	
	@Click
	public void locationV(){
		// Fills in the globally cached address and marks the field as set with blue text and a pin
		// icon.
		locationV.setText(GlobalVar.address);
		locationV.setTextColor(getResources().getColor(R.color.text_blue));
		locationV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location_on, 0, 0, 0);
	}
	/**
	 * Shows only the slot after the given one; img6 has no successor, so it changes nothing.
	 */
	private void showNextImgIcon(ImageView imgV) {
		switch (imgV.getId()) {
		case R.id.img1:
			img2.setVisibility(View.VISIBLE);
			break;
		case R.id.img2:
			img3.setVisibility(View.VISIBLE);
			break;
		case R.id.img3:
			img4.setVisibility(View.VISIBLE);
			break;
		case R.id.img4:
			img5.setVisibility(View.VISIBLE);
			break;
		case R.id.img5:
			img6.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
}
