package com.torletra.reboot.scheduler;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Builds the About dialog: the app's name and installed version, and what the app does.
 */
public class AboutDialogBuilder {

	public static AlertDialog create(Context context) throws PackageManager.NameNotFoundException {
		PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		return new AlertDialog.Builder(context)
		.setTitle(context.getString(R.string.app_name) + " " + pInfo.versionName)
		.setMessage(context.getString(R.string.about_info))
		.setPositiveButton("Ok", null)
		.create();
	}
}
