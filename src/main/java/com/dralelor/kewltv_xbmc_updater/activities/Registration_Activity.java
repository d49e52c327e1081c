/*
 * Registration form screen that checks the user's entries, posts them as a form to the web
 * service's RegisterUser action, and saves the login locally when the server accepts them.
 * onCreate sets up the orientation and views, and wires the button, whose click handler copies the
 * fields into the String members and builds the dates and product. It then calls vlidate and, if
 * the device is online, Register_service. The Volley listeners close the progress dialog and
 * either save the email, password and status through Store_pref, or report the failure with a
 * toast. show_register_result_dialog shows the server's message and closes the screen only on
 * success.
 */
package com.dralelor.kewltv_xbmc_updater.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.dralelor.kewltv_xbmc_updater.R;
import com.dralelor.kewltv_xbmc_updater.util.ConnectionDetector;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;
import com.dralelor.kewltv_xbmc_updater.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The String members are filled by the click handler just before Register_service reads them, so
 * they only hold current values after a click.
 */
public class Registration_Activity extends Activity
{
	Button	create_acc_btn;
	EditText		fname, lname, email, password, confirm_pwd;
	ConnectionDetector cd;
	Boolean isInternetPresent;
	String f_name = "", l_name = "", u_name = "", e_mail, pass, android_id = "", resp,
		start_date, end_date, product, e_mail_pref;

	ProgressDialog progress;
	RequestQueue queue;
	Store_pref obj_pref;
	EditText	uname;

	@Override
	protected void onStart()
	{
		super.onStart();
		// Each onStart opens an analytics session that the matching onStop closes.
		FlurryAgent.onStartSession(
			this,
			getResources().getString(R.string.flurry_key)); // Tracking Flurry
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);// Tracking Flurry
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Screens reported as normal or small get portrait, and any other size class gets
		// landscape. The same test is repeated below to pick the text-size adjustment.
		if (Util.getSizeName(getApplicationContext())
			.equalsIgnoreCase("normal")
			|| Util.getSizeName(getApplicationContext())
				.equalsIgnoreCase("small")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_register);
		android_id = "";
		obj_pref = new Store_pref(this);

		if (Util.getSizeName(getApplicationContext())
			.equalsIgnoreCase("normal")
			|| Util.getSizeName(getApplicationContext())
				.equalsIgnoreCase("small")) {
			System.out.println("normal size");
		} else {
			System.out.println("big size");
			// On large screens with a French locale, the confirm-password label is shrunk to 15
			// sp. Other combinations keep the layout's size.
			if (Locale.getDefault()
				.getLanguage()
				.equalsIgnoreCase("fr")) {
				System.out.println("big size fr");
				TextView txt = (TextView) findViewById(R.id.text_reg_con_pass);
				txt.setTextSize(15);
			} else {
				System.out.println("big size en");
			}
		}

		android_id = Secure
			.getString(
				getContentResolver(),
				Secure.ANDROID_ID);

		getWindow()
			.setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		cd = new ConnectionDetector(this);
		// The result here is only a first reading. The click handler checks the connection again,
		// because it can change while the form is open.
		isInternetPresent = cd.isConnectingToInternet();

		fname = (EditText) findViewById(R.id.fname_edt);

		lname = (EditText) findViewById(R.id.lname_edt);

		email = (EditText) findViewById(R.id.email_edt);

		password = (EditText) findViewById(R.id.pass_edt);

		confirm_pwd = (EditText) findViewById(R.id.repass_edt);

		create_acc_btn = (Button) findViewById(R.id.create_acc_btn);
		create_acc_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				f_name = fname.getText()
					.toString();
				l_name = lname.getText()
					.toString();
				e_mail = email.getText()
					.toString();
				pass = password.getText()
					.toString();
				/** start date of user **/
				Calendar c = Calendar.getInstance();
				// Current Date
				int date = c.get(Calendar.DATE);
				// Calendar.MONTH counts from zero, so one is added. Month index 2 is written as 3,
				// and no field is zero-padded.
				int month = c.get(Calendar.MONTH);
				int year = c.get(Calendar.YEAR);

				start_date = String.valueOf(year) + "-"
					+ String.valueOf(month + 1) + "-"
					+ String.valueOf(date); // yyyy-m-d
				/* end date of user */
				// Current Date
				int date_end_date = c.get(Calendar.DATE);
				// These values come from the same Calendar instance as the start date, so end_date
				// always equals start_date.
				int month_end_date = c.get(Calendar.MONTH);
				int year_end_date = c.get(Calendar.YEAR);

				end_date = String.valueOf(year_end_date) + "-"
					+ String.valueOf(month_end_date + 1) + "-"
					+ String.valueOf(date_end_date); // yyyy-m-d
				product = "free";

