/*
 * Runs the login screen: it restores remembered credentials from Store_pref, sends login and
 * forgot-password requests through one lazily created Volley queue, and opens Updater_Activity
 * after a successful login. A successful login compares the returned expiry day with today; an
 * expired account starts a background deletion of AppProperties.XBMC_app_package_directory_path
 * and stores is_expire as true. onCreate also schedules Background_delete_Service through
 * AlarmManager and registers two push broadcast receivers, which onPause unregisters and onResume
 * registers again. Every network callback dismisses the shared progress dialog, which onCreate
 * must build before any click can start a request.
 */
package com.dralelor.kewltv_xbmc_updater.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.flurry.android.FlurryAgent;
import com.dralelor.kewltv_xbmc_updater.R;
import com.dralelor.kewltv_xbmc_updater.property.AppProperties;
import com.dralelor.kewltv_xbmc_updater.service.Background_delete_Service;
import com.dralelor.kewltv_xbmc_updater.util.ConnectionDetector;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;
import com.dralelor.kewltv_xbmc_updater.util.Util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves all four clickable views by comparing the clicked view's identity with each
 * field, so a new button needs both a listener in onCreate and its own branch there.
 */
public class Login_Activity extends Activity implements View.OnClickListener {

	Button login, register, forgot_pwd;
	CheckBox remember_me;
	String response;
	EditText forgot_edt;
	Boolean remember_me_pref;
	String uname_pref;
	Util obj_Util;
	Store_pref obj_pref;
	EditText pwd, email;
	ProgressDialog progress, fix_dialog;
	TextView label_remember_me;
	Boolean isInternetPresent;
	ConnectionDetector cd;
	ArrayList<BasicNameValuePair> nvp;
	/**
	 * Created on the first request by forget_pwd or call_login_service and then shared by both;
	 * onDestroy stops it.
	 */
	RequestQueue queue;

	String APP_ID = "YOUR_PUSHWOOSH_APP_ID";
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	String android_id;
	/**
	 * pwd_text and email_text are captured on each login click and read later by the login success
	 * listener when it saves remembered credentials; forget_text is read by forget_pwd to build
	 * its URL.
	 */
	String user_text = "", pwd_text = "",forget_text;
	String email_text;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this,
				getResources().getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Calendar c = Calendar.getInstance();

		@SuppressWarnings("unused")
		int day = c.get(Calendar.DAY_OF_MONTH);
		int dmonth = c.get(Calendar.MONTH);
		@SuppressWarnings("unused")
		int dyear = c.get(Calendar.YEAR);
		System.out.println("month " + dmonth);

		// //////////// screen orientation ///////////////////////////
		if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase(
				"normal")
				|| Util.getSizeName(getApplicationContext())
						.equalsIgnoreCase("small")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		setContentView(R.layout.new_log_in);

		// close keybord on onCreate method
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// //// read registered push received ////////
		register();

		obj_Util = new Util(this);
		cd = new ConnectionDetector(this);
		obj_pref = new Store_pref(this);

		// The PendingIntent uses the same request code and component every time, so AlarmManager
		// replaces any earlier alarm for it instead of adding another one.
		start_Background_delete_Service();

		login = (Button) findViewById(R.id.btnlogin);
		register = (Button) findViewById(R.id.btnregister);
		remember_me = (CheckBox) findViewById(R.id.checkBox1_remember_me);
		forgot_pwd = (Button) findViewById(R.id.forgot_pwd);
		label_remember_me = (TextView) findViewById(R.id.label_remember_me);
		forgot_edt = (EditText) findViewById(R.id.forgot_edt);

		
		// ////////////// getting android Default id start ////////////////

		android_id = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// //////////// checking for internet connection ///////////////////////

		isInternetPresent = cd.isConnectingToInternet();
		// Only warns. Every click checks connectivity again before it sends anything.
		if (!isInternetPresent) {

			cd.show_alert(getResources().getString(R.string.Network_Error),
					getResources().getString(R.string.Network_Error_message));
		}

		email = (EditText) findViewById(R.id.txtpwd);
		pwd = (EditText) findViewById(R.id.txtpassword);

		uname_pref = obj_pref.get_user_emailid();
		String password_pref = obj_pref.get_password_session();
		// This local shadows the field. Only a stored status of true fills both boxes with the
		// saved email and password.
		Boolean remember_me_pref = obj_pref.get_Status();

