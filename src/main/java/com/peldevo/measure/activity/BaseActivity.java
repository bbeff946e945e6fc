/*
 * Applies the saved language choice and keeps the screen on for every screen that extends this
 * activity. The choice is read from SettingUtils before the subclass builds its views, so strings
 * load in that language.
 */
package com.peldevo.measure.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.peldevo.measure.common.SettingUtils;

import java.util.Locale;

public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Index 0 is the default when nothing has been saved yet, which selects Simplified
		// Chinese.
		switchLanguage(SettingUtils.getIntByKey(this, SettingUtils.LANGUAGE_INDEX, 0));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	protected void switchLanguage(int index) {
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		
		// Index 1 is English, 2 Japanese and 3 Korean; 0 and any other value fall through to
		// Simplified Chinese.
		if (index == 1) {
			configuration.locale = Locale.ENGLISH;
		}
		else if (index == 2) {
			configuration.locale = Locale.JAPANESE;
		}
		else if (index == 3) {
			configuration.locale = Locale.KOREAN;
		}
		else {
			// 简体中文
			configuration.locale = Locale.SIMPLIFIED_CHINESE;
		}
		
		// Rewrites the configuration in place so that later resource lookups in this activity use
		// the new locale.
		resources.updateConfiguration(configuration, displayMetrics);
		
		// 保存语言选择
		SettingUtils.setIntByKey(this, SettingUtils.LANGUAGE_INDEX, index);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    }
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}
}
