/*
 * Reads and writes typed key-value settings in one private SharedPreferences file shared by the
 * whole app. Each setter opens the file and commits a single value synchronously. Each getter
 * returns the stored value, or the caller's default when the key is absent. The key constants name
 * the entries stored elsewhere in the app, such as the unit indexes read by TranformUtils and
 * ExcelUtils.
 */
package com.peldevo.measure.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 有关设置、键值对管理服务   
 */
public class SettingUtils {
	
	/**
	 * Unit index keys store int positions into string-array resources; readers fall back to 0 when
	 * the key is absent.
	 */
	public static final String WIND_SPEED_UNIT_INDEX = "wind_speed_unit_index";
	public static final String TEMPERATURE_UNIT_INDEX = "temperature_unit_index";
	public static final String SAVE_PERIOD_UNIT_INDEX = "save_period_unit_index";
	public static final String TEST_MODEL_UNIT_INDEX = "test_model_unit_index";
	public static final String APP_VERSION = "app_version";
	//密码
	public static final String AUTHENTICATE_PASSWORD = "authenticate_password";
	//系数
	public static final String COEFFICIENT="coefficient";
	//语言设置键值
	public static final String LANGUAGE_INDEX = "language_index";
	//蓝牙绑定
	public static final String BOND_DEVICE_NAME = "bond_device_name";
	public static final String BOND_DEVICE_MAC = "bond_device_mac";
	
	/**
	 * Every method opens this same name, so all settings live in one file.
	 */
	private static final String PREF_FILE_NAME = "measure_setting_preference.xml"; 

	/**
	 * set keyed value of SharedPreferences
	 */
	public static void setValueByKey(Context context,String key,String value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		// commit writes to disk on the calling thread before returning, and its boolean result is
		// not passed back to the caller.
		pref.edit().putString(key, value).commit();
	}
	public static void setStateByKey(Context context,String key,boolean value ) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		pref.edit().putBoolean(key, value).commit();
	}
	public static void setIntByKey(Context context,String key,int value ) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		pref.edit().putInt(key, value).commit();
	}
	public static void setFloatByKey(Context context,String key,float value) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		pref.edit().putFloat(key, value).commit();
	}
	
    /**
     * get keyed value of SharedPreferences
     */
	public static String  getValueByKey(Context context,String key,String defValue) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		// A key stored with a different type makes a typed getter throw ClassCastException rather
		// than return the default.
		return pref.getString(key, defValue);
	}
	public static boolean  getStateByKey(Context context,String key,boolean defValue) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(key, defValue);
	}
	public static int getIntByKey(Context context,String key,int defValue) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getInt(key, defValue);
	}
	public static float  getFloatByKey(Context context,String key,float defValue) {
		SharedPreferences pref = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getFloat(key, defValue);
	}
}
