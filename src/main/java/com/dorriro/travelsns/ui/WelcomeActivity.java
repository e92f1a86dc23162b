/*
 * Runs the splash screen: nine avatar images, two sliding captions, and a Handler that pulses a
 * random avatar every 3.5 s and moves on to MainActivity_ after 8 s. Tapping the root layout skips
 * ahead through the same all method, which cancels both pending messages before starting the main
 * screen.
 */
package com.dorriro.travelsns.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorriro.travelsns.R;
import com.dorriro.travelsns.logic.AvatarManager;
import com.dorriro.travelsns.utils.GlobalVar;

import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EActivity(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivity{
	@ViewById
	ImageView img1,img2,img3,img4,img5,img6,img7,img8,img9;
	@ViewById
	LinearLayout all;
	@ViewById
	TextView tv1,tv2;
	@AnimationRes(R.anim.scale_large)
	Animation largeAnim;
	@AnimationRes(R.anim.scale_small)
	Animation smallAnim;

	ImageView[] icons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, so it is in place before the @AfterViews init runs.
		GlobalVar.appContext = this;
	}

	@AfterViews
	public void init(){
		// Indices 0-8 map to img1-img9; this is the order AvatarManager receives and the order the
		// handler picks from.
		icons=new ImageView[9];
		icons[0]=img1;
		icons[1]=img2;
		icons[2]=img3;
		icons[3]=img4;
		icons[4]=img5;
		icons[5]=img6;
		icons[6]=img7;
		icons[7]=img8;
		icons[8]=img9;
		
		AvatarManager.setWelcomePageAvatar(icons);
		
		mHandler.sendEmptyMessage(0);
		mHandler.sendEmptyMessageDelayed(1, 8000);

		final Animation anim1 = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		tv1.startAnimation(anim1);
		// tv2 stays hidden until tv1's slide ends, then slides in from the other side.
		tv2.setVisibility(View.INVISIBLE);
		anim1.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tv2.setVisibility(View.VISIBLE);
				final Animation anim2 = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.slide_right_in);
				tv2.startAnimation(anim2);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving by back before the 8 s are up must not open MainActivity later.
		mHandler.removeMessages(0);
		mHandler.removeMessages(1);
	}

	@Click
	public void all(){
		// This method runs both on a tap and for message 1, so removing the messages first keeps
		// the 8 s message from opening a second MainActivity_ after a tap.
		mHandler.removeMessages(0);
		mHandler.removeMessages(1);
		startActivity(new Intent(WelcomeActivity.this, MainActivity_.class));
		finish();
	}

	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// nextInt(9) gives 0-8, which matches the icons indices exactly.
				final int index = new Random().nextInt(9);
				icons[index].startAnimation(largeAnim);
				// largeAnim is one shared instance, so each call replaces its listener, and the
				// shrink goes to the icon picked in this message.
				largeAnim.setAnimationListener(new AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						icons[index].startAnimation(smallAnim);
					}
				});
				// Re-posting itself makes the pulse repeat every 3500 ms until removeMessages(0)
				// runs.
				mHandler.sendEmptyMessageDelayed(0, 3500);
				break;
			case 1:
				all();
				break;
			}
		}
	};
}
