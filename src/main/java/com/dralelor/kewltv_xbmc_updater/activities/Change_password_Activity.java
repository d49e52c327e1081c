/*
 * Lets a signed-in user change their password. On submit the three fields are read, checked
 * locally by vlidate, then posted as a form to the ChangePassword web service along with the email
 * stored in Store_pref. The JSON reply decides the outcome: ResponseCode "1" shows the server
 * message and closes the screen, and any other code shows the message and stays. One Volley queue
 * is created on the first submit and stopped in onDestroy.
 */
package com.dralelor.kewltv_xbmc_updater.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.dralelor.kewltv_xbmc_updater.R;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;
import com.dralelor.kewltv_xbmc_updater.util.Util;

import org.json.JSONObject;

public class Change_password_Activity extends Activity {

	EditText old_pwd, new_pwd, confirm_pwd;
	String response_forgot;
	ImageView submit;
	ProgressDialog progress;
	RequestQueue queue;
	Store_pref obj_pref;
	/**
	 * Loaded once in onCreate from preferences and sent as the account identifier.
	 */
	String email = "";
	String str_old_pwd, str_new_pwd, str_cnfrm_pwd;

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString(
				R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
				|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
		if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
				|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_change_password);

		old_pwd = (EditText) findViewById(R.id.edt_old);
		new_pwd = (EditText) findViewById(R.id.edt_new);
		confirm_pwd = (EditText) findViewById(R.id.edt_confirm);
		submit = (ImageView) findViewById(R.id.btn_change);
		obj_pref = new Store_pref(this);

		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.processing));
		// Cancelable, so the user can close it early; the listeners still dismiss it when a reply
		// or error arrives.
		progress.setCancelable(true);
		progress.setIndeterminate(false);

		email = obj_pref.get_user_emailid();

		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The raw text is captured before validation. vlidate checks trimmed lengths but
				// compares these untrimmed strings, so trailing spaces must match between new and
				// confirm.
				str_old_pwd = old_pwd.getText().toString();
				str_new_pwd = new_pwd.getText().toString();
				str_cnfrm_pwd = confirm_pwd.getText().toString();

				if (vlidate()) {
					change_pwd_service();
				}

			}
		});
	}

	// Change password service
	private void change_pwd_service() {
		// Created lazily and reused on later submits, so repeated taps share one queue.
		if (queue == null) queue = Volley.newRequestQueue(this);

		progress.show();
		String url = getString(R.string.webservice_url) + "?do=ChangePassword";
		// the passwords travel in the POST body, not in the URL
		final String form = "email=" + Uri.encode(email)
				+ "&password=" + Uri.encode(str_old_pwd) + "&newpassword=" + Uri.encode(str_new_pwd)
				+ "&confirmnewpassword=" + Uri.encode(str_cnfrm_pwd);

		StringRequest myReq = new StringRequest(Method.POST, url,
				change_pwd_ReqSuccessListener(), change_pwd_ReqErrorListener()) {
			// Overriding getBody sends the prepared form string as the request body.
			// String.getBytes with no argument uses the platform default charset.
			@Override
			public byte[] getBody() {
				return form.getBytes();
			}
		};

		queue.add(myReq);
	}

	// Validation for change password
	private boolean vlidate() {
		// The checks run in order, and the first one that fails shows its toast. First the old
		// password and then the new one must each be longer than three characters after trimming
		// ("abc" fails, "abcd" passes). Finally the new password must equal the confirmation.
		boolean flag = false;
		if (old_pwd.getText().toString().trim().length() <= 3) {
			Toast.makeText(this,
					getResources().getString(R.string.old_pass_blank),
					Toast.LENGTH_LONG).show();
		} else if (new_pwd.getText().toString().trim().length() <= 3) {
			Toast.makeText(this,
					getResources().getString(R.string.pass_enter),
					Toast.LENGTH_LONG).show();
		} else if (!str_new_pwd.equals(str_cnfrm_pwd)) {
			Toast.makeText(this,
					getResources().getString(R.string.pass_confirm),
					Toast.LENGTH_LONG).show();
		} else {
			flag = true;
		}
		return flag;
	}

	private ErrorListener change_pwd_ReqErrorListener() {
		return new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				progress.dismiss();
				Toast.makeText(Change_password_Activity.this,
						getResources().getString(R.string.failed_try),
						Toast.LENGTH_LONG).show();

				error.printStackTrace();
			}
		};
	}

	private Listener<String> change_pwd_ReqSuccessListener() {
		return new Listener<String>() {

			@Override
			public void onResponse(String response) {

				progress.dismiss();
				String ResponseCode;
				String ResponseMsg;
				try {
					JSONObject json = new JSONObject(response);
					// getString throws if either key is missing; the catch then shows the generic
					// failure toast instead of a server message.
					ResponseMsg = json.getString("ResponseMsg");
					ResponseCode = json.getString("ResponseCode");

					if (ResponseCode.equals("1")) {
						Toast.makeText(Change_password_Activity.this,
								ResponseMsg, Toast.LENGTH_LONG).show();

						finish();

					} else {
						Toast.makeText(Change_password_Activity.this,
								ResponseMsg, Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Change_password_Activity.this,
							getResources().getString(R.string.failed_try),
							Toast.LENGTH_LONG).show();
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// queue stays null if submit was never pressed, so there is nothing to stop.
		if (queue != null) {
			queue.stop();
		}
	}

}
