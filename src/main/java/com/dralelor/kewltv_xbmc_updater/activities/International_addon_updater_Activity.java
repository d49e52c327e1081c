/*
 * Lets the user pick one add-on pack with radio buttons, asks the web service for that pack's
 * download link, downloads the zip into the app's external files directory, then extracts it into
 * a fixed destination, using a password when the archive is encrypted. A successful extraction is
 * logged in a local table. When the screen is created, any logged rows are uploaded, and "new"
 * badges are shown for packs flagged by the intent extra or by the server reply. The background
 * task and the UI share state through the static file_* fields and the downloadflag,
 * is_update_sucess and is_url_not_valid flags. The sync button must start the task, and only one
 * task runs at a time.
 */
package com.dralelor.kewltv_xbmc_updater.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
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
import com.dralelor.kewltv_xbmc_updater.domain.items.udater_file_gson.result;
import com.dralelor.kewltv_xbmc_updater.domain.items.updater_file_from_server_getter_setter;
import com.dralelor.kewltv_xbmc_updater.property.AppProperties;
import com.dralelor.kewltv_xbmc_updater.service.Background_delete_Service;
import com.dralelor.kewltv_xbmc_updater.util.ConnectionDetector;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;
import com.dralelor.kewltv_xbmc_updater.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen handles both the per-button selection clicks (onClick) and the download flow. It also
 * runs the web calls that report the update log and mark packs as updated.
 */
