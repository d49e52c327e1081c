package com.dralelor.kewltv_xbmc_updater.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dralelor.kewltv_xbmc_updater.property.AppProperties;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;

import java.io.File;

/** Started by the alarm that Login_Activity sets: removes the player's data once the subscription has expired. */
public class Background_delete_Service extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (new Store_pref(this).get_is_expire()) {
			deleteDirectory(new File(AppProperties.XBMC_app_package_directory_path));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private boolean deleteDirectory(File path) {
		File[] files = path.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		return path.delete();
	}
}