				isInternetPresent = cd.isConnectingToInternet();
				// Validation runs before the connectivity check, so an invalid form shows its own
				// toast even when offline.
				if (vlidate()) {
					if (!isInternetPresent) {
						cd.show_alert(getResources().getString(
							R.string.Network_Error),
							getResources().getString(
								R.string.Network_Error_message));
					} else {
						// Register
						Register_service();
					}
				}

			}
		});

	}
	/* register service */

	private void Register_service()
	{
		// The queue is created on the first registration attempt and reused for later ones.
		// onDestroy stops it.
		if (queue == null) queue = Volley.newRequestQueue(this);
		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.processing));
		// The dialog can be dismissed by the user, while the request keeps running. Both listeners
		// dismiss it when a response or error arrives.
		progress.setCancelable(true);
		progress.setIndeterminate(false);
		progress.show();
		String url = getResources().getString(R.string.webservice_url)
			+ "?do=RegisterUser";
		// the form, password included, travels in the POST body, not in the URL
		final String form = "password="
			+ encode(pass)
			+ "&name_f="
			+ encode(f_name)
			+ "&name_l="
			+ encode(l_name)
			+ "&email="
			+ encode(e_mail)
			+ "&start_date="+start_date+"&end_date="+end_date+"&product="+product
			+ "&device_id="+android_id;
		// getBody is overridden so the encoded form becomes the raw request body. Volley's
		// StringRequest labels it as form-urlencoded by default.
		StringRequest myReq = new StringRequest(
			Method.POST, url, Register_ReqSuccessListener(),
			Register_ReqErrorListener()) {
			@Override
			public byte[] getBody()
			{
				return form.getBytes();
			}
		};
		queue.add(myReq);
	}

	// url-encodes a form parameter value
	private static String encode(String value)
	{
		// A null value is sent as the text null. If UTF-8 were unsupported, the value would be
		// sent unencoded.
		if (value == null) {
			return "null";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private Response.ErrorListener Register_ReqErrorListener()
	{
		// Network errors and HTTP failures land here. The user sees a generic retry toast and the
		// form stays filled in.
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error)
			{
				progress.dismiss();
				Toast.makeText(
					Registration_Activity.this,
					getResources().getString(R.string.failed_try),
					Toast.LENGTH_LONG).show();
				error.printStackTrace();
			}
		};
	}

	private Response.Listener<String> Register_ReqSuccessListener()
	{
		return new Response.Listener<String>() {
			@Override
			public void onResponse(String response)
			{
				progress.dismiss();
				try {
					// A body that is not JSON, or lacks ResponseMsg or ResponseCode, throws. The
					// catch below turns that into the same toast as a network error.
					JSONObject json = new JSONObject(response);
					String ResponseMsg = json.getString("ResponseMsg");
					// Only the string 1 counts as success. Any other code shows the server's
					// message and keeps the screen open.
					if (json.getString("ResponseCode")
						.equals("1")) {
						// SUCCESS
						obj_pref.set_user_emailid(email.getText()
							.toString());
						obj_pref.set_password_session(password.getText()
							.toString());
						obj_pref.set_Status(true);
						show_register_result_dialog(ResponseMsg, true);
					} else {
						// FAILED
						show_register_result_dialog(ResponseMsg, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(
						Registration_Activity.this,
						getResources().getString(R.string.failed_try),
						Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (queue != null) {
			// Stopping the queue halts its dispatchers, so requests still pending are not handled
			// after the activity is destroyed.
			queue.stop();
		}
	}

	// shows the server message; closes the screen on success
	private void show_register_result_dialog(String msg, final boolean flag)
	{
		new AlertDialog.Builder(this).setTitle(getString(R.string.app_name))
			.setMessage(msg)
			.setPositiveButton(
				android.R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The screen is closed only after a successful registration. On failure
						// the dialog just dismisses, so the user can edit and retry.
						if (flag) {
							finish();
						}
					}
				}).show();
	}

	/* validations */
	private boolean vlidate()
	{
		// Checks run in a fixed order, and the first failure shows its toast and returns false, so
		// only one message appears per click. The last name is never checked.
		if (fname.getText()
			.toString()
			.trim()
			.length() <= 0) {
			Toast.makeText(
				Registration_Activity.this,
				"First Name is required",
				Toast.LENGTH_LONG).show();
			return false;
		} else
			if (email.getText()
				.toString()
				.trim()
				.length() <= 0) {
			Toast.makeText(
				Registration_Activity.this,
				getResources().getString(R.string.enter_email),
				Toast.LENGTH_LONG).show();
			return false;
		} else
				if (!isValidEmail(email.getText())) {
			Toast.makeText(
				Registration_Activity.this,
				getResources().getString(R.string.enter_email_valid),
				Toast.LENGTH_LONG).show();
			return false;
		} else
					if (password.getText()
						.toString()
						.trim()
						.length() <= 0) {
			Toast.makeText(
				Registration_Activity.this,
				getResources().getString(R.string.password_required),
				Toast.LENGTH_LONG).show();
			return false;
		} else
						if (password.getText()
							.toString()
							.trim()
							.length() <= 3) {
			// Together with the empty check above, this sets the minimum password length to four
			// characters after trimming.
			Toast.makeText(
				Registration_Activity.this,
				getResources().getString(R.string.password_short),
				Toast.LENGTH_LONG).show();
			return false;
		} else
							if (confirm_pwd.getText()
								.toString()
								.trim()
								.length() <= 0) {
			Toast.makeText(
				Registration_Activity.this,
				getResources().getString(R.string.confrim_pass_required),
				Toast.LENGTH_LONG).show();
			return false;
		} else
								if (!checkPassword(password, confirm_pwd)) {
			Toast.makeText(
				Registration_Activity.this,
				getResources().getString(R.string.password_not_match),
				Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	// validating email id
	private boolean isValidEmail(CharSequence target)
	{
		if (target == null) {
			return false;
		} else {
			// Matching uses Android's built-in email pattern against the whole text, so
			// surrounding spaces make it fail.
			return Patterns.EMAIL_ADDRESS.matcher(target)
				.matches();
		}
	}

	// matching passwords
	private boolean checkPassword(EditText editText1, EditText editText2)
	{
		// The length test uses the untrimmed text, but the comparison trims both sides. For
		// example, abcd and abcd followed by a space count as equal.
		if ((editText1.getText()
			.length()) >= 4
			&& (editText1.getText()
				.toString()
				.trim()
				.equals(editText2.getText()
					.toString()
					.trim()))) {
			return true;
		} else {
			return false;
		}
	}

}
