package com.dralelor.kewltv_xbmc_updater.property;

import android.os.Environment;

import java.io.File;

public class AppProperties {

	public static final String XBMC_PACKAGE_NAME = "org.xbmc.kodi";

	// the player's data folder on external storage
	public static final String XBMC_app_package_directory_path = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "Android/data/" + XBMC_PACKAGE_NAME;

	// update zips unpack into the player's data folder
	public static final String destination_directory_path_for_unzip = XBMC_app_package_directory_path;

	private static final String XBMC_HOME = XBMC_app_package_directory_path
			+ "/files/.kodi";

	public static final String CLEAN_THUMBMAILS_DIRECTORY_PATH = XBMC_HOME
			+ "/userdata/Thumbnails";
	public static final String CLEAN_TEXTURES13_FILE_PATH = XBMC_HOME
			+ "/userdata/Database/Textures13.db";
	public static final String Clean_ADDONS_PACKAGES_DIRECTORY_PATH = XBMC_HOME
			+ "/addons/packages";
	public static final String Clean_ADDONS_PACKAGES_DIRECTORY_TEMP = XBMC_HOME
			+ "/addons/temp";
}
