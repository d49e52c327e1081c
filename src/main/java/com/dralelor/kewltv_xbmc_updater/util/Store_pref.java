package com.dralelor.kewltv_xbmc_updater.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Store_pref {

	private static final String PREF_NAME = "xbmc_updater_pref";
	private SharedPreferences pref;

	public Store_pref(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private void put(String key, String value) {
		pref.edit().putString(key, value).commit();
	}

	private void put(String key, boolean value) {
		pref.edit().putBoolean(key, value).commit();
	}

	public String get_user_emailid() {
		return pref.getString("user_emailid", "");
	}

	public void set_user_emailid(String value) {
		put("user_emailid", value);
	}

	public String get_password_session() {
		return pref.getString("password_session", "");
	}

	public void set_password_session(String value) {
		put("password_session", value);
	}

	// remember me
	public Boolean get_Status() {
		return pref.getBoolean("status", false);
	}

	public void set_Status(boolean value) {
		put("status", value);
	}

	public String get_user_id() {
		return pref.getString("user_id", "");
	}

	public void set_user_id(String value) {
		put("user_id", value);
	}

	public boolean get_is_expire() {
		return pref.getBoolean("is_expire", false);
	}

	public void set_is_expire(boolean value) {
		put("is_expire", value);
	}

	public void set_product_status(String value) {
		put("product_status", value);
	}

	public String getupdatepassword() {
		return pref.getString("update_password", "");
	}

	public void setupdatepassword(String value) {
		put("update_password", value);
	}

	public String getupdateid() {
		return pref.getString("update_id", "");
	}

	public void setupdateid(String value) {
		put("update_id", value);
	}

	public void set_last_unused_date(String value) {
		put("last_unused_date", value);
	}

	public boolean get_skip_dialog() {
		return pref.getBoolean("skip_dialog", false);
	}

	public void set_skip_dialog(boolean value) {
		put("skip_dialog", value);
	}
}
