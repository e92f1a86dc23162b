/*
 * Shows up to six server image thumbnails in a fixed grid of two rows of three, sized by how many
 * images there are. init creates the six ImageViews once and chains them with relative-layout
 * rules; setData resizes the visible cells, hides the rest and loads each thumbnail through
 * ImageLoader.
 */
package com.dorriro.travelsns.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorriro.travelsns.R;
import com.dorriro.travelsns.http.RequestFactory;

public class PhotoGridView extends RelativeLayout {

	ImageView photo0, photo1, photo2, photo3, photo4, photo5;
	/**
	 * Holds the six views in grid order, so index i is cell i: 0 to 2 on the top row, 3 to 5
	 * below.
	 */
	ImageView[] photoArray = new ImageView[6];
	int oneDp;
	Context context;
	public PhotoGridView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}
	public PhotoGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	
	private void init(Context context){
		// The gap between cells, used as a margin here and subtracted from the width in setData.
		oneDp = context.getResources().getDimensionPixelSize(R.dimen.one_dp);
		int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_height);
		photo0 = new ImageView(context);
		photo0.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photo1 = new ImageView(context);
		photo1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photo2 = new ImageView(context);
		photo2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photo3 = new ImageView(context);
		photo3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photo4 = new ImageView(context);
		photo4.setScaleType(ImageView.ScaleType.CENTER_CROP);
		photo5 = new ImageView(context);
		photo5.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		photoArray[0]= photo0;
		photoArray[1]= photo1;
		photoArray[2]= photo2;
		photoArray[3]= photo3;
		photoArray[4]= photo4;
		photoArray[5]= photo5;
		
		// 相对布局规则需要子视图有ID
		for (int i = 0; i < photoArray.length; i++) {
			photoArray[i].setId(i + 1);
		}
		
		RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
		// photo0 is added with the layout's default params and sits top-left; every other cell is
		// placed relative to it or its neighbours.
		addView(photo0);
		
		imgParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
		imgParam.addRule(RelativeLayout.RIGHT_OF, photo0.getId());
		imgParam.leftMargin = oneDp;
		addView(photo1, imgParam);
		
		imgParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
		imgParam.addRule(RelativeLayout.RIGHT_OF, photo1.getId());
		imgParam.leftMargin = oneDp;
		addView(photo2, imgParam);
		
		imgParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
		// The second row hangs below the first: photo3 under photo0, and photo4 and photo5 each
		// right of the previous cell and below the cell above, so the columns line up.
		imgParam.addRule(RelativeLayout.BELOW, photo0.getId());
		imgParam.topMargin = oneDp;
		addView(photo3, imgParam);
		
		imgParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
		imgParam.addRule(RelativeLayout.RIGHT_OF, photo3.getId());
		imgParam.addRule(RelativeLayout.BELOW, photo1.getId());
		imgParam.topMargin = oneDp;
		imgParam.leftMargin = oneDp;
		addView(photo4, imgParam);
		
		imgParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, itemHeight);
		imgParam.addRule(RelativeLayout.RIGHT_OF, photo4.getId());
		imgParam.addRule(RelativeLayout.BELOW, photo2.getId());
		imgParam.topMargin = oneDp;
		imgParam.leftMargin = oneDp;
		addView(photo5, imgParam);
		
	}
	/**
	 * 
	 * @param urlArray
	 * 		相对于url的图片路径，需要加上图片的url前缀才能显示
	 */
	public void setData(String[] urlArray){
		int itemHeight=0,itemWidth=0;
		// Width comes from this view's own layout params, which must hold an exact pixel width.
		// Example: width 301 and oneDp 1 give 301 for one image, (301-1)/2 = 150 for two,
		// (301-2)/3 = 99 for three or more.
		switch (urlArray.length) {
		case 1:
			itemHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_large_height);
			itemWidth = getLayoutParams().width;
			break;
		case 2:
			itemHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_medium_height);
			itemWidth = (getLayoutParams().width-oneDp)/2;
			break;
		case 3:
			itemHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_height);
			itemWidth = (getLayoutParams().width-oneDp*2)/3;
			break;
		// Also covers zero and more than six images; the loop then hides every cell or shows only
		// the first six.
		default:
		case 4:
		case 5:
		case 6:
			itemHeight = context.getResources().getDimensionPixelSize(R.dimen.photo_thumb_height);
			itemWidth = (getLayoutParams().width-oneDp*2)/3;
			break;
		}
		for (int i = 0; i < photoArray.length; i++) {
			if(i<urlArray.length){
				photoArray[i].setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams param = photoArray[i].getLayoutParams();
				// Only width and height change; the params object still carries the rules set in
				// init.
				param.width = itemWidth;
				param.height = itemHeight;
				photoArray[i].setLayoutParams(param);
				// Everything before the last dot gets _thumb.jpg, so p/a.png becomes
				// p/a_thumb.jpg; with no dot, lastIndexOf returns -1 and substring throws.
				String thumbName = new StringBuilder(urlArray[i].substring(0, urlArray[i].lastIndexOf("."))).
						append("_thumb").append(".jpg").toString();
				
				ImageLoader.getInstance().displayImage(RequestFactory.URL_IMG+thumbName, photoArray[i]);
			}else{
				photoArray[i].setVisibility(View.GONE);
			}
		}
	}
}
