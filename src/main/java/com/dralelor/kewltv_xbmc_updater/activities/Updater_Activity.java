/*
 * Runs the main updater screen. On create it reads the install state, the billing inventory and
 * the stored update-log rows; it posts those rows to the web service and uses the reply to mark
 * list items that have new updates. Button clicks start AsyncTasks that fetch a download link,
 * stream a zip or APK into the app's external files directory, optionally wipe the target data
 * directory, and extract the zip with a password. Each successful extraction is recorded in the
 * update-log table. The tasks talk through activity fields: downloadflag and get_status() block
 * other buttons while work runs, the static file_* fields carry link details from the fetch to the
 * extraction, and is_update_sucess carries the extraction outcome to whichever task reports it.
 */
package com.dralelor.kewltv_xbmc_updater.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dralelor.kewltv_xbmc_updater.R;
import com.dralelor.kewltv_xbmc_updater.database.tbl_update_log_database;
import com.dralelor.kewltv_xbmc_updater.domain.items.udater_file_gson;
import com.dralelor.kewltv_xbmc_updater.domain.items.updater_file_from_server_getter_setter;
import com.dralelor.kewltv_xbmc_updater.property.AppProperties;
import com.dralelor.kewltv_xbmc_updater.service.Background_delete_Service;
import com.dralelor.kewltv_xbmc_updater.util.ConnectionDetector;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;
import com.dralelor.kewltv_xbmc_updater.util.Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.unzip.UnzipUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Updater_Activity extends Activity implements View.OnClickListener {
	/**
	 * Buffer length in bytes for copying each entry in ExtractAllFilesWithInputStreams; the
	 * download loops use their own 1024-byte arrays instead.
	 */
	private final int BUFF_SIZE = 4096;

	Store_pref obj_pref;
	ArrayList<updater_file_from_server_getter_setter> obj_Arry;
	tbl_update_log_database obj_tbl_update_log_database;

	Button btn_buy_sub, btn_contect_suport, btn_help, btn_help_video, btn_fix_xbmc, btn_install_xbmc, btn_exit,
	btn_change_pwd, btn_clean_xbmc;

	Button iv_open_xbmc;
	ImageView btn_sync, iv_pick_international_addon, arrow;
	ImageView iv_install;
	TextView tv_install, tv_confirm_password, tv_up_status, tv_down_filedownload;

	Button mButtonNews;
	LinearLayout ll_click_to_update_info, ll_update_data, linear_tv_install_error;
	RadioGroup radio_grp;

	/**
	 * downloadflag is 1 while a download, update or extraction task owns the screen and 0
	 * otherwise; get_status() reads it, and the tasks reset it in onPostExecute or onCancelled.
	 * isInstalled holds the value from Util.appInstalledOrNot for XBMC_PACKAGE_NAME; 0 counts as
	 * not installed, and larger values are compared against fixed thresholds.
	 */
	int downloadflag = 0, isInstalled = 0;
	/**
	 * Percent downloaded, computed in the download loops as the bytes read so far times 100,
	 * divided by the reported content length.
	 */
	private int progressStatus = 0;
	
	/**
	 * Tag text of the checked radio button, sent as the id parameter of the fetch_link request;
	 * the value "3" selects the path that extracts without first deleting the data directory.
	 */
	String selected_link_id = "1";
	String response, data;
	String external_app_data_directory_path, app_directory;
	/**
	 * DownloadFileFromURL writes the zip under this same file name in
	 * external_app_data_directory_path, and every unzip_with_auth reads it from here, so the two
	 * paths must stay in step.
	 */
	String Downloaded_zipfile_store_path;

	/**
	 * Static so that link details fetched by DownloadFileFromURL are still there for
	 * Fix_xbmc_before_extract_task and ExtractLocalFile. onCreate also seeds file_pswd and
	 * file_update_id from preferences, so a local extraction can run without a fresh fetch.
	 */
	private static String file_url = "", file_pswd = "", file_update_id = "";
	/**
	 * Server timestamp parts of the last fetched link; after a successful extraction they are
	 * written into the update-log row.
	 */
	private static String file_update_datetime = "", file_update_time = "";

	/**
	 * The instances are kept so that get_status(), onResume and the back-key dialog can inspect or
	 * cancel them. Each one is replaced with a new instance once it is FINISHED, because an
	 * AsyncTask can execute only once.
	 */
	Download_xbmc obj_down_xbmc;
	DownloadFileFromURL obj_update_async;
	ConnectionDetector cd;
	Boolean isInternetPresent, is_xbmc_data_dir_exist, is_playstore_available;
	/**
	 * is_update_sucess is written by the unzip routines on a background thread and read in the
	 * onPostExecute of several tasks. is_url_not_valid is set only when the download URL is
	 * malformed. is_task_stop records a cancellation seen in the download loops.
	 */
	Boolean is_update_sucess = false, is_url_not_valid = false, is_task_stop = false, is_apk_task_stop = false;
	udater_file_gson obj_Udate_file_gson;
	List<udater_file_gson.result> result;

	// play store item payment
	IabHelper mHelper;
	static final String TAG = "XBMC purchase";
	static final int RC_REQUEST = 10001; // just some number
	/**
	 * Static flags filled by mGotInventoryListener; while both are false, the stored expiry
	 * preference decides whether protected actions open the subscription screen instead.
	 */
	public static boolean mSubscribedTo_1_month = false;
	public static boolean mSubscribedTo_1_year = false;

	Util obj_util;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;

	/**
	 * Shared by Fix_xbmc and File_derectory_delete_xbmc; each creates a new dialog in onPreExecute
	 * and dismisses it in onPostExecute.
	 */
	private ProgressDialog fix_dialog; 

	// / Flurry Analytics
	@Override
	protected void onStart() {
		super.onStart();
		// Each session start here is paired with onEndSession in onStop, so analytics sessions
		// follow the activity's visible lifetime.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this screen is showing, so a long download is not left
		// running behind a screen that timed out.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Screens reported as normal or small stay in portrait and all others in landscape; the
		// same size test later picks the default radio button and the icon styling.
		if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
				|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		is_update_sucess = false;
		// Must run before setContentView, because the platform refuses window features once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updater_menu);

		// Both downloads and the zip path are built from this directory. getExternalFilesDir
		// returns null when external storage is unavailable, and then this call throws.
		external_app_data_directory_path = getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
		System.out.println("external path " + external_app_data_directory_path);
		Downloaded_zipfile_store_path = external_app_data_directory_path + File.separator + "org.xbmc.kodi.zip";

		// Billing setup is asynchronous. Only after it succeeds does the inventory query run and
		// fill the subscription flags, so the flags read false until that callback completes.
		mHelper = new IabHelper(this, getString(R.string.base64EncodedPublicKey));
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// If setup fails, both subscription flags stay false, and access then rests on the
				// stored expiry preference alone.
				if (!result.isSuccess()) {
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

		// Code for set animation
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		findViewById(R.id.arrow).startAnimation(shake);

		// The stored password and id let the local-extraction path reuse the details of the last
		// fetched link; every create also records the current date as the last-used date.
		obj_pref = new Store_pref(this);
		file_pswd = obj_pref.getupdatepassword();
		file_update_id = obj_pref.getupdateid();
		obj_pref.set_last_unused_date(Util.get_current_date());
		obj_util = new Util(this);
		cd = new ConnectionDetector(this);

		// Both tasks are created in the PENDING state up front, so get_status() and onResume can
		// call getStatus() before any button is pressed.
		obj_update_async = new DownloadFileFromURL();
		obj_down_xbmc = new Download_xbmc();

		// Connectivity is sampled only once, here; the sync button later uses this stored value
		// and does not check again.
		isInternetPresent = cd.isConnectingToInternet();

		obj_tbl_update_log_database = new tbl_update_log_database(this);
		obj_Arry = new ArrayList<updater_file_from_server_getter_setter>();
		// Pending log rows from earlier extractions are turned into JSON by writeJSON and posted.
		// The reply drives the "new" markers, so an empty table means no markers and no update
		// dialog on this launch.
		obj_Arry = obj_tbl_update_log_database.get_update_log();
		System.out.println("");
		if (obj_Arry.size() > 0) {
			data = writeJSON();
			send_update_log();
		}

		iv_pick_international_addon = (ImageView) findViewById(R.id.iv_pick_international_addon);
		btn_sync = (ImageView) findViewById(R.id.imageView1_syncro);
		iv_open_xbmc = (Button) findViewById(R.id.iv_watch_kevltv);
		iv_install = (ImageView) findViewById(R.id.iv_install);
		tv_install = (TextView) findViewById(R.id.tv_install);
		tv_up_status = (TextView) findViewById(R.id.tv_up);
		tv_down_filedownload = (TextView) findViewById(R.id.tv_down);
		btn_change_pwd = (Button) findViewById(R.id.change_pswd_btn);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_contect_suport = (Button) findViewById(R.id.btn_contect_suport);

		btn_fix_xbmc = (Button) findViewById(R.id.btn_fix_xbmc);
		btn_install_xbmc = (Button) findViewById(R.id.btn_install_xbmc);
		btn_help_video = (Button) findViewById(R.id.btn_help_video);

		btn_help = (Button) findViewById(R.id.btn_pdfhelp);
		btn_clean_xbmc = (Button) findViewById(R.id.btn_clean_xbmc);
		btn_buy_sub = (Button) findViewById(R.id.btn_buy_sub);
		radio_grp = (RadioGroup) findViewById(R.id.radio_grp);
		ll_click_to_update_info = (LinearLayout) findViewById(R.id.ll_click_to_update_info);
		ll_update_data = (LinearLayout) findViewById(R.id.ll_updater_text);
		linear_tv_install_error = (LinearLayout) findViewById(R.id.linear_tv_install_error);
		mButtonNews = (Button) findViewById(R.id.iv_watch_news);

		// Read before check_if_xbmc_installed, which branches on it; onResume reads it again, so
		// an install made elsewhere is picked up when the user returns.
		isInstalled = obj_util.appInstalledOrNot(AppProperties.XBMC_PACKAGE_NAME);
		System.out.println("version " + isInstalled);

		check_if_xbmc_installed();
		obj_util.set_strict_mode_on();

		// The space dialog appears on every create until its checkbox has been saved as checked.
		if (obj_pref.get_skip_dialog() == false) {
			show_memory_space_dialog();
		}

		is_xbmc_data_dir_exist = obj_util.is_xbmc_dir_exist();

		btn_buy_sub.setOnClickListener(this);
		btn_contect_suport.setOnClickListener(this);
		btn_help.setOnClickListener(this);
		iv_open_xbmc.setOnClickListener(this);
		btn_help_video.setOnClickListener(this);
		btn_fix_xbmc.setOnClickListener(this);
		iv_pick_international_addon.setOnClickListener(this);
		btn_install_xbmc.setOnClickListener(this);
		btn_exit.setOnClickListener(this);
		btn_change_pwd.setOnClickListener(this);
		btn_sync.setOnClickListener(this);
		btn_clean_xbmc.setOnClickListener(this);
		mButtonNews.setOnClickListener(this);

		// On normal and small screens the install item is preselected and every radio button gets
		// the white background shape; larger screens preselect the update item.
		if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
				|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {
			radio_grp.check(R.id.rb_install_main);

			for (int i = 0; i < radio_grp.getChildCount(); i++) {
				((RadioButton) radio_grp.getChildAt(i)).setBackgroundResource(R.drawable.white_button_shape);
				getApplicationContext().getResources().getDrawable(R.drawable.new_icon);
			}
		} else {
			radio_grp.check(R.id.rb_update);
		}
	}

	/**
	 * One handler serves all buttons, matched by reference. Most branches first call get_status()
	 * and show the busy message instead of acting while any task is running.
	 */
	@Override
	public void onClick(View v) {

		if (v == btn_buy_sub) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));
			} else {
				Intent i = new Intent(this, Buy_subscription_Activity.class);
				startActivity(i);
			}
		}

		if (v == btn_contect_suport) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));
			} else {
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/email");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mediaupdater.example" });
				i.putExtra(Intent.EXTRA_SUBJECT, "Android Media Updater App");
				i.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(i, "Send email..."));
			}
		}

		if (v == btn_help) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));
			} else {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"http://www.mediaupdater.example/updaterapp/helptxtpage.html"));

				startActivity(intent);

			}
		}

		if (v == iv_open_xbmc) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));
			} else {
				System.out.println("installed " + isInstalled);
				if (isInstalled > 0) {

					// With an active subscription the player launches directly. Without one, a
					// stored expiry opens the purchase screen; otherwise the player launches as
					// well.
					if (mSubscribedTo_1_month == false && mSubscribedTo_1_year == false) {

						if (obj_pref.get_is_expire() == true) {
							Intent i = new Intent(this, Buy_subscription_Activity.class);
							startActivity(i);

						} else {
							Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(
									AppProperties.XBMC_PACKAGE_NAME);
							startActivity(LaunchIntent);
						}

					} else {

						Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(
								AppProperties.XBMC_PACKAGE_NAME);
						startActivity(LaunchIntent);

					}

				} else {
					obj_util.show_aleart_dialog(getString(R.string.app_name),
							getString(R.string.xbmc_install_message));
				}
			}
		}

		if (v == btn_help_video) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
						"http://www.mediaupdater.example/updaterapp/helpvideopage.html"));
				startActivity(intent);
			}
		}

		if (v == btn_fix_xbmc) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));
			} else {
				if (isInstalled > 0) {
					// Deletes the whole package directory named in AppProperties on a background
					// thread; this is offered only when isInstalled is above 0.
					new Fix_xbmc().execute(AppProperties.XBMC_app_package_directory_path);
				} else {
					obj_util.show_aleart_dialog(getString(R.string.app_name),
							getString(R.string.xbmc_install_message));
				}
			}
		}

		if (v == iv_pick_international_addon) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));
			} else {

				if (mSubscribedTo_1_month == false && mSubscribedTo_1_year == false) {
					if (obj_pref.get_is_expire() == true) {

						Intent i = new Intent(this, Buy_subscription_Activity.class);
						startActivity(i);
					} else {
						Intent i = new Intent(this, International_addon_updater_Activity.class);
						// Passes the parsed reply of the update-log request; the extra is null if
						// that reply has not arrived yet or could not be parsed.
						i.putExtra("result", obj_Udate_file_gson);
						startActivity(i);
					}

				} else {

					Intent i = new Intent(this, International_addon_updater_Activity.class);
					i.putExtra("result", obj_Udate_file_gson);
					startActivity(i);
				}
			}
		}

		// This button is not guarded by get_status(). Instead, a RUNNING Download_xbmc is left
		// alone and a FINISHED one is replaced, so repeated taps never start a second download.
		if (v == btn_install_xbmc) {

			if (isInstalled >= 0) {
				// When Util reports that installing is not allowed, the security settings screen
				// opens so the user can change that setting.
				if (Util.is_installation_is_allowed(this)) {
					try {
						ll_click_to_update_info.setVisibility(View.INVISIBLE);
						ll_update_data.setVisibility(View.VISIBLE);
						if (obj_down_xbmc.getStatus() == AsyncTask.Status.FINISHED) {
							obj_down_xbmc = new Download_xbmc();
						}
						if (obj_down_xbmc.getStatus() != AsyncTask.Status.RUNNING) {
							obj_down_xbmc.execute();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Intent intentSettings = new Intent();
					intentSettings.setAction(android.provider.Settings.ACTION_SECURITY_SETTINGS);
					startActivity(intentSettings);
				}
			}
		}

		if (v == btn_exit) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));

			} else {
				onpress_exit_btn();
			}
		}

		if (v == btn_change_pwd) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));

			} else {
				Intent change = new Intent(this, Change_password_Activity.class);
				startActivity(change);
			}
		}

		if (v == btn_clean_xbmc) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));

			} else {

				// Four paths in a fixed order: the first, third and fourth are deleted as
				// directories and the second as a single file, matching the indexes read in
				// File_derectory_delete_xbmc.
				new File_derectory_delete_xbmc().execute(AppProperties.CLEAN_THUMBMAILS_DIRECTORY_PATH,
						AppProperties.CLEAN_TEXTURES13_FILE_PATH,
						AppProperties.Clean_ADDONS_PACKAGES_DIRECTORY_PATH,
						AppProperties.Clean_ADDONS_PACKAGES_DIRECTORY_TEMP);
			}
		}

		if (v == mButtonNews) {
			if (get_status()) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.async_status_verify_message));

			} else {

				try {
					Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://www.mediaupdater.example/updater_news.html"));
					startActivity(myIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this, "No application can handle this request." +
							" Please install a webbrowser", Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

			}
		}

		/** perform sync on add install */
		if (v == btn_sync) {
			System.out.println("buttonclikc " + isInstalled);
			// The checks run in this order: stored connectivity, isInstalled of at least 160000,
			// at least 500 from Util.getAvailableSpaceInGB, subscription or expiry, then
			// downloadflag and isInstalled again. Each failed check shows its own message.
			if (isInternetPresent == false) {
				cd.show_alert(getString(R.string.Network_Error), getString(R.string.Network_Error_message));

			} else {
				if (isInstalled >= 160000) {
					if (Util.getAvailableSpaceInGB() >= 500) {
						// get selected radio button from radioGroup
						RadioButton selected_rb = (RadioButton) findViewById(radio_grp.getCheckedRadioButtonId());
						// The tag text becomes the id in the fetch_link request; for example, a
						// checked button tagged "3" makes the later tasks skip the directory
						// delete.
						selected_link_id = selected_rb.getTag().toString();
						System.out.println("selcted " + selected_link_id);

						if (mSubscribedTo_1_month == false && mSubscribedTo_1_year == false) {

							if (obj_pref.get_is_expire() == true) {
								Intent i = new Intent(this, Buy_subscription_Activity.class);
								startActivity(i);

							} else {
								ll_click_to_update_info.setVisibility(View.INVISIBLE);
								ll_update_data.setVisibility(View.VISIBLE);
								if (downloadflag == 0) {
									if (isInstalled > 0) {
										try {
											// Cancels the scheduled Background_delete_Service
											// alarm before the update starts, the same step that
											// runs once a subscription is found.
											stop_background_service();
											showUpdaterDialog();
										} catch (Exception e) {
											e.printStackTrace();
										}

									} else {
										obj_util.show_aleart_dialog(getString(R.string.app_name),
												getString(R.string.xbmc_install_message));
										linear_tv_install_error.setVisibility(View.VISIBLE);
									}
								} else {
									obj_util.show_aleart_dialog(getString(R.string.app_name),
											getString(R.string.try_again));
								}
							}

						} else {

							ll_click_to_update_info.setVisibility(View.INVISIBLE);
							ll_update_data.setVisibility(View.VISIBLE);
							if (downloadflag == 0) {
								if (isInstalled > 0) {
									try {
										stop_background_service();
										try {
											showUpdaterDialog();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {
									obj_util.show_aleart_dialog(getString(R.string.app_name),
											getString(R.string.xbmc_install_message));
									linear_tv_install_error.setVisibility(View.VISIBLE);
								}
							} else {
								obj_util.show_aleart_dialog(getString(R.string.app_name),
										getString(R.string.try_again));
							}
						}
					} else {
						obj_util.show_aleart_dialog(getString(R.string.app_name),
								getString(R.string.free_space_dialog));
					}

				} else {
					// Below the threshold, an isInstalled of 0 gets the not-installed message and
					// any other value gets the gotham message; nothing is shown while downloadflag
					// is 1.
					if (downloadflag == 0) {
						if (isInstalled > 0) {
							obj_util.show_aleart_dialog(getString(R.string.app_name),
									getString(R.string.xbmc_application_not_installed_gotham_message));
						} else {
							obj_util.show_aleart_dialog(getString(R.string.app_name),
									getString(R.string.xbmc_application_not_installed_message));
						}
					}

				}
			}
		}
	}

	/**
	 * perform sync using download dialog
	 * */

	public void showUpdaterDialog() {
		// The dialog offers two choices. The server button fetches and downloads a fresh zip
		// through DownloadFileFromURL; the local button extracts the zip already at
		// Downloaded_zipfile_store_path through ExtractLocalFile. Either button dismisses the
		// dialog after starting its task.
		final Dialog mDialog = new Dialog(this);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.update_dialog);

		Button mButtonServer = (Button) mDialog.findViewById(R.id.update_button_server);
		Button mButtonLoca = (Button) mDialog.findViewById(R.id.update_button_local);

		mButtonServer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same run-once handling as the install button: a FINISHED task is replaced, and
				// the task starts only if it is not already RUNNING.
				if (obj_update_async.getStatus() == AsyncTask.Status.FINISHED) {
					obj_update_async = new DownloadFileFromURL();
				}
				if (obj_update_async.getStatus() != AsyncTask.Status.RUNNING) {
					obj_update_async.execute();
				}
				mDialog.dismiss();
			}
		});

		mButtonLoca.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Items other than "3" create ExtractLocalFile with true and item "3" with
					// false; the task then chooses its path from selected_link_id.
					if (!selected_link_id.equalsIgnoreCase("3")) {
						System.out.println("clean xbmc and then install");
						ExtractLocalFile mExtractLocalFile = new ExtractLocalFile(true);
						mExtractLocalFile.execute();

					} else {
						// full xbmc code
						ExtractLocalFile mExtractLocalFile = new ExtractLocalFile(false);
						mExtractLocalFile.execute();

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				mDialog.dismiss();

			}

		});

		mDialog.show();
	}

	/**
	 * 
	 * @see XBMC will be update in asynctask
	 * 
	 *      ()This class is used to update the XBMC
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		Boolean is_success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// executed in the UI thread, before doInBackground()

			// set animation
			Animation myRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sync_rotate);
			btn_sync.startAnimation(myRotation);
			tv_up_status.setText(getString(R.string.connecting));
			// Marks the screen busy and clears the result flags from any earlier run. These flags
			// are shared fields, read later either in onPostExecute here or in
			// Fix_xbmc_before_extract_task.
			downloadflag = 1;
			is_update_sucess = false;
			is_url_not_valid = false;

		}

		@Override
		protected String doInBackground(String... f_url) {
			// executed in a background thread, after onPreExecute() completes

			String download_url = getString(R.string.webservice_url) + "?do=fetch_link&id=" + selected_link_id;

			try {
				HttpClient httpclient = new DefaultHttpClient();

				// send the request by Get medthod
				HttpGet getMethod = new HttpGet(download_url);

				// get the resoponse from webservice
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responsebody = httpclient.execute(getMethod, responseHandler);

				if (responsebody != null) {
					JSONObject json_main = new JSONObject(responsebody);
					// The link member is read as a string and parsed again; getString returns the
					// text of a nested object too, so both forms parse. A result other than "true"
					// ends the task with null.
					JSONObject json_url = new JSONObject(json_main.getString("link"));
					if (json_url.getString("result").equals("true")) {
						file_url = json_url.getString("update_url");
						file_pswd = json_url.getString("file_password");
						file_update_id = json_url.getString("id");
						file_update_datetime = json_url.getString("url_datetime");
						file_update_time = json_url.getString("url_time");
						// The password and id are saved to preferences, so ExtractLocalFile can
						// still use them after the app restarts.
						obj_pref.setupdatepassword(file_pswd);
						obj_pref.setupdateid(file_update_id);
						System.out.println("password id " + file_update_id);
					} else {
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// If the reply body was null, the parse is skipped and file_url keeps its earlier
			// value; an empty string there makes new URL throw MalformedURLException, which is
			// handled below.
			try {
				URL url = new URL(file_url);

				URLConnection conection = url.openConnection();
				conection.connect();

				int lenghtOfFile = conection.getContentLength();

				// The length comes from the first connection, while the bytes come from a second
				// connection opened by url.openStream.
				InputStream input = new BufferedInputStream(url.openStream(), 8192);

				if (Util.is_sdcard_Available()) {
					File f = new File(external_app_data_directory_path);
					if (!f.exists()) {
						f.mkdirs();
					}
					System.out.println("new path " + f.getAbsolutePath());
					// Written under the same file name that Downloaded_zipfile_store_path points
					// to, which is what the extraction step reads.
					OutputStream output = new FileOutputStream(f.getAbsolutePath() + "/org.xbmc.kodi.zip");
					byte data[] = new byte[1024];
					Float total = 0F;
					int count;

					// The first argument is empty, so onProgressUpdate only changes the status
					// line, and the message in the third argument is not shown.
					publishProgress("", getString(R.string.downloading), getString(R.string.addon_download_message));
					if (isCancelled()) {
						is_task_stop = true;
					}
					String total_size, total_size_downloaded;

					// The total size label uses whole-unit integer division: 5,242,880 bytes gives
					// "5 MB", 3,000 bytes gives "2 KB", and 900 gives "900 bytes".
					if (lenghtOfFile > 1048576) {
						total_size = String.valueOf(lenghtOfFile / 1048576) + " MB";
					} else if (lenghtOfFile > 1024) {
						total_size = String.valueOf(lenghtOfFile / 1024) + " KB";
					} else {
						total_size = String.valueOf(lenghtOfFile) + " bytes";
					}

					while ((count = input.read(data)) > 0) {
						if (isCancelled()) {
							is_task_stop = true;
							break;
						}

						total += count;
						// For example, 2,621,440 of 5,242,880 bytes gives 50, and the label below
						// becomes "50%  2.50 MB/5 MB", since "#.00" prints 2.5 as 2.50.
						progressStatus = (int) (total * 100 / lenghtOfFile);

						if (total > 1048576) {
							DecimalFormat df = new DecimalFormat("#.00");
							total_size_downloaded = String.valueOf(df.format(total / 1048576)) + " MB";
						} else if (total > 1024) {
							total_size_downloaded = String.valueOf(((int) (total / 1024))) + " KB";
						} else {
							// total is a Float, so small totals print with a decimal point; for
							// example, 512 bytes read shows as "512.0 bytes".
							total_size_downloaded = String.valueOf(total) + " bytes";
						}
						publishProgress(String.valueOf(progressStatus) + "%  " + total_size_downloaded + "/"
								+ total_size, "", "");

						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();

					// After the read loop breaks on cancellation, the partial file is closed but
					// never extracted.
					if (!is_task_stop) {
						publishProgress(" ", "", "");
						publishProgress("", getString(R.string.xbmc_updating), "");

						// Items other than "3" are handed to Fix_xbmc_before_extract_task, which
						// deletes the data directory, extracts the zip and reports in its own
						// onPostExecute. Item "3" extracts here on this thread and is reported in
						// onPostExecute below.
						if (!selected_link_id.equalsIgnoreCase("3")) {

							System.out.println("clean xbmc and then install");
							String destination_directory_path = (Environment.getExternalStorageDirectory())
									+ "/Android/data/" + "org.xbmc.kodi";
							System.out.println("destination path " + destination_directory_path);
							new Fix_xbmc_before_extract_task().execute(destination_directory_path);
						} else {

							try {
								unzip_with_auth(Downloaded_zipfile_store_path,
										AppProperties.destination_directory_path_for_unzip, file_pswd);
							} catch (Exception e) {
								is_success = false;
								e.printStackTrace();
							}
						}

					}
				} else {
					obj_util.show_aleart_dialog(getString(R.string.app_name),
							getString(R.string.sdcard_not_available));
					is_update_sucess = false;
					return null;
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				publishProgress("", getString(R.string.update_failed), "");
				is_update_sucess = false;
				is_url_not_valid = true;
				System.out.println("url not valid catch");
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				is_update_sucess = false;
				return null;
			}

			// A non-null return means the download completed; onPostExecute treats null as failure
			// for every item.
			return "";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancellation skips onPostExecute, so the busy flag is cleared here to unblock the
			// other buttons.
			downloadflag = 0;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Method comunicate with background and main thread

			String txt_filedown, txt_status;
			txt_filedown = progress[0];
			txt_status = progress[1];

			// Routing for the three-string protocol: an empty first string sets the status line;
			// otherwise an empty second string sets the download line; otherwise the third string
			// goes to an alert. For example, (" ", "", "") sets the download line to a single
			// space.
			if (txt_filedown.equalsIgnoreCase("")) {
				tv_up_status.setText(txt_status);
			} else if (txt_status.equalsIgnoreCase("")) {
				tv_down_filedownload.setText(txt_filedown);
			} else if (progress[2] != null) {
				alert(progress[2]);

			}

		}

		@Override
		protected void onPostExecute(String file_url) {

			// items 1 and 2 finish in Fix_xbmc_before_extract_task unless the download failed (null)
			if (selected_link_id.equals("3") || file_url == null) {

				// A malformed URL also raises a failure dialog, on top of the failed status set
				// further down.
				if (is_url_not_valid) {
					System.out.println("url not valid in download file");
					obj_util.show_aleart_dialog(getString(R.string.update_failed),
							getString(R.string.update_not_success));
				}

				if (is_update_sucess) {
					tv_up_status.setText(getString(R.string.update_complete));
					alert("XBMC " + getString(R.string.update_complete));

					// Hide the "new" marker of the updated item on download
					// complete
					ImageView iv_new_rb1 = (ImageView) findViewById(R.id.iv_new_rb1);
					ImageView iv_new_rb2 = (ImageView) findViewById(R.id.iv_new_rb2);
					ImageView iv_new_rb3 = (ImageView) findViewById(R.id.iv_new_rb3);

					// Each marker's tag has one leading character before the item id, so
					// substring(1) yields the id; for example, a tag "n2" matches selected_link_id
					// "2". Only the first matching marker is hidden.
					if (selected_link_id.equals(iv_new_rb1.getTag().toString().substring(1))) {
						iv_new_rb1.setVisibility(View.INVISIBLE);
					} else {
						if (selected_link_id.equals(iv_new_rb2.getTag().toString().substring(1))) {
							iv_new_rb2.setVisibility(View.INVISIBLE);
						} else {
							if (selected_link_id.equals(iv_new_rb3.getTag().toString().substring(1))) {
								iv_new_rb3.setVisibility(View.INVISIBLE);
							}
						}
					}

				} else {

					tv_up_status.setText(getString(R.string.update_failed));
				}

				tv_down_filedownload.setText("");
				// The busy flag and animation are cleared only on this branch; for items handed to
				// Fix_xbmc_before_extract_task, that task clears them.
				downloadflag = 0;
				btn_sync.clearAnimation();
			}

		}

		/**
		 * 
		 * @param zipFilePath
		 *            : Path of ZIP file
		 * @param destDirectory
		 *            : Path of extracted file
		 * @param password
		 *            : Password to open file
		 * @see Extracts the ZIP file and logs the update
		 */
		private void unzip_with_auth(String zipFilePath, String destDirectory, String password) {
			System.out.println("file path " + zipFilePath);
			System.out.println("directory extract " + destDirectory);

			try {
				File destDir = new File(destDirectory);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				// If the zip is missing, nothing is extracted and is_update_sucess keeps the false
				// set in onPreExecute, so the update reports as failed.
				if (Util.is_file_exist(zipFilePath)) {

					ZipFile zipFile = new ZipFile(zipFilePath);

					if (zipFile.isEncrypted()) {
						zipFile.setPassword(password);
					}

					// extract file to disk
					zipFile.extractAll(destDirectory);

					/**
					 * Get Extract Progress
					 */
					ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

					// Polls the monitor until it leaves the busy state or reports 100 percent,
					// then reads the final result below.
					while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
						System.out.println("File: " + progressMonitor.getFileName());

						if (progressMonitor.getPercentDone() == 100) {
							break;
						}
					}

					/**
					 * File is extracted successfully
					 */
					System.out.println("Result: " + progressMonitor.getResult());
					// Only an error result or a success result changes is_update_sucess; any other
					// result leaves the value it had before.
					if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {

						is_update_sucess = false;
						if (progressMonitor.getException() != null) {
							progressMonitor.getException().printStackTrace();
						} else {
							System.err.println("An error occurred without any exception");
						}
					} else if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS) {

						is_update_sucess = true;

						SimpleDateFormat date_formatter, time_formatter;
						// The date and time come from one Calendar reading, so the "yyyy-MM-dd"
						// and "HH:mm:ss" columns describe the same instant.
						Calendar currentDate = Calendar.getInstance();

						date_formatter = new SimpleDateFormat("yyyy-MM-dd");
						String dateNow = date_formatter.format(currentDate.getTime());

						time_formatter = new SimpleDateFormat("HH:mm:ss");
						String timeNow = time_formatter.format(currentDate.getTime());

						// If a row for this update id already exists it is updated in place, so
						// each id keeps a single log row; otherwise a new row is inserted with the
						// stored user id. These rows are what writeJSON sends on a later launch.
						if (obj_tbl_update_log_database.get_recod(file_update_id)) {
							obj_tbl_update_log_database.update_log_file(file_update_id, dateNow, timeNow,
									file_update_datetime, file_update_time);

						} else {
							obj_tbl_update_log_database.insert_update_log(obj_pref.get_user_id(), file_update_id,
									dateNow, timeNow, file_update_datetime, file_update_time);

						}
					}

				}
			} catch (ZipException e) {
				is_update_sucess = false;
				e.printStackTrace();

			} catch (Exception ex) {
				is_update_sucess = false;
				ex.printStackTrace();
			}
		}

	}

	/**
	 * perform sync on add install
	 * */

	class Download_xbmc extends AsyncTask<String, String, String> {
		/**
		 * onPostExecute decides success only from is_downfail and ignores the returned string.
		 */
		Boolean is_down_complete = false, is_downfail = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// executed in the UI thread, before doInBackground()

			// set animation
			Animation myRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sync_rotate);
			btn_sync.startAnimation(myRotation);
			tv_up_status.setText(getString(R.string.downloading));
			downloadflag = 1;

		}

		@Override
		protected String doInBackground(String... f_url) {
			// executed in a background thread, after onPreExecute() completes
			String id = "17";
			// The fixed id "17" requests the installer link, whatever radio button is checked.
			String dwonload_url = getString(R.string.webservice_url) + "?do=fetch_link&id=" + id;
			String xbmc_file_url = null;
			try {
				// Creating HTTP client
				HttpClient httpclient = new DefaultHttpClient();

				// send the request by Get medthod
				HttpGet getMethod = new HttpGet(dwonload_url);

				// get the resoponse from webservice
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responsebody = httpclient.execute(getMethod, responseHandler);

				if (responsebody != null) {
					JSONObject json_main = new JSONObject(responsebody);
					JSONObject json_url = new JSONObject(json_main.getString("link"));
					if (json_url.getString("result").equals("true")) {
						xbmc_file_url = json_url.getString("update_url");
						System.out.println("apk file " + xbmc_file_url);

					} else {
						is_downfail = true;
						return null;
					}
				}
			} catch (Exception e) {
				// A failed fetch is only logged. xbmc_file_url then stays null, so the new URL
				// call below throws, and either catch marks the download as failed.
				e.printStackTrace();
			}

			try {
				URL url = new URL(xbmc_file_url);
				URLConnection conection = url.openConnection();
				// Asks for an unencoded body, so getContentLength matches the bytes actually read
				// and the percentage and size labels agree.
				conection.setRequestProperty("Accept-Encoding", "identity");
				conection.connect();

				int lenghtOfFile = conection.getContentLength();

				InputStream input = new BufferedInputStream(url.openStream(), 8192);

				if (Util.is_sdcard_Available()) {
					File f = new File(external_app_data_directory_path);
					if (!f.exists()) {
						f.mkdirs();
					}
					// This path must match the file that xbmc_install_dialog hands to the package
					// installer.
					String xbmc_file_path = f.getAbsolutePath() + File.separator + "xbmc_install_full.apk";

					OutputStream output = new FileOutputStream(xbmc_file_path);

					byte data[] = new byte[1024];
					Float total = 0F;
					int count;

					// The first argument is a space, not empty, and the second is not empty, so
					// onProgressUpdate shows the third argument in an alert instead of updating a
					// text line.
					publishProgress(" ", getString(R.string.downloading), getString(R.string.app_download_message));

					if (isCancelled()) {
						is_task_stop = true;
					}
					String total_size, total_size_downloaded;

					if (lenghtOfFile > 1048576) {
						total_size = String.valueOf(lenghtOfFile / 1048576) + " MB";
					} else if (lenghtOfFile > 1024) {
						total_size = String.valueOf(lenghtOfFile / 1024) + " KB";
					} else {
						total_size = String.valueOf(lenghtOfFile) + " bytes";
					}

					while ((count = input.read(data)) > 0) {
						if (isCancelled()) {
							is_task_stop = true;
							break;
						}

						total += count;
						progressStatus = (int) (total * 100 / lenghtOfFile);
						System.out.println("total " + total);
						System.out.println("progress " + progressStatus);
						if (total > 1048576) {
							DecimalFormat df = new DecimalFormat("#.00");
							total_size_downloaded = String.valueOf(df.format(total / 1048576)) + " MB";
						} else if (total > 1024) {
							total_size_downloaded = String.valueOf(((int) (total / 1024))) + " KB";
						} else {
							total_size_downloaded = String.valueOf(total) + " bytes";
						}
						publishProgress(String.valueOf(progressStatus) + "%  " + total_size_downloaded + "/"
								+ total_size, "", "");

						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();

				} else {
					obj_util.show_aleart_dialog(getString(R.string.app_name),
							getString(R.string.sdcard_not_available));
					is_downfail = true;
					// Returns a non-null value but also sets is_downfail; onPostExecute goes by
					// the flag, so this still reports failure.
					return "";
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				publishProgress("", getString(R.string.updating_failed), "");
				is_downfail = true;
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress("", getString(R.string.updating_failed), "");
				is_downfail = true;
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			downloadflag = 0;

		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Method comunicate with background and main thread

			String txt_filedown, txt_status;
			txt_filedown = progress[0];
			txt_status = progress[1];

			if (txt_filedown.equalsIgnoreCase("")) {
				tv_up_status.setText(txt_status);
			} else if (txt_status.equalsIgnoreCase("")) {
				tv_down_filedownload.setText(txt_filedown);
			} else if (progress[2] != null) {
				alert(progress[2]);
			}

		}

		@Override
		protected void onPostExecute(String file_url) {
			// The busy flag and animation are cleared first, on both success and failure; success
			// then offers to install the saved APK.
			downloadflag = 0;
			btn_sync.clearAnimation();

			if (!is_downfail) {
				tv_up_status.setText("");
				tv_down_filedownload.setText("");
				xbmc_install_dialog(getString(R.string.xbmc_installed_done),
						getString(R.string.xbmc_install_success_msg));
			} else {
				tv_up_status.setText(getString(R.string.download_failed));
				tv_down_filedownload.setText("");
			}

		}

	}

	/**
	 * Extracts the zip already on disk without downloading it, using file_pswd and file_update_id
	 * from the last fetch or from preferences.
	 */
	class ExtractLocalFile extends AsyncTask<String, String, String> {
		Boolean is_delete = false;
		String destination_directory_path = (Environment.getExternalStorageDirectory()) + "/Android/data/"
				+ "org.xbmc.kodi";

		public ExtractLocalFile(boolean delete) {
			is_delete = delete;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// executed in the UI thread, before doInBackground()

			// directory path to delete
			destination_directory_path = (Environment.getExternalStorageDirectory()) + "/Android/data/"
					+ "org.xbmc.kodi";

			// set animation
			Animation myRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sync_rotate);
			btn_sync.startAnimation(myRotation);
			tv_up_status.setText(getString(R.string.updating));
			downloadflag = 1;
			is_update_sucess = false;
			is_url_not_valid = false;
		}

		@Override
		protected String doInBackground(String... f_url) {
			try {
				// Same branch as DownloadFileFromURL: items other than "3" are handed to
				// Fix_xbmc_before_extract_task, which deletes, extracts and reports; item "3"
				// extracts here on this thread.
				if (!selected_link_id.equalsIgnoreCase("3")) {
					System.out.println("clean xbmc and then install");
					String destination_directory_path = (Environment.getExternalStorageDirectory())
							+ "/Android/data/" + "org.xbmc.kodi";
					System.out.println("destination path " + destination_directory_path);
					new Fix_xbmc_before_extract_task().execute(destination_directory_path);
				} else {

					try {
						unzip_with_auth(Downloaded_zipfile_store_path,
								AppProperties.destination_directory_path_for_unzip, file_pswd);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			downloadflag = 0;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Method comunicate with background and main thread

			String txt_filedown, txt_status;
			txt_filedown = progress[0];
			txt_status = progress[1];

			if (txt_filedown.equalsIgnoreCase("")) {
				tv_up_status.setText(txt_status);
			} else if (txt_status.equalsIgnoreCase("")) {
				tv_down_filedownload.setText(txt_filedown);
			} else if (progress[2] != null) {
				alert(progress[2]);
			}

		}

		@Override
		protected void onPostExecute(String file_url) {
			// Only item "3" is reported here; for the other items, the report and the clearing of
			// the busy state happen in Fix_xbmc_before_extract_task.
			if (selected_link_id.equalsIgnoreCase("3")) {
				if (is_update_sucess) {
					tv_up_status.setText(getString(R.string.update_complete));
					alert("XBMC " + getString(R.string.update_complete));

					// Hide the "new" marker of the updated item on download
					// complete
					ImageView iv_new_rb1 = (ImageView) findViewById(R.id.iv_new_rb1);
					ImageView iv_new_rb2 = (ImageView) findViewById(R.id.iv_new_rb2);
					ImageView iv_new_rb3 = (ImageView) findViewById(R.id.iv_new_rb3);

					if (selected_link_id.equals(iv_new_rb1.getTag().toString().substring(1))) {
						iv_new_rb1.setVisibility(View.INVISIBLE);
					} else {
						if (selected_link_id.equals(iv_new_rb2.getTag().toString().substring(1))) {
							iv_new_rb2.setVisibility(View.INVISIBLE);
						} else {
							if (selected_link_id.equals(iv_new_rb3.getTag().toString().substring(1))) {
								iv_new_rb3.setVisibility(View.INVISIBLE);
							}
						}
					}

				} else {
					tv_up_status.setText(getString(R.string.update_failed));

				}

				tv_down_filedownload.setText("");
				downloadflag = 0;
				btn_sync.clearAnimation();
			}

		}

		/**
		 * 
		 * @param zipFilePath
		 *            : Path of ZIP file
		 * @param destDirectory
		 *            : Path of extracted file
		 * @param password
		 *            : Password to open file
		 * @see Extracts the ZIP file and logs the update
		 */

		@SuppressWarnings({ "deprecation", "static-access" })
		private void unzip_with_auth(String zipFilePath, String destDirectory, String password) {
			System.out.println("zipfile " + zipFilePath);
			try {
				File destDir = new File(destDirectory);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				// If no zip has been downloaded yet, nothing is extracted and is_update_sucess
				// keeps the false set in onPreExecute, so item "3" shows the failed status.
				if (Util.is_file_exist(zipFilePath)) {

					ZipFile zipFile = new ZipFile(zipFilePath);

					if (zipFile.isEncrypted()) {
						zipFile.setPassword(password);
					}
					System.out.println("zipfile extract all");
					// extract file to disk
					zipFile.extractAll(destDirectory);

					/**
					 * Get Extract Progress
					 */
					ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

					System.out.println("zipfile extract monitor");

					while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
						System.out.println("File: " + progressMonitor.getFileName());

						if (progressMonitor.getPercentDone() == 100) {
							break;
						}
					}

					/**
					 * File is extracted successfully
					 */
					System.out.println("Result: " + progressMonitor.getResult());
					if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {

						is_update_sucess = false;
						if (progressMonitor.getException() != null) {
							progressMonitor.getException().printStackTrace();
						} else {
							System.out.println("zipfile extract all error");
							System.err.println("An error occurred without any exception");
						}
					} else if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS) {

						is_update_sucess = true;
						System.out.println("zipfile extract all scuccess");
						SimpleDateFormat date_formatter, time_formatter;
						Calendar currentDate = Calendar.getInstance();

						date_formatter = new SimpleDateFormat("yyyy-MM-dd");
						String dateNow = date_formatter.format(currentDate.getTime());

						time_formatter = new SimpleDateFormat("HH:mm:ss");
						String timeNow = time_formatter.format(currentDate.getTime());

						if (obj_tbl_update_log_database.get_recod(file_update_id)) {
							obj_tbl_update_log_database.update_log_file(file_update_id, dateNow, timeNow,
									file_update_datetime, file_update_time);

						} else {
							obj_tbl_update_log_database.insert_update_log(obj_pref.get_user_id(), file_update_id,
									dateNow, timeNow, file_update_datetime, file_update_time);

						}
					}

				}
			} catch (ZipException e) {
				is_update_sucess = false;
				e.printStackTrace();

			} catch (Exception ex) {
				is_update_sucess = false;
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Deletes the given XBMC data directory, then extracts the downloaded zip
	 * file.
	 */

	class Fix_xbmc_before_extract_task extends AsyncTask<String, Void, Void> {
		Boolean is_success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("static-access")
		@Override
		protected Void doInBackground(String... f_url) {

			try {
				// delete directory before create directory
				System.out.println("start delete");
				File f = new File(f_url[0]);
				// The delete result goes into is_success, but onPostExecute reports from the
				// shared is_update_sucess set by the extraction that follows, so the extraction
				// outcome alone decides what the user sees.
				is_success = deleteDirectory(f);
				System.out.println("start unzip");
				unzip_with_auth(Downloaded_zipfile_store_path,
						AppProperties.destination_directory_path_for_unzip, file_pswd);
			} catch (Exception e) {
				is_success = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			downloadflag = 0;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Reports in priority order: malformed URL first, then extraction success, then
			// failure; downloadflag is cleared in all three cases.
			if (is_url_not_valid) {
				System.out.println("url not valid in fix xbmc");
				obj_util.show_aleart_dialog(getString(R.string.update_failed), getString(R.string.update_not_success));
				btn_sync.clearAnimation();
			} else if (is_update_sucess) {
				tv_up_status.setText(getString(R.string.update_complete));

				// Hide the "new" marker of the updated item on download
				// complete
				ImageView iv_new_rb1 = (ImageView) findViewById(R.id.iv_new_rb1);
				ImageView iv_new_rb2 = (ImageView) findViewById(R.id.iv_new_rb2);
				ImageView iv_new_rb3 = (ImageView) findViewById(R.id.iv_new_rb3);

				if (selected_link_id.equals(iv_new_rb1.getTag().toString().substring(1))) {
					iv_new_rb1.setVisibility(View.INVISIBLE);
				} else {
					if (selected_link_id.equals(iv_new_rb2.getTag().toString().substring(1))) {
						iv_new_rb2.setVisibility(View.INVISIBLE);
					} else {
						if (selected_link_id.equals(iv_new_rb3.getTag().toString().substring(1))) {
							iv_new_rb3.setVisibility(View.INVISIBLE);
						}
					}
				}
				tv_down_filedownload.setText("");
				btn_sync.clearAnimation();
			} else {
				tv_up_status.setText(getString(R.string.updating_failed_xbmc));
				btn_sync.clearAnimation();
			}
			downloadflag = 0;

		}

		/**
		 * 
		 * @param zipFilePath
		 *            : Path of ZIP file
		 * @param destDirectory
		 *            : Path of extracted file
		 * @param password
		 *            : Password to open file
		 * @see Extracts the ZIP file and logs the update
		 */

		private void unzip_with_auth(String zipFilePath, String destDirectory, String password) {

			try {
				File destDir = new File(destDirectory);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				if (Util.is_file_exist(zipFilePath)) {

					ZipFile zipFile = new ZipFile(zipFilePath);

					if (zipFile.isEncrypted()) {
						zipFile.setPassword(password);
					}

					// extract file to disk
					zipFile.extractAll(destDirectory);

					/**
					 * Get Extract Progress
					 */
					ProgressMonitor progressMonitor = zipFile.getProgressMonitor();

					while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
						System.out.println("File: " + progressMonitor.getFileName());

						if (progressMonitor.getPercentDone() == 100) {
							break;
						}
					}

					/**
					 * File is extracted successfully
					 */
					System.out.println("Result: " + progressMonitor.getResult());
					if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {

						is_update_sucess = false;
						if (progressMonitor.getException() != null) {
							progressMonitor.getException().printStackTrace();
						} else {
							System.err.println("An error occurred without any exception");
						}
					} else if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS) {

						is_update_sucess = true;
						SimpleDateFormat date_formatter, time_formatter;
						Calendar currentDate = Calendar.getInstance();

						date_formatter = new SimpleDateFormat("yyyy-MM-dd");
						String dateNow = date_formatter.format(currentDate.getTime());

						time_formatter = new SimpleDateFormat("HH:mm:ss");
						String timeNow = time_formatter.format(currentDate.getTime());

						if (obj_tbl_update_log_database.get_recod(file_update_id)) {
							obj_tbl_update_log_database.update_log_file(file_update_id, dateNow, timeNow,
									file_update_datetime, file_update_time);

						} else {
							obj_tbl_update_log_database.insert_update_log(obj_pref.get_user_id(), file_update_id,
									dateNow, timeNow, file_update_datetime, file_update_time);

						}
					}

				}
			} catch (ZipException e) {
				is_update_sucess = false;
				e.printStackTrace();

			} catch (Exception ex) {
				is_update_sucess = false;
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Cleans XBMC thumbnails, the textures database and the addon package
	 * directories.
	 */

	class File_derectory_delete_xbmc extends AsyncTask<String, Void, Void> {

		Boolean is_success_derectory, is_success_file;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			/**
			 * Progress dialog shown while processing
			 */

			fix_dialog = new ProgressDialog(Updater_Activity.this);
			fix_dialog.setMessage(getString(R.string.processing));
			fix_dialog.setCancelable(true);
			fix_dialog.setIndeterminate(false);
			fix_dialog.show();
		}

		@Override
		protected Void doInBackground(String... f_url) {

			try {

				File f = new File(f_url[0]);
				File fl = new File(f_url[1]);
				File f2 = new File(f_url[2]);
				File f3 = new File(f_url[3]);

				// Each directory call overwrites is_success_derectory, so only the fourth path's
				// result survives. The failure message appears only when that result and the file
				// delete are both false; missing paths return false, so cleaning folders that are
				// already gone reports failure.
				is_success_derectory = deleteDirectory(f);
				is_success_file = delete_single_file(fl);
				is_success_derectory = deleteDirectory(f2);
				is_success_derectory = deleteDirectory(f3);

			} catch (Exception e) {
				is_success_derectory = false;
				is_success_file = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			fix_dialog.dismiss();

			if (is_success_derectory == false && is_success_file == false) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.dialog_clean_unsuccess));
			} else {

				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.dialog_clean_success));

			}

		}

	}

	/**
	 * Deletes the directory passed as its only argument on a background thread, with a progress
	 * dialog over the screen until the delete finishes.
	 */
	class Fix_xbmc extends AsyncTask<String, Void, Void> {

		Boolean is_success;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			/**
			 * Progress dialog shown while processing
			 */

			fix_dialog = new ProgressDialog(Updater_Activity.this);
			fix_dialog.setMessage(getString(R.string.processing));
			// Unlike the clean task's dialog, this one cannot be cancelled, so the user waits for
			// the delete to finish.
			fix_dialog.setCancelable(false);
			fix_dialog.setIndeterminate(false);
			fix_dialog.show();
		}

		@Override
		protected Void doInBackground(String... f_url) {

			try {

				// delete the XBMC package directory
				File f = new File(f_url[0]);
				is_success = deleteDirectory(f);

			} catch (Exception e) {
				is_success = false;
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			downloadflag = 0;

		}

		@Override
		protected void onPostExecute(Void result) {

			fix_dialog.dismiss();

			if (is_success == false) {
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.dialog_fixed_unsuccess));
			} else {

				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.dialog_fixed_success));

			}

		}

	}

	// / Recersive function to delete directory from sdacrd
	public boolean deleteDirectory(File path) {
		// Works depth-first: files are deleted and subdirectories recursed into before the
		// directory itself. The results of the inner deletes are not checked, but any entry left
		// behind makes the final delete fail. So false means the path still exists or never
		// existed.
		if (path.exists()) {
			File[] files = path.listFiles();

			// listFiles returns null for a plain file or an unreadable directory; this returns
			// true without deleting the path.
			if (files == null) {
				return true;
			}

			for (int i = 0; i < files.length; i++) {
				System.out.println("delete " + files[i].getAbsolutePath());
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	// / Deletes a single file if it exists
	public boolean delete_single_file(File path) {
		// A missing file returns false, the same as a failed delete.
		return path.exists() ? path.delete() : false;
	}

	/** Alert dialog for install apk */

	public void xbmc_install_dialog(String Title, String Meaasage) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(Title);
		alertDialog.setMessage(Meaasage);

		alertDialog.setButton(getString(R.string.install), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Uses the same file name that Download_xbmc wrote; the package-archive MIME type
				// lets the system installer open it.
				File f = new File((external_app_data_directory_path) + File.separator + "xbmc_install_full.apk");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(f), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		});
		alertDialog.show();
	}

	void alert(String message) {
		// A neutral button with a null listener only closes the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Disposes the billing helper and clears the field, so billing callbacks that arrive later
		// return early.
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		isInstalled = obj_util.appInstalledOrNot(AppProperties.XBMC_PACKAGE_NAME);
		System.out.println("onresume " + isInstalled);
		// While DownloadFileFromURL is running, the panel reset in
		// check_if_xbmc_installed_onresume is skipped, so the progress text stays visible.
		if (obj_update_async.getStatus() != AsyncTask.Status.RUNNING) {
			check_if_xbmc_installed_onresume();
		}
	}

	void complain(String message) {
		alert("Error: " + message);
	}

	// / Shows whether XBMC is installed and tells the user to install it if
	// not
	private void check_if_xbmc_installed() {

		// Three bands: 0 means not installed; 1 to 152000 shows the gotham message; above 152000
		// counts as installed. For example, 150000 gives the false icon and the gotham dialog.
		if (isInstalled == 0) {

			iv_install.setImageResource(R.drawable.false1);
			tv_install.setText(getString(R.string.click_media_install));
			obj_util.show_aleart_dialog(getString(R.string.app_name),
					getString(R.string.xbmc_application_not_installed_message));
			linear_tv_install_error.setVisibility(View.VISIBLE);
		} else {
			if (isInstalled > 152000) {

				iv_install.setImageResource(R.drawable.true1);
				tv_install.setText(getString(R.string.click_media_installed));
				linear_tv_install_error.setVisibility(View.GONE);
				Log.i("App dir", obj_util.get_app_dir(AppProperties.XBMC_PACKAGE_NAME, this));
			} else {

				iv_install.setImageResource(R.drawable.false1);
				tv_install.setText(getString(R.string.click_media_install));
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.xbmc_application_not_installed_gotham_message));
				linear_tv_install_error.setVisibility(View.VISIBLE);
			}
		}
	}

	private void check_if_xbmc_installed_onresume() {

		// Unlike the onCreate check, any value below 1, including negatives, counts as not
		// installed, and no dialog is shown. The installed band also switches back to the
		// click-to-update panel.
		if (isInstalled < 1) {

			iv_install.setImageResource(R.drawable.false1);
			tv_install.setText(getString(R.string.click_media_install));
			linear_tv_install_error.setVisibility(View.VISIBLE);
		} else {
			if (isInstalled > 152000) {

				iv_install.setImageResource(R.drawable.true1);
				tv_install.setText(getString(R.string.click_media_installed));
				linear_tv_install_error.setVisibility(View.GONE);
				ll_click_to_update_info.setVisibility(View.VISIBLE);
				ll_update_data.setVisibility(View.INVISIBLE);

				Log.i("App dir", obj_util.get_app_dir(AppProperties.XBMC_PACKAGE_NAME, this));
			} else {

				iv_install.setImageResource(R.drawable.false1);
				tv_install.setText(getString(R.string.click_media_install));
				obj_util.show_aleart_dialog(getString(R.string.app_name),
						getString(R.string.xbmc_application_not_installed_gotham_message));
				linear_tv_install_error.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Extracts by copying each entry's stream to a file in BUFF_SIZE chunks. Directory entries
	 * become directories and missing parent folders are created; UnzipUtil then restores each
	 * entry's attributes. Errors are only logged.
	 */
	public void ExtractAllFilesWithInputStreams(String zipFilePath, String destDirectory, String password) {

		ZipInputStream is = null;
		OutputStream os = null;

		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			if (zipFile.isEncrypted()) {
				zipFile.setPassword(password);
			}

			@SuppressWarnings("unchecked")
			List<FileHeader> fileHeaderList = zipFile.getFileHeaders();

			for (int i = 0; i < fileHeaderList.size(); i++) {
				FileHeader fileHeader = fileHeaderList.get(i);
				if (fileHeader != null) {

					// Simply read InputStream and ouput to OutputStream to
					// extract files

					String outFilePath = destDirectory + System.getProperty("file.separator")
							+ fileHeader.getFileName();
					File outFile = new File(outFilePath);
					if (fileHeader.isDirectory()) {
						// This directory - create directory structure
						outFile.mkdirs();
						continue;
					}

					File parentDir = outFile.getParentFile();
					if (!parentDir.exists()) {
						parentDir.mkdirs();
					}

					is = zipFile.getInputStream(fileHeader);
					os = new FileOutputStream(outFile);
					byte[] buff = new byte[BUFF_SIZE];
					int readLen = -1;
					while ((readLen = is.read(buff)) != -1) {
						os.write(buff, 0, readLen);
					}
					// Each entry's streams are closed before the next entry opens; the finally
					// block also closes the last pair on any exit path.
					closeFileHandlers(is, os);
					UnzipUtil.applyFileAttributes(fileHeader, outFile);
					System.out.println("Done extracting: " + fileHeader.getFileName());
				} else {
					System.err.println("fileheader is null. Shouldn't be here");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				closeFileHandlers(is, os);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeFileHandlers(ZipInputStream is, OutputStream os) throws IOException {
		// The output is closed first so written data reaches the file before the input closes;
		// either stream is null if an error hit before it was opened.
		if (os != null) {
			os.close();
		}
		if (is != null) {
			is.close();
		}
	}

	/**
	 * Asks for confirmation, then exits the app.
	 */
	protected void onpress_exit_btn() {

		new AlertDialog.Builder(this).setMessage(getString(R.string.exit_msg))
				.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Ends the whole process immediately, so lifecycle callbacks such as
						// onDestroy do not run.
						System.exit(0);
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();

					}
				}).show();
	}

	/** Change key for back button */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the back key, so the default finish does not happen;
		// exitByBackKey decides what happens instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByBackKey();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** Change key for back button */
	protected void exitByBackKey() {

		new AlertDialog.Builder(this).setMessage(getString(R.string.stop_task_msg))
				.setPositiveButton(getString(R.string.okay), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {

						// Only the server update task is cancelled; cancel(true) interrupts its
						// thread, and its read loop stops at the next isCancelled check. Then
						// finish closes the activity.
						obj_update_async.cancel(true);

						finish();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();

					}
				}).setNeutralButton(getString(R.string.run_back), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the user to the home screen without finishing the activity, so
						// running tasks keep going in the background.
						Intent startMain = new Intent(Intent.ACTION_MAIN);
						startMain.addCategory(Intent.CATEGORY_HOME);
						startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(startMain);
					}
				}).show();

	}

	/**
	 * Send Server update information in Json format
	 */
	private void send_update_log() {
		RequestQueue queue = Volley.newRequestQueue(this);
		String url = null;
		try {
			// The whole JSON from writeJSON is URL-encoded into one data query parameter. If
			// encoding or the resource lookup fails, url stays null and the request is still
			// queued.
			url = getResources().getString(R.string.webservice_url) + "?do=send_update&data="
					+ URLEncoder.encode(data, "UTF-8");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Volley delivers both callbacks on the main thread, so the listeners can update views
		// directly.
		StringRequest myReq = new StringRequest(Request.Method.GET, url, send_update_log_ReqSuccessListener(),
				send_update_log_ReqErrorListener());
		queue.add(myReq);
	}

	private Response.ErrorListener send_update_log_ReqErrorListener() {
		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(Updater_Activity.this, "Errorr:  " + error.getMessage(),

				Toast.LENGTH_LONG).show();
				error.printStackTrace();
			}
		};
	}

	private Response.Listener<String> send_update_log_ReqSuccessListener() {
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				String update_text = "";
				Boolean is_show_dialog = false;
				try {
					Gson gson = new GsonBuilder().create();
					// Gson maps the reply into udater_file_gson; a reply that cannot be mapped
					// throws, is caught below, and leaves no markers set.
					obj_Udate_file_gson = gson.fromJson(response, udater_file_gson.class);

					System.out.println("update log " + obj_Udate_file_gson);

					if (obj_Udate_file_gson.status.equals("true")) {

						result = obj_Udate_file_gson.result;
						System.out.println("update result " + result);

						// Each result whose update_status is "true" shows the marker whose tag id
						// matches update_file_id. On normal or small screens it also adds the new
						// icon to a radio button: marker 1 to rb_update, 2 to rb_install_main, 3
						// to rb_skin.
						for (int i = 0; i < result.size(); ++i) {
							if (result.get(i).update_status.equals("true")) {
								String update_file_id = result.get(i).update_file_id;
								ImageView iv_new_rb1 = (ImageView) findViewById(R.id.iv_new_rb1);
								ImageView iv_new_rb2 = (ImageView) findViewById(R.id.iv_new_rb2);
								ImageView iv_new_rb3 = (ImageView) findViewById(R.id.iv_new_rb3);

								if (update_file_id.equals(iv_new_rb1.getTag().toString().substring(1))) {
									iv_new_rb1.setVisibility(View.VISIBLE);

									// set icon on radio button also if small or
									// normal
									// screen
									if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
											|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {
										RadioButton mRadioButton = (RadioButton) findViewById(R.id.rb_update);
										mRadioButton
												.setCompoundDrawablesWithIntrinsicBounds(
														null,
														null,
														getResources().getDrawable(R.drawable.new_icon),
														null);
									}
								}

								if (update_file_id.equals(iv_new_rb2.getTag().toString().substring(1))) {
									iv_new_rb2.setVisibility(View.VISIBLE);

									// set icon on radio button also if small or
									// normal
									// screen
									if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
											|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {
										RadioButton mRadioButton = (RadioButton) findViewById(R.id.rb_install_main);
										mRadioButton
												.setCompoundDrawablesWithIntrinsicBounds(
														null,
														null,
														getResources().getDrawable(R.drawable.new_icon),
														null);
									}
								}

								if (update_file_id.equals(iv_new_rb3.getTag().toString().substring(1))) {
									iv_new_rb3.setVisibility(View.VISIBLE);

									// set icon on radio button also if small or
									// normal
									// screen
									if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
											|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {
										RadioButton mRadioButton = (RadioButton) findViewById(R.id.rb_skin);
										mRadioButton
												.setCompoundDrawablesWithIntrinsicBounds(
														null,
														null,
														getResources().getDrawable(R.drawable.new_icon),
														null);
									}
								}

								// Each line ends in a newline; for example, two updates give
								// "...A\n...B\n", which is trimmed below to end at B.
								update_text += "New Update available for " + result.get(i).update_file_name + "\n";
								is_show_dialog = true;
								System.out.println("update text " + update_text);
							}

						}

						if (is_show_dialog) {
							// strip the trailing line break
							update_text = update_text.substring(0, update_text.length() - 1);
							show_updated_file_dialog(update_text);
						}
					} else {
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/** Prepare Sending JSON data to server update_log **/
	public String writeJSON() {
		// Builds {"send_update_log":[...]} with one object per stored log row;
		// update_current_datetime joins the stored date and time with a space, so "D" and "T"
		// become "D T".
		JSONObject parent = new JSONObject();
		JSONObject object1;

		JSONArray json_array = new JSONArray();

		try {

			for (int i = 0; i < obj_Arry.size(); i++) {

				object1 = new JSONObject();

				object1.put("member_id", obj_Arry.get(i).get_member_id());
				object1.put("update_file_id", obj_Arry.get(i).get_update_file_id());
				object1.put("update_current_datetime",
						obj_Arry.get(i).get_update_current_date() + " "
								+ obj_Arry.get(i).get_update_current_time());
				object1.put("update_current_time", obj_Arry.get(i).get_update_current_time());
				object1.put("update_file_datetime", obj_Arry.get(i).get_update_file_date());
				object1.put("update_file_time", obj_Arry.get(i).get_update_file_time());
				json_array.put(object1);
			}

			parent.put("send_update_log", json_array);

			return parent.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// On a JSON error the literal "err" is returned, and send_update_log still sends it as the
		// data parameter.
		return "err";
	}

	/**
	 * Dialog to show info about memory space required to install XBMC, until
	 * the user chooses to skip it
	 */

	private void show_memory_space_dialog() {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_memory_space);
		dialog.setTitle(getString(R.string.app_name));

		TextView text = (TextView) dialog.findViewById(R.id.tv_msg);
		text.setText(getString(R.string.space_dialog_msg));

		final CheckBox dontShowAgain = (CheckBox) dialog.findViewById(R.id.skip);
		Button dialogButton = (Button) dialog.findViewById(R.id.btn_ok_dialog_memory);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The checkbox state is saved on every OK: a checked box suppresses the dialog on
				// later creates, and an unchecked one keeps it showing.
				obj_pref.set_skip_dialog(dontShowAgain.isChecked());
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * This dialog shows info about updated kodi and other addons which are
	 * shown on Updater list
	 */
	private void show_updated_file_dialog(String msg) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_update_available);
		dialog.setTitle(getString(R.string.app_name));

		TextView tv_update = (TextView) dialog.findViewById(R.id.tv_update_text);
		tv_update.setText(msg);

		Button dialogButton = (Button) dialog.findViewById(R.id.btn_ok_dialog_memory);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Check if any download or update task is currently running
	 * 
	 * @return true: atleast one task is executing : false he task is completed
	 *         or canceled
	 */
	public boolean get_status() {

		// True if either kept task reports RUNNING or downloadflag is 1. The flag also covers
		// ExtractLocalFile and Fix_xbmc_before_extract_task, which are not stored in fields.
		if (obj_update_async.getStatus() == AsyncTask.Status.RUNNING
				|| obj_down_xbmc.getStatus() == AsyncTask.Status.RUNNING || downloadflag == 1) {
			return true;
		}

		return false;
	}

	boolean verifyDeveloperPayload(Purchase p) {
		// The developer payload is read but not verified; every purchase is
		// accepted.
		p.getDeveloperPayload();

		return true;
	}

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			// mHelper is set to null in onDestroy, so an inventory result that arrives after
			// destruction does nothing.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			// Check the subscriptions we own
			Purchase month_Purchase = inventory.getPurchase("new_one_month_subscription");
			// A purchase counts only if it is in the inventory and passes verifyDeveloperPayload.
			// A failed query returns above, leaving both flags at their previous values.
			mSubscribedTo_1_month = (month_Purchase != null && verifyDeveloperPayload(month_Purchase));
			Purchase year_Purchase = inventory.getPurchase("new_one_year_subscritpion");
			mSubscribedTo_1_year = (year_Purchase != null && verifyDeveloperPayload(year_Purchase));

			if (mSubscribedTo_1_month || mSubscribedTo_1_year) {

				update_ui_if_user_is_subscribed();
				stop_background_service();
			}
		}
	};

	private void update_ui_if_user_is_subscribed() {
		// to remove buy button if user is subscribed
		btn_buy_sub = (Button) findViewById(R.id.btn_buy_sub);
		btn_buy_sub.setVisibility(View.INVISIBLE);
	}

	/**
	 * stop schedule job if user is subscribed.
	 */
	private void stop_background_service() {

		Intent intent = new Intent(this, Background_delete_Service.class);
		// A PendingIntent built from an equal service Intent matches any alarm registered with
		// that intent, so AlarmManager.cancel removes that schedule; FLAG_CANCEL_CURRENT first
		// replaces any existing matching pending intent.
		PendingIntent sender = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

}
