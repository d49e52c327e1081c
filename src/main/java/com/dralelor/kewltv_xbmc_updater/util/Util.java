package com.dralelor.kewltv_xbmc_updater.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.StatFs;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Patterns;

import com.dralelor.kewltv_xbmc_updater.property.AppProperties;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Util {

	private Context context;

	public Util(Context context) {
		this.context = context;
	}

	// screen size bucket: small, normal, large, xlarge or undefined
	public static String getSizeName(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenLayout) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return "small";
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return "normal";
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return "large";
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return "xlarge";
		default:
			return "undefined";
		}
	}

	public static String get_current_date() {
		return new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance()
				.getTime());
	}

	// whether installs from unknown sources are on
	public static boolean is_installation_is_allowed(Context context) {
		return Settings.Secure.getInt(context.getContentResolver(),
				Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1;
	}

	// free space on external storage; callers compare it with 500, so it is
	// counted in megabytes
	public static long getAvailableSpaceInGB() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong()
				/ (1024 * 1024);
	}

	public static boolean is_sdcard_Available() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	public static boolean is_file_exist(String path) {
		return new File(path).exists();
	}

	public boolean isValidEmail(CharSequence target) {
		return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	// version code of an installed package, 0 when it is absent
	public int appInstalledOrNot(String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	// network calls run on the calling thread
	public void set_strict_mode_on() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
	}

	public boolean is_xbmc_dir_exist() {
		return new File(AppProperties.XBMC_app_package_directory_path).exists();
	}

	// shows the dialog on the UI thread, also when a background task asks
	public void show_aleart_dialog(final String title, final String message) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(context).setTitle(title).setMessage(message)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	// data folder of an installed package
	public String get_app_dir(String packageName, Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(packageName, 0).dataDir;
		} catch (Exception e) {
			return "";
		}
	}
}
