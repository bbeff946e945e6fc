/*
 * Holds app-wide storage paths, limits, default values and language codes as public static fields
 * that are set once when the class loads.
 */
package com.peldevo.measure.common;

import android.os.Environment;

public class MeasureConstants {
	//缓存路径
	public static String CACHE_DIR=Environment.getExternalStorageDirectory()+"/FLY-2";
	
	/**
	 * Derived paths are built from CACHE_DIR at class load, so reassigning CACHE_DIR later does
	 * not move them.
	 */
	public static String EXPORT_PATH=CACHE_DIR+"/Export";
	
	public static String PHOTO_CACHE_PATH=CACHE_DIR+"/Picture/Original";
	
	public static String THUMBNAIL_CACHE_PATH=CACHE_DIR+"/Picture/thumbnail";
	
	//内部密码
	public static String UNIVERSAL_PASSWORD="CHANGEME";
	
	//默认登录密码
	public static String DEFAULT_PASSWORD="00000000";
	
	//跳转到使用说明书地址
	public static String INTRODUCTION_PATH=CACHE_DIR+"/APP使用说明书.pdf";
	
	//遥控设备名称前缀
	public static String DEVICE_PRIFIX="FLY-2";
	
	//在列表底部显示加载状态
	public static boolean SHOW_BOTTOM_LOADING=false;
	
	//Measurement保存键值名称
	public static String KEY_MEASUREMENT="measurement";
	
	//密码长度
	public static int PASSWORD_LENGHT=8;
	//最大测量次数
	public static int MAX_MEASURE_COUNT=1000;
	//最大测量对象
	public static int MAX_MEASUREMENT=100;
	//最大密码编号
	public static int MAX_PASSWORD_NUMBER=99;
	//最大系数
	public static double COEFFICIENT_MAX=2;
	//最小系数
	public static double COEFFICIENT_MIN=0.5;
	//默认系数
	public static double COEFFICIENT_DEFAULT=1.0;
	//最大风速
	public static int MAX_SPEED=9999;
	//最小风速
	public static int MIN_SPEED=-9999;
	
	//语言
	public static String CHINESE="zh";
	/**
	 * The language codes are not uniform: two are short codes and two are full words, so
	 * comparisons must match these exact strings.
	 */
	public static String ENGLISH="en";
	public static String JAPANESE="Japan";
	public static String KOREAN="Korean";
	
	
	
}
