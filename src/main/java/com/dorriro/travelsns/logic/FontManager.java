/*
 * Sets a TextView's typeface from font files in the assets "fonts" folder, reading assets through
 * GlobalVar.appContext; each call loads the font from the asset again.
 */
package com.dorriro.travelsns.logic;

import android.graphics.Typeface;
import android.widget.TextView;

import com.dorriro.travelsns.utils.GlobalVar;

/**
 * Font manager 字体管理器
 */
public class FontManager {
	/**
	 * 给textview更换微软字体
	 */
	public static void applyFont(TextView tv) {
		Typeface type = Typeface.createFromAsset(GlobalVar.appContext.getAssets(), "fonts/ms.TTF");
		tv.setTypeface(type);
	}

	/**
	 * Arial Rounded MT Bold
	 */
	public static void applyNumberFont(TextView tv) {
		Typeface type = Typeface.createFromAsset(GlobalVar.appContext.getAssets(),
				"fonts/Arial Rounded MT Bold.ttf");
		tv.setTypeface(type);
	}
}