		if (remember_me_pref) {

			email.setText(uname_pref);
			pwd.setText(password_pref);
			remember_me.setChecked(true);

		} else {

			email.setText("");
			pwd.setText("");
			remember_me.setChecked(false);
		}

		forgot_pwd.setOnClickListener(this);
		login.setOnClickListener(this);
		label_remember_me.setOnClickListener(this);
		register.setOnClickListener(this);

		// Not cancelable, so the user cannot dismiss it while a request is pending; each success
		// and error listener dismisses it.
		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.processing));
		progress.setCancelable(false);
		progress.setIndeterminate(false);
	}

	@Override
	public void onClick(View v) {

		isInternetPresent = cd.isConnectingToInternet();
		if (v == forgot_pwd) {
			
			forget_text = forgot_edt.getText().toString().trim();
			
			// An address that is empty after trimming only shows a toast, and no request is made.
			if(forget_text.equals("") )
			{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.enter_email), Toast.LENGTH_LONG).show();
			}
			
			else
			{
			
				if (!isInternetPresent) {

					cd.show_alert(
							getResources().getString(R.string.Network_Error),
							getResources().getString(R.string.Network_Error_message));

				} else {

					forget_pwd();
				}
			}
		}

		if (v == register) {

			Intent i1 = new Intent(this, Registration_Activity.class);
			startActivity(i1);
		}

		// Tapping the label toggles the checkbox, so the text behaves like the box itself.
		if (v == label_remember_me) {

			if (remember_me.isChecked()) {

				remember_me.setChecked(false);
			} else {

				remember_me.setChecked(true);
			}
		}

		if (v == login) {
			pwd_text = pwd.getText().toString().trim();
			email_text = email.getText().toString().trim();

			// vlidate only checks the email format. An empty password is caught later, in
			// call_login_service.
			if (vlidate()) {
				if (!isInternetPresent) {

					cd.show_alert(getResources().getString(R.string.Network_Error),
							getResources().getString(R.string.Network_Error_message));

				} else {

					call_login_service();

				}

			}
		}
		
	}
	
	/*696 forget_pwd function start 696*/
	
	private void forget_pwd() {
		
		if (queue == null) queue = Volley.newRequestQueue(this);
		
		progress.show();
		
		String url = new StringBuilder().append(getResources().getString(R.string.webservice_url)).append("?").append("email=").append(Uri.encode(forget_text)).append("&do=ForgotPassword").toString();
		
		StringRequest myReq = new StringRequest(Method.GET, url,forget_pwd_ReqSuccessListener(), forget_pwd_ReqErrorListener());
		queue.add(myReq);
		
	}
	
	/**
	 * Any Volley failure, including a timeout or an HTTP error status, ends here with the generic
	 * failure toast.
	 */
	private Response.ErrorListener forget_pwd_ReqErrorListener() {

		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				progress.dismiss();

				Toast.makeText(Login_Activity.this,
						getResources().getString(R.string.failed_try),
						Toast.LENGTH_LONG).show();
				error.printStackTrace();

			}
		};
	}
	
	private Response.Listener<String> forget_pwd_ReqSuccessListener() {
		return new Response.Listener<String>() {
			
			
			@Override
			public void onResponse(String response) {

				progress.dismiss();
				JSONObject jo;
				try {
					jo = new JSONObject(response);
					
					// ResponseCode has to be present, or the catch shows the generic failure
					// toast. Its value does not change what is shown, so the server's ResponseMsg
					// appears for both success and failure.
					jo.getString("ResponseCode");
					
					String message =  jo.getString("ResponseMsg") ;
					
					Toast.makeText(getApplicationContext(),message, Toast.LENGTH_LONG).show();
					
					
				} catch (Exception e) {
					Toast.makeText(Login_Activity.this, getResources().getString(R.string.failed_try), Toast.LENGTH_LONG).show();
				}

			}
		};
	}
	

	/**
	 * Reads the EditText directly instead of email_text. It shows a toast and returns false when
	 * isValidEmail rejects the text.
	 */
	private boolean vlidate() {
		boolean flag = true;

		if (!obj_Util.isValidEmail(email.getText())) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.enter_email_valid),
					Toast.LENGTH_LONG)
					.show();
			flag = false;

		}

		return flag;

	}

	private void call_login_service() {

		if (queue == null) queue = Volley.newRequestQueue(this);

		// Both values are trimmed, so whitespace-only input counts as empty and gets the
		// username/password toast.
		if (!email_text.equals("") && !pwd_text.equals("")) {

			

			progress.show();

			String url = new StringBuilder()
					.append(getResources().getString(R.string.webservice_url))
					.append("?do=Login").toString();
			// the credentials travel in the POST body, not in the URL
			final String form = new StringBuilder().append("email=").append(Uri.encode(email_text))
					.append("&password=").append(Uri.encode(pwd_text))
					.append("&device_id=").append(android_id).toString();

			StringRequest myReq = new StringRequest(Method.POST, url,
					Login_ReqSuccessListener(), Login_ReqErrorListener()) {
				@Override
				public byte[] getBody() {
					// This override supplies the body, because a plain StringRequest POST sends
					// none unless getParams or getBody is overridden.
					return form.getBytes();
				}
			};
			// Each attempt waits 30000 ms. Volley grows the timeout by the backoff multiplier
			// between retries, so with a multiplier of 1 a retry waits 60000 ms.
			myReq.setRetryPolicy(new DefaultRetryPolicy(30000,
					DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

			queue.add(myReq);

		} else {

			Toast.makeText(
					Login_Activity.this,
					getResources()
							.getString(R.string.username_password),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	private Response.Listener<String> Login_ReqSuccessListener() {
		return new Response.Listener<String>() {
			// The parsed object is kept in a field so the code-1 branch can read more keys after
			// the parsing try block ends.
			JSONObject json;
			String userid, code, msg;

			@Override
			public void onResponse(String response) {

				progress.dismiss();

				try {

					json = new JSONObject(response);

					// A parse failure or a missing key returns early after the toast, so code and
					// msg are always set below.
					code = json.getString("ResponseCode");

					msg = json.getString("ResponseMsg");

				} catch (JSONException e) {

					e.printStackTrace();
					Toast.makeText(Login_Activity.this, getResources().getString(R.string.failed_try), Toast.LENGTH_LONG).show();
					return;
				}

				// The code is compared as a string. Any value other than "1" shows the server
				// message in an alert, and the user stays on this screen.
				if (code.equals("1")) {

					try {
						userid = json.getString("UserId");
						String expire_date_response = json
								.getString("expier_date");
						String product = json.getString("product");
						Calendar currentDate = Calendar.getInstance();
						// Today is formatted and parsed again with the same pattern, so both dates
						// fall at midnight and the time of day is dropped. An expiry equal to
						// today gives compareTo 0 and counts as valid; only an earlier day counts
						// as expired.
						SimpleDateFormat date_formatter = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date expire_date = date_formatter
								.parse(expire_date_response);
						String currentdate = date_formatter
								.format(currentDate.getTime());
						Date current_date = date_formatter.parse(currentdate);

						if (expire_date.compareTo(current_date) < 0) {

							System.out.println("in current date");

							// The expired branch starts the deletion without waiting for it. It
							// saves the user id but not the product or the remember-me values, and
							// still opens Updater_Activity.
							new File_derectory_delete_xbmc()
									.execute(AppProperties.XBMC_app_package_directory_path);

							obj_pref.set_is_expire(true);
							obj_pref.set_user_id(userid);

							Toast.makeText(Login_Activity.this, msg,
									Toast.LENGTH_LONG).show();
							Intent i = new Intent(Login_Activity.this,
									Updater_Activity.class);
							startActivity(i);
							finish();

						} else {

							System.out.println("in current date not");

							obj_pref.set_product_status(product);
							obj_pref.set_user_id(userid);

							// Leaving the box unchecked only clears the status flag. The stored
							// email and password stay, but onCreate and onResume ignore them while
							// the flag is false.
							if (remember_me.isChecked()) {
								obj_pref.set_user_emailid(email_text);
								obj_pref.set_password_session(pwd_text);
								obj_pref.set_Status(true);
							} else {
								obj_pref.set_Status(false);
							}

							obj_pref.set_is_expire(false);

							Toast.makeText(Login_Activity.this, msg,
									Toast.LENGTH_LONG).show();
							Intent i = new Intent(Login_Activity.this,
									Updater_Activity.class);
							startActivity(i);
							finish();

						}

					} catch (JSONException e) {
						e.printStackTrace();

					} catch (ParseException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {

					cd.show_alert(
							"XBMC Updater",
							msg);
				}

			}

		};
	}

	private Response.ErrorListener Login_ReqErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				progress.dismiss();

				Toast.makeText(Login_Activity.this,
						getResources().getString(R.string.failed_try),
						Toast.LENGTH_LONG).show();
				error.printStackTrace();
			}
		};
	}

	/** Inner class to delete in a background thread **/

	class File_derectory_delete_xbmc extends AsyncTask<String, Void, Void> {

		/**
		 * Set in doInBackground to the result of deleteDirectory, or false when that call throws.
		 */
		Boolean is_success_derectory;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(String... f_url) {

			try {

				// Only the first path passed to execute is deleted.
				File f = new File(f_url[0]);

				is_success_derectory = deleteDirectory(f);

			} catch (Exception e) {
				is_success_derectory = false;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

		}
	}

	/**
	 * Deletes depth first and returns only the result of deleting path itself, ignoring failures
	 * on children. listFiles returns null for a plain file or an unlistable directory, so the
	 * method then returns true without deleting. A path that does not exist goes straight to
	 * path.delete(), which returns false.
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
					System.out.println("path login " + files[i].getAbsolutePath());
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/** Deleting a single file **/
	public boolean delete_single_file(File path) {

		// Returns false when the file does not exist or the delete fails.
		boolean flag = false;

		if (path.exists()) {
			flag = path.delete();
		}

		return flag;
	}

	/* 696 push Notification start 696 */

	public void register() {
		// Both actions start with the package name, so only broadcasts built the same way reach
		// these receivers.
		IntentFilter intentFilter = new IntentFilter(getPackageName()
				+ ".action.PUSH_MESSAGE_RECEIVE");
		registerReceiver(mReceiver, intentFilter);
		registerReceiver(
				mBroadcastReceiver,
				new IntentFilter(getPackageName() + "."
						+ "com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	/**
	 * unregisterReceiver throws when the receiver is not registered, so each call is wrapped
	 * separately and one failure does not skip the other.
	 */
	public void unregisterReceivers() {
		// Unregister receivers on pause
		try {
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			// pass.
		}

		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// pass through.
		}
	}

	BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
		@Override
		public void onRegisterActionReceive(Context context, Intent intent) {
			checkMessage(intent);
		}
	};

	private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
		@Override
		protected void onMessageReceive(Intent intent) {
			// "pw_data_json_string" holds the JSON payload of the push notification.

			try {
				// Only JSONException is caught. The header and title are read, but their values
				// are not used.
				JSONObject obJsonObject = new JSONObject(intent.getExtras()
						.getString("pw_data_json_string"));

				obJsonObject.getString("header");
				obJsonObject.getString("title");

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Parses the PUSH_RECEIVE_EVENT payload when it is present, then always clears one event extra
	 * from the activity's intent.
	 */
	private void checkMessage(Intent intent) {
		if (null != intent) {
			if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {

				try {
					new JSONObject(intent.getExtras()
							.getString("PUSH_RECEIVE_EVENT"));

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			resetIntentValues();
		}
	}

	/**
	 * Removes only the first matching extra, in the order PUSH_RECEIVE, REGISTER, UNREGISTER,
	 * REGISTER_ERROR, UNREGISTER_ERROR. Any others stay for a later call.
	 */
	private void resetIntentValues() {
		Intent mainAppIntent = getIntent();

		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		} else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		} else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		setIntent(mainAppIntent);
	}

	@Override
	public void onResume() {
		super.onResume();

		register();
		uname_pref = obj_pref.get_user_emailid();
		String password_pref = obj_pref.get_password_session();
		Boolean remember_me_pref = obj_pref.get_Status();

		// Nothing is cleared when the status is false, so text typed before a pause survives
		// onResume.
		if (remember_me_pref) {

			email.setText(uname_pref);
			pwd.setText(password_pref);
			remember_me.setChecked(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceivers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (queue != null) {
			queue.stop();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Set first so that resetIntentValues, called from checkMessage, edits the new intent.
		// Afterwards an empty Intent replaces it.
		setIntent(intent);
		checkMessage(intent);

		setIntent(new Intent());
	}

	/* 696 push Notification end 696 */

	private void start_Background_delete_Service() {

		// The first trigger is 10:00:00 today, with milliseconds left as they are. If that time
		// has passed, AlarmManager fires at once. It then repeats every 12 hours; for example, a
		// schedule made at 15:00 fires right away and then again around 22:00.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 10);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		Intent newServiceIntent = new Intent(this,
				Background_delete_Service.class);

		PendingIntent pi = PendingIntent.getService(this, 0, newServiceIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_HALF_DAY,
						pi);
	}

}
