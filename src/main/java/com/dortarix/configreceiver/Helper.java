package com.dortarix.configreceiver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Helper {

	/**
	 * @return the application's meta-data string of that name, or null when it has none
	 */
	public static String getMetaDataString(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData != null ? info.metaData.getString(name) : null;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("Helper", "getMetaDataString: " + e.getMessage());
			return null;
		}
	}
}