public class International_addon_updater_Activity extends Activity implements
		OnClickListener {

	/**
	 * external_app_data_directory_path is the directory the download writes into. data holds the
	 * JSON built by writeJSON, which send_update_log sends.
	 */
	String external_app_data_directory_path, data;
	Util obj_util;
	/**
	 * This task can be executed only once, so the sync button replaces it with a new instance
	 * after it reaches FINISHED.
	 */
	DownloadFileFromURL obj_down_async;
	Updater_Activity.Download_xbmc obj_down_xbmc;
	private static final int BUFFER_SIZE = 4096;
	/**
	 * These are filled by doInBackground from the fetch_link reply. They then give the download
	 * URL, the zip password and the values written to the update log. Being static, they are
	 * shared by every instance of this activity.
	 */
	private static String file_url = "", file_pswd = "", file_update_id = "";
	private static String file_update_datetime = "", file_update_time = "";
	TextView tv_up_status, tv_install;
	ImageView iv_install;
	TextView tv_down_filedownload;
	ImageView imageView1_syncro, arrow;
	/**
	 * Holds 1 from onPreExecute until onPostExecute and 0 otherwise. The back button, the buy
	 * button and the sync button check it so nothing is started or left while a download runs.
	 */
	int downloadflag = 0;
	/**
	 * The value returned by appInstalledOrNot for the player package. It is compared with 0,
	 * 152000 and 160000 to choose which message or action applies, and onResume refreshes it.
	 */
	int isInstall = 0;
	LinearLayout ll_update_data, ll_click_to_update_info;
	ConnectionDetector cd;
	// flag for Internet connection status
	Boolean isInternetPresent, is_url_not_valid = false;
	Boolean is_playstore_available;
	Store_pref obj_pref;
	Boolean is_update_sucess = false;
	udater_file_gson obj_Udate_file_gson;
	/**
	 * The radio button the user last tapped; it is null until the first tap.
	 * getCheckedRadioButtonId reads it instead of asking a RadioGroup.
	 */
	RadioButton activeRadioButton;
	ImageView mImageView4, mImageView5, mImageView6, mImageView7;
	ImageView mImageView8, mImageView9, mImageView10, mImageView11;
	ImageView mImageView12, mImageView13, mImageView14, mImageView15;
	ImageView mImageView16;
	Button btn_change_pwd, btn_back, btn_help, btn_fix_xbmc,
			btn_install_xbmc, btn_help_video;
	ImageView iv_open_xbmc;
	ArrayList<udater_file_gson.result> list_result;
	RadioGroup radio_grp;
	RadioButton radiobtn_Arabic, radiobtn_Greek, radiobtn_Russian;
	RadioButton radiobtn_British, radiobtn_Hebrew, radiobtn_Spanish;
	RadioButton radiobtn_Chinies, radiobtn_Indian, radiobtn_Turkis;
	RadioButton radiobtn_Danish, radiobtn_Italian, radiobtn_Filpino;
	RadioButton radiobtn_Portugues;

	String Downloaded_zipfile_store_path, app_directory;
	String response;
	tbl_update_log_database obj_tbl_update_log_database;
	ArrayList<updater_file_from_server_getter_setter> obj_Arry;
	List<result> result;
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(International_addon_updater_Activity.this,
				getResources().getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent
				.onEndSession(International_addon_updater_Activity.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The keep-screen-on flag is added before super.onCreate and before the title feature is
		// requested. requestWindowFeature must come before setContentView.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		// Small and normal screens are locked to portrait, and every other size to landscape.
		if (Util.getSizeName(getApplicationContext())
				.equalsIgnoreCase("normal")
				|| Util.getSizeName(getApplicationContext())
						.equalsIgnoreCase("small")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_international_addon);
		external_app_data_directory_path = getApplicationContext()
				.getExternalFilesDir(null).getAbsolutePath();
		// This must match the file name doInBackground writes (the same directory plus
		// "/org.xbmc.kodi.zip"), because unzip_with_auth reads the archive from this path.
		Downloaded_zipfile_store_path = external_app_data_directory_path
				+ File.separator + "org.xbmc.kodi.zip";
		list_result = new ArrayList<result>();
		cd = new ConnectionDetector(International_addon_updater_Activity.this);
		isInternetPresent = cd.isConnectingToInternet();
		btn_back = (Button) findViewById(R.id.btn_back);

		radiobtn_Arabic = (RadioButton) findViewById(R.id.radiobtn_Arabic);
		radiobtn_Greek = (RadioButton) findViewById(R.id.radiobtn_Greek);
		radiobtn_Russian = (RadioButton) findViewById(R.id.radiobtn_Russian);
		radiobtn_British = (RadioButton) findViewById(R.id.radiobtn_British);
		radiobtn_Hebrew = (RadioButton) findViewById(R.id.radiobtn_Hebrew);
		radiobtn_Spanish = (RadioButton) findViewById(R.id.radiobtn_Spanish);
		radiobtn_Chinies = (RadioButton) findViewById(R.id.radiobtn_Chinies);
		radiobtn_Indian = (RadioButton) findViewById(R.id.radiobtn_Indian);
		radiobtn_Turkis = (RadioButton) findViewById(R.id.radiobtn_Turkis);
		radiobtn_Danish = (RadioButton) findViewById(R.id.radiobtn_Danish);
		radiobtn_Italian = (RadioButton) findViewById(R.id.radiobtn_Italian);
		radiobtn_Filpino = (RadioButton) findViewById(R.id.radiobtn_Filpino);
		radiobtn_Portugues = (RadioButton) findViewById(R.id.radiobtn_Portugues);

		mImageView4 = (ImageView) findViewById(R.id.iv_new4);
		mImageView5 = (ImageView) findViewById(R.id.iv_new5);
		mImageView6 = (ImageView) findViewById(R.id.iv_new6);
		mImageView7 = (ImageView) findViewById(R.id.iv_new7);
		mImageView8 = (ImageView) findViewById(R.id.iv_new8);
		mImageView9 = (ImageView) findViewById(R.id.iv_new9);
		mImageView10 = (ImageView) findViewById(R.id.iv_new10);
		mImageView11 = (ImageView) findViewById(R.id.iv_new11);
		mImageView12 = (ImageView) findViewById(R.id.iv_new12);
		mImageView13 = (ImageView) findViewById(R.id.iv_new13);
		mImageView14 = (ImageView) findViewById(R.id.iv_new14);
		mImageView15 = (ImageView) findViewById(R.id.iv_new15);
		mImageView16 = (ImageView) findViewById(R.id.iv_new16);

		radiobtn_Arabic.setOnClickListener(this);
		radiobtn_Greek.setOnClickListener(this);
		radiobtn_Russian.setOnClickListener(this);
		radiobtn_British.setOnClickListener(this);
		radiobtn_Hebrew.setOnClickListener(this);
		radiobtn_Spanish.setOnClickListener(this);
		radiobtn_Chinies.setOnClickListener(this);
		radiobtn_Indian.setOnClickListener(this);
		radiobtn_Turkis.setOnClickListener(this);
		radiobtn_Danish.setOnClickListener(this);
		radiobtn_Italian.setOnClickListener(this);
		radiobtn_Filpino.setOnClickListener(this);
		radiobtn_Portugues.setOnClickListener(this);

		Button btn_buy_sub = (Button) findViewById(R.id.btn_buy_sub);
		// While a download runs, tapping the buy button only shows a message instead of leaving
		// the screen.
		btn_buy_sub.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (downloadflag == 1) {
					obj_util.show_aleart_dialog(getString(R.string.app_name),
							getString(R.string.async_status_verify_message));
				} else {
					Intent i = new Intent(
							International_addon_updater_Activity.this,
							Buy_subscription_Activity.class);
					startActivity(i);
				}

			}
		});

		obj_Arry = new ArrayList<updater_file_from_server_getter_setter>();
		obj_tbl_update_log_database = new tbl_update_log_database(
				International_addon_updater_Activity.this);
		// Rows already stored in the update log are sent to the server at once. writeJSON must run
		// first, because send_update_log encodes the data field it fills.
		obj_Arry = obj_tbl_update_log_database.get_update_log();

		if (obj_Arry.size() > 0) {
			data = writeJSON();
			send_update_log();
		}

		tv_up_status = (TextView) findViewById(R.id.tv_up);
		tv_down_filedownload = (TextView) findViewById(R.id.tv_down);
		imageView1_syncro = (ImageView) findViewById(R.id.imageView1_syncro);
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		findViewById(R.id.up_arrow).startAnimation(shake);
		obj_util = new Util(International_addon_updater_Activity.this);
		obj_down_async = new DownloadFileFromURL();
		obj_tbl_update_log_database = new tbl_update_log_database(
				International_addon_updater_Activity.this);
		obj_pref = new Store_pref(International_addon_updater_Activity.this);
		ll_click_to_update_info = (LinearLayout) findViewById(R.id.ll_click_to_update_info);
		ll_update_data = (LinearLayout) findViewById(R.id.ll_updater_text);

		isInstall = obj_util
				.appInstalledOrNot(AppProperties.XBMC_PACKAGE_NAME);
		obj_util.set_strict_mode_on();

		// Subscription state is read from static flags on Updater_Activity. When it is set, the
		// buy button is hidden and the background delete alarm is cancelled.
		is_xbmc_data_dir_exist = obj_util.is_xbmc_dir_exist();
		// subscribers get no buy button and no background delete alarm
		if (Updater_Activity.mSubscribedTo_1_month
				|| Updater_Activity.mSubscribedTo_1_year) {
			update_ui_if_user_is_subscribed();
			stop_background_service();
		}

		// The "result" extra is the update list passed in by the starting screen. Every entry with
		// update_status "true" and an id from 4 to 17 has its badge shown. The badge is the view
		// found by resource name "iv_new" plus the id, so id 7 shows iv_new7.
		udater_file_gson objUdate_file_gson = (udater_file_gson) getIntent()
				.getSerializableExtra("result");
		if (objUdate_file_gson != null) {
			if (objUdate_file_gson.status.equals("true")) {

				List<result> list__result = objUdate_file_gson.result;
				for (int i = 0; i < list__result.size(); i++) {
					if (list__result.get(i).update_status.equals("true")) {
						String update_file_id = list__result.get(i).update_file_id;

						int file_id = Integer.parseInt(update_file_id);
						if (file_id > 3 && file_id < 18) {

							Resources res = getResources();
							int id = res.getIdentifier("iv_new"
									+ update_file_id, "id", getPackageName());
							ImageView iv_new = (ImageView) findViewById(id);
							iv_new.setVisibility(View.VISIBLE);

						}
					}
				}

			}
		}

		// back button event
		btn_back.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (downloadflag == 1) {
					obj_util.show_aleart_dialog(getString(R.string.app_name),
							getString(R.string.async_status_verify_message));
				} else {
					finish();
				}

			}
		});

		// Async task Download and Unzip
		imageView1_syncro.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// isInternetPresent is read once in onCreate, so this check uses the connection
				// state from when the screen was created.
				if (!isInternetPresent) {
					// Internet Connection is not present
					cd.show_alert(
							getResources().getString(R.string.error_network),
							getResources().getString(
									R.string.check_internet));

				} else {
					// Only values of 160000 or more reach the download path. Any other non-zero
					// value shows the gotham message, and 0 shows the not-installed message.
					if (isInstall >= 160000) {
						// When no button has been tapped, getCheckedRadioButtonId returns -1 and
						// findViewById(-1) returns null, so the else branch shows the "select
						// add-on" toast.
						RadioButton rb = (RadioButton) findViewById(getCheckedRadioButtonId());
						if (rb != null) {
							// The tag of the chosen button is the id that doInBackground sends to
							// fetch_link.
							selected_link_id = rb.getTag().toString();

							ll_click_to_update_info.setVisibility(View.INVISIBLE);
							ll_update_data.setVisibility(View.VISIBLE);

							if (downloadflag == 0) {
								if (isInstall > 0) {

									// Download starts only if Util.getAvailableSpaceInGB reports
									// at least 500. Otherwise the free-space dialog is shown.
									if (Util.getAvailableSpaceInGB() >= 500L) {
										String file_path = Environment
												.getExternalStorageDirectory()
												.getAbsoluteFile()
												+ File.separator
												+ "kewltv/org.xbmc.kodi.zip";

										try {
											// AsyncTask throws if execute is called twice on one
											// instance, so a finished task is replaced. A running
											// one is left alone, which makes repeated taps
											// harmless.
											if (obj_down_async.getStatus() == AsyncTask.Status.FINISHED) {
												obj_down_async = new DownloadFileFromURL();
											}
											if (obj_down_async.getStatus() != AsyncTask.Status.RUNNING) {
												obj_down_async.execute();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}

									} else {
										obj_util.show_aleart_dialog(
												getString(R.string.app_name),
												getString(R.string.free_space_dialog));
									}
								} else {
									obj_util.show_aleart_dialog(
											getString(R.string.app_name),
											getString(R.string.xbmc_install_message));
								}
							}

						} else {
							Toast.makeText(
									International_addon_updater_Activity.this,
									getResources().getString(
											R.string.select_addon),
									Toast.LENGTH_LONG).show();
						}

					} else {
						if (isInstall > 0) {
							obj_util.show_aleart_dialog(
									getString(R.string.app_name),
									getString(R.string.xbmc_application_not_installed_gotham_message));
						} else {
							obj_util.show_aleart_dialog(
									getString(R.string.app_name),
									getString(R.string.xbmc_application_not_installed_message));
						}

					}

				}

			}
		});

	}

	// checking SDCARD AVAILABILITY
	public static boolean isSdPresent() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	// checks whether external storage has more free bytes than requested
	public boolean MemoryStat(long bytesDownloading) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		long availableBlocks;
		availableBlocks = stat.getAvailableBlocks();
		if (availableBlocks > 0) {
			long byteSize = stat.getBlockSize() * availableBlocks;
			if (byteSize > bytesDownloading)
				return true;
			else
				return false;
		} else
			return false;
	}

	// copies a raw resource APK to the SD card
	public boolean saveas(int resfile) {
		boolean result = false;
		String sfilepath = "/sdcard/";
		String sfilename = "barcode.apk";
		InputStream fIn = getBaseContext().getResources().openRawResource(
				resfile);
		byte[] buffer = null;
		try {
			int size = fIn.available();
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
		} catch (IOException e) {
			return false;
		}
		boolean exists = (new File(sfilepath)).exists();
		if (!exists) {
			new File(sfilepath).mkdirs();
		}
		FileOutputStream save;
		try {
			save = new FileOutputStream(sfilepath + sfilename);
			save.write(buffer);
			save.flush();
			save.close();
			result = true;
		} catch (FileNotFoundException e) {
			result = false;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Deletes children depth first, then the directory itself, and returns the result of that last
	 * delete. If listFiles returns null it returns true without deleting path, and a missing path
	 * returns false.
	 */
	public boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	public void xbmc_install_dialog(String Title, String Meaasage) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(Title);
		alertDialog.setMessage(Meaasage);
		alertDialog.setButton(getResources().getString(R.string.success),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// The installer APK is expected at kewltv/xbmc_install_full.apk under
						// external storage. It is opened with the package-archive MIME type so the
						// system installer handles it.
						File f = new File(Environment
								.getExternalStorageDirectory().getAbsoluteFile()
								+ File.separator
								+ "kewltv/xbmc_install_full.apk");
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(f),
								"application/vnd.android.package-archive");
						startActivity(intent);
					}
				});
		alertDialog.show();

	}

	Boolean is_xbmc_data_dir_exist;

	/**
	 * Three cases: 0 shows the not-installed state, above 152000 shows installed and logs the
	 * package directory, and any value in between shows the gotham warning.
	 */
	private void check_if_xbmc_installed() {
		if (isInstall == 0) {

			iv_install.setImageResource(R.drawable.false1);
			tv_install.setText(getResources().getString(R.string.click_install));
			obj_util.show_aleart_dialog(
					getResources().getString(R.string.caution),
					getResources().getString(
							R.string.xbmc_application_not_installed_message));

		} else if (isInstall > 152000) {
			iv_install.setImageResource(R.drawable.true1);
			tv_install.setText(getResources().getString(
					R.string.xbmc_installed_done));
			Log.i("App dir", obj_util.get_app_dir(
					AppProperties.XBMC_PACKAGE_NAME,
					International_addon_updater_Activity.this));

		} else {
			iv_install.setImageResource(R.drawable.false1);
			tv_install.setText(getResources().getString(R.string.click_install));
			obj_util.show_aleart_dialog(
					getResources().getString(R.string.caution),
					getResources()
							.getString(
									R.string.xbmc_application_not_installed_gotham_message));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading the value here means that after returning from an install, the sync button
		// sees the new value.
		isInstall = obj_util.appInstalledOrNot(AppProperties.XBMC_PACKAGE_NAME);
	}

	/**
	 * Only the radio buttons are registered with this listener, so the cast to RadioButton holds.
	 * The previously active button is unchecked by hand, so at most one stays checked whatever the
	 * layout grouping.
	 */
	@Override
	public void onClick(View v) {
		RadioButton rb = (RadioButton) v;
		if (activeRadioButton != null) {
			activeRadioButton.setChecked(false);
		}
		rb.setChecked(true);
		activeRadioButton = rb;
		// activeRadioButton was just set, so rb1 is the tapped button. Its tag becomes
		// selected_link_id, and the URL built below is only printed.
		RadioButton rb1 = (RadioButton) findViewById(getCheckedRadioButtonId());
		selected_link_id = rb1.getTag().toString();
		String url = getString(R.string.webservice_url) + "?do=fetch_link&id="
				+ selected_link_id;

		System.out.println("url " + url);
	}

	public int getCheckedRadioButtonId() {
		return (activeRadioButton != null) ? activeRadioButton.getId() : -1;
	}

	/**
	 * Starts as "1". The sync button overwrites it with the checked button's tag before any
	 * download starts.
	 */
	String selected_link_id = "1";

	/**
	 * Percentage of the current download. It is written only by doInBackground and shown through
	 * publishProgress.
	 */
	private int progressStatus = 0;

	/**
	 * Runs the whole update in the background: it resolves the link, streams the zip to disk and
	 * extracts it with unzip_with_auth. It reports through publishProgress pairs and signals the
	 * outcome through the shared is_update_sucess and is_url_not_valid flags. The string returned
	 * by doInBackground is not used.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {

		// Called once async task execution Start
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Animation myRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.sync_rotate);
			// The outcome flags are reset here, on the UI thread, so a previous run's result never
			// leaks into this one.
			is_url_not_valid = false;
			is_update_sucess = false;
			imageView1_syncro.startAnimation(myRotation);
			tv_up_status.setText(getResources().getString(R.string.connecting));
			downloadflag = 1;
		}

		@Override
		protected String doInBackground(String... f_url) {

			InputStream input;
			// The fetch_link reply must hold a "link" field whose value is itself a JSON string.
			// That inner object needs result "true" and the five fields read below. Otherwise, or
			// on any exception, the task returns null without downloading.
			String dwonload_url = getString(R.string.webservice_url)
					+ "?do=fetch_link&id=" + selected_link_id;
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet getMethod = new HttpGet(dwonload_url);
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String responsebody = httpclient.execute(getMethod,responseHandler);
				if (responsebody != null) {

					JSONObject json_main = new JSONObject(responsebody);
					JSONObject json_url = new JSONObject(json_main.getString("link"));
					if (json_url.getString("result").equals("true")) {
						file_url = json_url.getString("update_url");
						file_pswd = json_url.getString("file_password");
						file_update_id = json_url.getString("id");
						file_update_datetime = json_url.getString("url_datetime");
						file_update_time = json_url.getString("url_time");
					} else {
						return null;
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			try {

				URL url = new URL(file_url);
				URLConnection conection = url.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();
				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url.openStream(), 8192);
				if (Util.is_sdcard_Available()) {
					File f = new File(external_app_data_directory_path);
					if (!f.exists()) {
						f.mkdirs();

					}
					OutputStream output = new FileOutputStream(f.getAbsolutePath() + "/org.xbmc.kodi.zip");
					byte data[] = new byte[1024];

					Float total = 0F;
					publishProgress("",getResources().getString(R.string.downloading));
					// Cancellation is checked before the loop and again on every chunk.
					// is_task_stop makes the task skip extraction and return "" after the streams
					// are closed.
					if (isCancelled()) {
						is_task_stop = true; 
					}

					String total_size = "";
					// Sizes use integer division. For example, 5,242,880 bytes gives "5 MB" and
					// 20,480 bytes gives "20 KB".
					if (lenghtOfFile > 1048576) {
						total_size = String.valueOf((lenghtOfFile / 1048576))
								+ " MB";
					} else if (lenghtOfFile > 1024) {
						total_size = String.valueOf((lenghtOfFile / 1024))
								+ " KB";
					} else {
						total_size = String.valueOf((lenghtOfFile)) + " bytes";
					}

					int count;
					while ((count = input.read(data)) > 0) {
						if (isCancelled()) {
							is_task_stop = true;
							break;
						}
						total += count;
						// Worked example: with lenghtOfFile 5,242,880 and total 2,621,440,
						// progressStatus is 50. The text becomes "50%  2.50 MB/5 MB", because
						// totals above 1 MB use the "#.00" format.
						progressStatus = (int) ((total * 100) / lenghtOfFile);

						String total_size_downloaded = "";
						if (total > 1048576) {
							DecimalFormat df = new DecimalFormat("#.00");
							total_size_downloaded = String
									.valueOf((df.format(total / 1048576)))
									+ " MB";
						} else if (total > 1024) {
							total_size_downloaded = String
									.valueOf((int) (total / 1024)) + " KB";
						} else {
							total_size_downloaded = String.valueOf((total))
									+ " bytes";
						}
						// The first slot carries the progress text and the second is empty, so
						// onProgressUpdate puts it on the download line without showing a dialog.
						publishProgress(progressStatus
								+ "%  "
								+ total_size_downloaded
								+ "/"
								+ total_size, "");
						// writing to file buffer
						output.write(data, 0, count);
					}

					// flushing output
					output.flush();
					output.close();
					input.close();

					if (!is_task_stop) {
						publishProgress(
								"",
								"XBMC "
										+ getResources().getString(
												R.string.updating));
						// Extraction reads from Downloaded_zipfile_store_path, which is the file
						// just written. It sets is_update_sucess itself, so the null returned
						// afterwards says nothing about success.
						unzip_with_auth(Downloaded_zipfile_store_path,
								AppProperties.destination_directory_path_for_unzip, file_pswd);
					} else {
						return "";
					}
					return null;
				} else {
					obj_util.show_aleart_dialog("XBMC", getResources()
							.getString(R.string.sdcard_not_available));
					is_update_sucess = false;
					return "";
				}
			} catch (MalformedURLException me) {
				me.printStackTrace();
				publishProgress(
						"",
						getResources().getString(R.string.updating_failed));
				is_update_sucess = false;
				is_url_not_valid = true;
			} catch (Exception e) {
				e.printStackTrace();
				is_update_sucess = false;
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// first value is download progress, second is status text
			String txt_filedown = progress[0];
			String txt_status = progress[1];
			if (txt_filedown.equalsIgnoreCase("")) {
				tv_up_status.setText(txt_status);
				alert("XBMC " + txt_status);
			} else if (txt_status.equalsIgnoreCase("")) {
				tv_down_filedownload.setText(txt_filedown);
			}
		}

		@Override
		protected void onPostExecute(String file_url) {// stop the sync animation
			imageView1_syncro.clearAnimation();
			// is_update_sucess is set only by the unzip methods. A failed link fetch, a cancelled
			// download or a missing zip therefore all end in the failed status text.
			if (is_url_not_valid) {
				obj_util.show_aleart_dialog(
						getResources().getString(R.string.update_failed),
						getResources().getString(
								R.string.update_not_success));
			}

			if (is_update_sucess) { // update completed
				tv_up_status.setText(getResources().getString(
						R.string.update_complete));
				alert("XBMC " + getResources().getString(R.string.update_complete));

				// After success, only the badge whose id equals selected_link_id is hidden, again
				// found by the name "iv_new" plus the id. Other packs keep their badges.
				udater_file_gson objUdate_file_gson = (udater_file_gson) getIntent().getSerializableExtra("result");
				if (objUdate_file_gson != null) {
					if (objUdate_file_gson.status.equals("true")) {

						List<result> list__result = objUdate_file_gson.result;
						for (int i = 0; i < list__result.size(); i++) {
							if (list__result.get(i).update_status.equals("true")) {
								String update_file_id = list__result.get(i).update_file_id;
								int file_id = Integer.parseInt(update_file_id);
								if (file_id == Integer.parseInt(selected_link_id)) {
									Resources res = getResources();
									int id = res.getIdentifier("iv_new"
											+ update_file_id, "id",
											getPackageName());
									ImageView iv_new = (ImageView) findViewById(id);
									iv_new.setVisibility(View.INVISIBLE);
								}
							}
						}

					}
				}

			} else {
				tv_up_status.setText(getResources().getString(
						R.string.updating_failed_xbmc));

			}
			tv_down_filedownload.setText("");
			// Resetting the flag here unblocks the back, buy and sync buttons. onPostExecute does
			// not run for a cancelled task.
			downloadflag = 0;
		}

		/**
		 * Walks a plain zip entry by entry and creates directories for directory entries. Each
		 * path is checked with ensureInsideDirectory first. Any exception leaves is_update_sucess
		 * false, and a missing zip returns without changing it.
		 */
		public void unzip(String zipFilePath, String destDirectory) {
			try {
				File destDir = new File(destDirectory);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				if (Util.is_file_exist(zipFilePath)) {
					ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
					ZipEntry entry = zipIn.getNextEntry();
					// iterates over entries in the zip file
					while (entry != null) {
						String filePath = destDirectory + File.separator + entry.getName();
						ensureInsideDirectory(destDir, filePath);
						if (!entry.isDirectory()) {
							// if the entry is a file, extracts it
							extractFile(zipIn, filePath);
						} else {
							// if the entry is a directory, make the directory
							publishProgress("File: " + filePath, "");
							File dir = new File(filePath);
							dir.mkdirs();
						}
						zipIn.closeEntry();
						entry = zipIn.getNextEntry();
					}
					zipIn.close();
					is_update_sucess = true;
				} else {
					return;
				}

			} catch (IOException ex) {
				is_update_sucess = false;
				ex.printStackTrace();
			} catch (Exception e) {
				is_update_sucess = false;
				e.printStackTrace();
			}
		}

		/**
		 * Compares canonical paths so that ".." segments and links are resolved. The separator is
		 * appended so that a sibling such as /dest2 does not pass as inside /dest. For example,
		 * with destDir /a/b, the entry "../c" resolves to /a/c and throws.
		 */
		private void ensureInsideDirectory(File destDir, String filePath)
				throws IOException {
			String destPath = destDir.getCanonicalPath();
			String targetPath = new File(filePath).getCanonicalPath();
			if (!targetPath.equals(destPath)
					&& !targetPath.startsWith(destPath + File.separator)) {
				throw new IOException("Entry is outside of the target dir: "
						+ filePath);
			}
		}

		/**
		 * Copies the current entry until the stream reports -1 at the entry's end, in BUFFER_SIZE
		 * chunks. The caller then moves on with closeEntry.
		 */
		public void extractFile(ZipInputStream zipIn, String filePath)
				throws IOException {
			BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(filePath));
			byte[] bytesIn = new byte[BUFFER_SIZE];
			int read = 0;
			publishProgress("File: " + filePath, "");
			while ((read = zipIn.read(bytesIn)) != -1) {
				bos.write(bytesIn, 0, read);

			}

			bos.close();
		}

		/**
		 * Opens the archive with zip4j and sets the password only when the archive reports
		 * encryption. Every header is checked before extractAll runs, so one entry outside
		 * destDirectory stops the extraction before anything is written.
		 */
		private void unzip_with_auth(String zipFilePath, String destDirectory,
				String password) {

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
					for (Object header : zipFile.getFileHeaders()) {
						ensureInsideDirectory(destDir, destDirectory
								+ File.separator
								+ ((FileHeader) header).getFileName());
					}
					zipFile.extractAll(destDirectory);
					ProgressMonitor progressMonitor = zipFile
							.getProgressMonitor();

					// While the monitor reports busy, this publishes the current file name (as
					// "null" if none) and leaves the loop once it reports 100 percent.
					while (progressMonitor.getState() == ProgressMonitor.STATE_BUSY) {
						publishProgress(progressMonitor.getFileName() + "", "");

						System.out.println("File: "
								+ progressMonitor.getFileName());
						if (progressMonitor.getPercentDone() == 100) {

							break;
						}
					}
					System.out.println("Result: "
							+ progressMonitor.getResult());
					// Only RESULT_SUCCESS marks the update as done and writes the log.
					// RESULT_ERROR and any exception leave is_update_sucess false.
					if (progressMonitor.getResult() == ProgressMonitor.RESULT_ERROR) {
						is_update_sucess = false;
						if (progressMonitor.getException() != null) {
							progressMonitor.getException().printStackTrace();
						} else {
							System.err
									.println("An error occurred without any exception");
						}
					} else if (progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS) {

						is_update_sucess = true;
						// The success text goes in the first slot, so it appears on the download
						// line instead of in a dialog.
						publishProgress(getResources().getString(R.string.success),"");

						// date and time format for update complete date only
						Calendar currentDate = Calendar.getInstance();
						SimpleDateFormat date_formatter = new SimpleDateFormat("yyyy-MM-dd");
						String dateNow = date_formatter.format(currentDate.getTime());
						SimpleDateFormat time_formatter = new SimpleDateFormat("HH:mm:ss");
						String timeNow = time_formatter.format(currentDate.getTime());

						// One log row is kept per file_update_id: an existing row gets the new
						// local date and time and the server's link date and time, and otherwise a
						// row is inserted with the stored user id.
						if (obj_tbl_update_log_database.get_recod(file_update_id)) {
							obj_tbl_update_log_database.update_log_file(file_update_id,dateNow,timeNow,file_update_datetime,file_update_time);
						} else {
							obj_tbl_update_log_database.insert_update_log(obj_pref.get_user_id(),file_update_id,dateNow,timeNow,file_update_datetime,file_update_time);
						}
					}
				} else {
					return;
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// The back key is always consumed (returns true) and only opens the confirmation dialog.
		// All other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitByBackKey();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	protected void exitByBackKey() {
		new AlertDialog.Builder(International_addon_updater_Activity.this)
				.setMessage(getResources().getString(R.string.stop_task_msg))
				.setPositiveButton(getResources().getString(R.string.stop_task),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// cancel(true) may interrupt the background thread. The loop in
								// doInBackground also sees isCancelled and stops writing the file.
								obj_down_async.cancel(true);
								finish();
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
							}
						}).show();
	}

	Boolean is_task_stop = false, is_apk_task_stop = false;

	// remove update buy subscription button if subscribed;

	private void update_ui_if_user_is_subscribed() {
		Button btn_buy = (Button) findViewById(R.id.btn_buy_sub);
		btn_buy.setVisibility(View.INVISIBLE);

	}

	// stop background service
	private void stop_background_service() {
		// AlarmManager.cancel matches alarms by an equal intent, so this must build the same
		// service intent and request code 0 that scheduled the Background_delete_Service alarm.
		Intent intent = new Intent(this, Background_delete_Service.class);
		PendingIntent sender = PendingIntent.getService(this, 0, intent,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	// alert dialog();
	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(
				International_addon_updater_Activity.this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * Sends the JSON from writeJSON URL-encoded as the data query parameter of a GET request. The
	 * reply goes to send_update_log_ReqSuccessListener and errors go to the toast listener.
	 */
	private void send_update_log() {
		RequestQueue queue;
		queue = Volley.newRequestQueue(this);
		String url = null;
		try {
			url = getResources().getString(R.string.webservice_url)
					+ "?do=send_update&data="
					+ URLEncoder.encode(data, "UTF-8");
		} catch (NotFoundException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		StringRequest myReq = new StringRequest(Method.GET, url,
				send_update_log_ReqSuccessListener(),
				send_update_log_ReqErrorListener());
		queue.add(myReq);
	}

	private Response.ErrorListener send_update_log_ReqErrorListener() {
		return new Response.ErrorListener() {

			// A failed request only shows a toast with the error message. The stored log rows are
			// not changed here.
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(
						International_addon_updater_Activity.this,
						"Errorr:  " + error.getMessage(),
						Toast.LENGTH_LONG).show();
				error.printStackTrace();
			}

		};
	}

	private Response.Listener<String> send_update_log_ReqSuccessListener() {
		return new Response.Listener<String>() {

			public void onResponse(String response) {
				String official_notification = "";
				Boolean is_show_dialog = false;
				try {
					Gson gson = new GsonBuilder().create();
					// The reply is read as udater_file_gson, whose status must be "true". Any
					// parse or null error is caught below and leaves the screen unchanged.
					obj_Udate_file_gson = gson.fromJson(response, udater_file_gson.class);
					if (obj_Udate_file_gson.status.equals("true")) {
						result = obj_Udate_file_gson.result;

						for (int i = 0; i < result.size(); i++) {
							if (result.get(i).update_status.equals("true")) {
								String update_file_id = result.get(i).update_file_id;

								// Each badge's tag, minus its first character, is compared with
								// the server id. A badge is shown when they are equal, so a tag
								// whose remainder is "9" matches id "9".
								if (update_file_id.equals(mImageView4.getTag().toString().substring(1))) {
									mImageView4.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView5.getTag().toString().substring(1))) {
									mImageView5.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView6.getTag().toString().substring(1))) {
									mImageView6.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView7.getTag().toString().substring(1))) {
									mImageView7.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView8.getTag().toString().substring(1))) {
									mImageView8.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView9.getTag().toString().substring(1))) {
									mImageView9.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView10.getTag().toString().substring(1))) {
									mImageView10.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView11.getTag().toString().substring(1))) {
									mImageView11.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView12.getTag().toString().substring(1))) {
									mImageView12.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView13.getTag().toString().substring(1))) {
									mImageView13.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView14.getTag().toString().substring(1))) {
									mImageView14.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView15.getTag().toString().substring(1))) {
									mImageView15.setVisibility(View.VISIBLE);
								}
								if (update_file_id.equals(mImageView16.getTag().toString().substring(1))) {
									mImageView16.setVisibility(View.VISIBLE);
								}
								// Each updated pack adds a line ending in ",\n". The last two
								// characters are cut off below. For example, packs A and B give
								// "New Update for A is available NOW,\nNew Update for B is
								// available NOW".
								official_notification = official_notification
										+ "New Update for "
										+ result
												.get(i).update_file_name
										+ " is available NOW," + "\n";
								is_show_dialog = true;
							}
						}
						if (is_show_dialog) {
							official_notification = official_notification.substring(0,
									official_notification.length() - 2);
							show_updated_file_dialog(official_notification);

						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
	}

	/**
	 * Builds {"send_update_log":[...]} with one object per stored row. update_current_datetime
	 * joins the row's date and time with a space. A JSONException returns the string "err", which
	 * send_update_log would then send as the data.
	 */
	public String writeJSON() {
		JSONObject obj = new JSONObject();
		JSONArray dataArray = new JSONArray();
		try {
			for (int i = 0; i < obj_Arry.size(); i++) {
				JSONObject subObj = new JSONObject();
				subObj.put("member_id", obj_Arry.get(i).get_member_id());
				subObj.put("update_file_id",
						obj_Arry.get(i).get_update_file_id());
				subObj.put("update_current_datetime", obj_Arry.get(i).get_update_current_date() + " " + obj_Arry.get(i).get_update_current_time());
				subObj.put("update_current_time",
						obj_Arry.get(i).get_update_current_time());
				subObj.put("update_file_datetime",
						obj_Arry.get(i).get_update_file_date());
				subObj.put("update_file_time",
						obj_Arry.get(i).get_update_file_time());
				dataArray.put(subObj);
			}
			obj.put("send_update_log", dataArray);
			return obj.toString();
		} catch (JSONException ex) {
			ex.printStackTrace();
			return "err";
		}
	}

	/**
	 * Shows the update notice in a custom dialog, and its OK button only dismisses it.
	 */
	private void show_updated_file_dialog(String msg) {

		final Dialog dialog = new Dialog(
				International_addon_updater_Activity.this);
		dialog.setContentView(R.layout.dialog_update_available);
		dialog.setTitle(getString(R.string.app_name));
		TextView tv_update = (TextView) dialog
				.findViewById(R.id.tv_update_text);
		tv_update.setText(msg);

		Button dialogButton = (Button) dialog
				.findViewById(R.id.btn_ok_dialog_memory);
		dialogButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

}
