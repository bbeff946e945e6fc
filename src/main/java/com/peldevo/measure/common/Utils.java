/*
 * Small helpers that return the current time as a formatted string, return the app's version name,
 * and delete a file or directory tree recursively.
 */
package com.peldevo.measure.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
	
    public static String getCurrentTime(){
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = getDateFormat();
        String formatTime = dateFormat.format(now);
        return formatTime;
    } 
    public static SimpleDateFormat getDateFormat(){
        // A new formatter is built on each call because SimpleDateFormat instances are not safe to
        // share across threads.
        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdfTime.setTimeZone(TimeZone.getDefault());
        return sdfTime;
    }
    
	public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			// ---get the package info---
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			// A missing or empty version name and any failed package lookup both yield an empty
			// string.
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
	
	/**
	 * Deletes children depth-first and stops at the first failure, leaving any remaining entries
	 * in place. A plain file is simply deleted. The method returns true only when dir itself was
	 * removed.
	 */
	public static boolean deleteDir(File dir) {
		    if (dir.isDirectory()) {
		        String[] children = dir.list();
		        for (int i=0; i<children.length; i++) {
		            boolean success = deleteDir(new File(dir, children[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }
		    return dir.delete();
	}
}
