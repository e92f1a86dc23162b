/*
 * Shows the images named by imgUrl in a swipeable pager, starting at page index, with the title
 * showing "page/total". Two arrays indexed by page position are filled in by the image loader's
 * listener. loaded records which pages have finished loading, and bmp holds each page's bitmap.
 * onPageSelected shows the loading indicator for an unfinished page, and the listener hides it
 * when loading completes or fails. The save menu item writes the current page's bitmap to a file
 * and toasts its path.
 */
package com.dorriro.travelsns.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.http.RequestFactory;
import com.dorriro.travelsns.utils.ImageUtil;
import com.dorriro.travelsns.utils.ToastUtil;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_large_img)
public class ImageActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener {
	@Extra
	String[] imgUrl;

	@ViewById
	ViewPager vp;

	@Extra
	int index;

	/**
	 * Set true when a page's image completes. onPageSelected reads it to decide whether to show
	 * the loading indicator.
	 */
	boolean[] loaded;

	/**
	 * Each page's bitmap once loaded, null while it loads. menuPub saves the shown page's bitmap.
	 */
	Bitmap[] bmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}

	@AfterViews
	public void init() {
		// Both arrays are sized to the URL count, so they share the pager's position indices.
		loaded = new boolean[imgUrl.length];
		bmp = new Bitmap[imgUrl.length];
		vp.setAdapter(new MyAdapter(this, imgUrl));
		vp.setOnPageChangeListener(this);
		vp.setCurrentItem(index);
		// For example, index 2 with five URLs gives the title "3/5".
		setTitle((index + 1) + "/" + imgUrl.length);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.menuPub, 0, "保存").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem
	public void menuPub() {
		// Null means the shown image has not finished loading yet, so the user is asked to wait.
		if (bmp[vp.getCurrentItem()] == null) {
			ToastUtil.toast("请稍后");
		} else {
			File f = ImageUtil.saveFile(bmp[vp.getCurrentItem()]);
			ToastUtil.toast("已保存到" + f.getAbsolutePath());
		}
	}

	private class MyAdapter extends PagerAdapter {
		private Context mContext;
		String[] urlData;

		public MyAdapter(Context context, String[] urlData) {
			mContext = context;
			this.urlData = urlData;
		}

		@Override
		public int getCount() {
			// The page count is the URL array length given at construction.
			return urlData.length;
		}

		@Override
		public Object instantiateItem(View view, final int position) {
			ImageView imgV = new ImageView(mContext);

			// Each entry is a path appended to RequestFactory.URL_IMG.
			String imgUrl = RequestFactory.URL_IMG
					+ urlData[position];

			ImageLoader.getInstance().displayImage(imgUrl, imgV,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String arg0, View arg1) {
							bmp[position] = null;
						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {
							// A failed load hides the indicator but leaves bmp null, so saving
							// that page keeps asking the user to wait.
							hideLoading();
						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							bmp[position] = arg2;
							loaded[position] = true;
							hideLoading();
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {

						}
					});
			((ViewPager) view).addView(imgV);
			return imgV;
		}

		@Override
		public void destroyItem(View container, int position, Object view) {
			((ViewPager) container).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			// The ImageView returned by instantiateItem is both the page view and its key object.
			return view == o;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so no pager state is saved across restores.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		setTitle((position + 1) + "/" + imgUrl.length);
		// For example, swiping to the third page before its image arrives sets the title to "3/N"
		// and shows loading until the listener fires.
		if (!loaded[position]) {
			showLoading();
		}
	}

}
