package com.cg.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cg.CGClient;

/**
 * Reads the application's manifest meta-data.
 */
public class GlanceUtility {

	/**
	 * @return the value of the application meta-data named key as a String, or null when absent
	 */
	public static String getMetadataApplication(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			if (metaData == null || metaData.get(key) == null) {
				return null;
			}
			return metaData.get(key).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getMetadataApplicationId(Context context) {
		return getMetadataApplication(context, CGClient.GLANCE_APPLICATION_ID);
	}
}
