package com.dorriro.travelsns.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorriro.travelsns.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the web page of the "url" extra, with the "title" extra as the title.
 */
@EActivity(R.layout.activity_web_app)
public class WebAppActivity extends BaseActivity {
	@Extra
	String url;

	@Extra
	String title;

	@ViewById
	WebView webV;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@AfterViews
	public void init() {
		if (title != null) {
			setTitle(title);
		}
		webV.getSettings().setJavaScriptEnabled(true);
		// Links open in this view, not in a browser.
		webV.setWebViewClient(new WebViewClient());
		webV.loadUrl(url);
	}

	@OptionsItem
	public void homeSelected() {
		finish();
	}
}
