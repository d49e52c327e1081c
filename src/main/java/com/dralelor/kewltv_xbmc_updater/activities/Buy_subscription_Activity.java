/*
 * Lets the user buy a monthly, six-monthly or yearly subscription through Google Play in-app
 * billing, then reports the new end date to the server. onCreate builds an IabHelper from the
 * public key resource and starts its asynchronous setup. It then wires every month or year view to
 * launchPurchaseFlow with the shared RC_REQUEST code and mPurchaseFinishedListener. Play's result
 * comes back through onActivityResult, which passes it to the helper, and the helper then calls
 * the listener. On success the listener marks the stored account as not expired, cancels the
 * background delete alarm, computes end_date and sends it with Volley; a server ResponseCode of
 * "1" opens Updater_Activity.
 */
package com.dralelor.kewltv_xbmc_updater.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.dralelor.kewltv_xbmc_updater.R;
import com.dralelor.kewltv_xbmc_updater.service.Background_delete_Service;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;
import com.dralelor.kewltv_xbmc_updater.util.Util;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Buy_subscription_Activity extends Activity {

	TextView mTextViewMonthBuy, mTextViewYearBuy;
	ImageView mImageViewMonthBuy, mImageViewMYearBuy;
	LinearLayout mLinearLayoutMonth, mLinearLayoutYear;
	ImageView iv_month, iv_year;
	Store_pref obj_pref;
	ProgressDialog progress;

	IabHelper mHelper;
	/**
	 * Set by the purchase listener; the six-month branch also sets mSubscribedTo_1_month.
	 */
	boolean mSubscribedTo_1_month = false;
	boolean mSubscribedTo_1_year = false;
	/**
	 * Year-month-day string with unpadded month and day. It is cleared in onCreate, filled by the
	 * purchase listener, and read by call_login_service when the request URL is built.
	 */
	String end_date = "";

	static final String TAG = "XBMC purchase";

	// One month subscription SKU for our products.
	static final String SKU_MONTH = "new_one_month_subscription";
	// One year subscription SKU for our products.
	static final String SKU_YEAR = "new_one_year_subscritpion";
	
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
		super.onCreate(savedInstanceState);
		// Small and normal screens lock to portrait and every other size locks to landscape; the
		// size name is compared case-insensitively.
		if (Util.getSizeName(getApplicationContext()).equalsIgnoreCase("normal")
				|| Util.getSizeName(getApplicationContext()).equalsIgnoreCase("small")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_subscription_kodi);

		obj_pref = new Store_pref(getApplicationContext());
		mTextViewMonthBuy = (TextView) findViewById(R.id.textview_month_buy);
		mTextViewYearBuy = (TextView) findViewById(R.id.textview_year_buy);
		mImageViewMonthBuy = (ImageView) findViewById(R.id.imageview_month_buy);
		mImageViewMYearBuy = (ImageView) findViewById(R.id.imageview_year_buy);

		progress = new ProgressDialog(this);
		progress.setMessage(getResources().getString(R.string.processing));
		// Not cancelable, so the user can't close it while the update request is in flight; only
		// the two Volley listeners dismiss it.
		progress.setCancelable(false);
		progress.setIndeterminate(false);

		String base64EncodedPublicKey = getString(R.string.base64EncodedPublicKey);

		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		end_date = "";
		// Setup runs asynchronously; this listener only checks whether the helper was disposed,
		// and nothing here holds back the purchase views until setup finishes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
				} else {
					// Have we been disposed of in the meantime? If so, quit.
					if (mHelper == null)
						return;
				}
			}
		});

		mLinearLayoutMonth = (LinearLayout) findViewById(R.id.ll_month);
		mLinearLayoutYear = (LinearLayout) findViewById(R.id.ll_year);

		iv_month = (ImageView) findViewById(R.id.iv_month);
		iv_year = (ImageView) findViewById(R.id.iv_year);

		// Eight click targets start the same flow, four for SKU_MONTH and four for SKU_YEAR. Each
		// passes an empty payload and RC_REQUEST, so the result returns through onActivityResult
		// to the helper.
		iv_month.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_MONTH, "subs",
						RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		});

		iv_year.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_YEAR, "subs", RC_REQUEST,
						mPurchaseFinishedListener, payload);
			}
		});

		mImageViewMonthBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_MONTH, "subs",
						RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		});

		mTextViewMonthBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_MONTH, "subs",
						RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		});

		mLinearLayoutMonth.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_MONTH, "subs",
						RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		});

		mLinearLayoutYear.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_YEAR, "subs", RC_REQUEST,
						mPurchaseFinishedListener, payload);
			}
		});

		mImageViewMYearBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_YEAR, "subs", RC_REQUEST,
						mPurchaseFinishedListener, payload);
			}
		});

		mTextViewYearBuy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String payload = "";
				mHelper.launchPurchaseFlow(Buy_subscription_Activity.this,
						SKU_YEAR, "subs", RC_REQUEST,
						mPurchaseFinishedListener, payload);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			// Nulling mHelper after dispose is the signal that the purchase callback and
			// onActivityResult test to tell that the activity is gone.
			mHelper.dispose();
			mHelper = null;
		}
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (mHelper == null)
				return;

			if (result.isFailure()) {
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				return;
			}

			if (result.isSuccess()) {
				if (purchase.getSku().equals(SKU_MONTH)) {
					alert(getResources().getString(
							R.string.subscription_one_month));
					mSubscribedTo_1_month = true;
					Store_pref mStore_pref = new Store_pref(
							Buy_subscription_Activity.this);
					mStore_pref.set_is_expire(true);
					stop_background_service();

					// Calendar.MONTH is zero-based, so adding 2 gives next month in 1-based form:
					// for emonth=2, edate=15 in year Y, end_date becomes "Y-4-15".
					Calendar c = Calendar.getInstance();
					int edate = c.get(Calendar.DATE);
					int emonth = c.get(Calendar.MONTH);
					int eyear = c.get(Calendar.YEAR);
					end_date = String.valueOf(eyear) + "-"
							+ String.valueOf(emonth + 2) + "-"
							+ String.valueOf(edate);
					call_login_service();
				} else if (purchase.getSku().equals(SKU_SIXMONTH)) {
					alert(getResources().getString(
							R.string.subscription_six_month));
					mSubscribedTo_1_month = true;
					Store_pref mStore_pref = new Store_pref(
							Buy_subscription_Activity.this);
					mStore_pref.set_is_expire(true);
					stop_background_service();

					Calendar c = Calendar.getInstance();
					int edate = c.get(Calendar.DATE);
					int emonth = c.get(Calendar.MONTH);
					int eyear = c.get(Calendar.YEAR);
					// Six months ahead rolls over into the next year from July on
					if (emonth > 5) {
						int date = emonth + 1 - 6;
						end_date = String.valueOf(eyear + 1) + "-"
								+ String.valueOf(date) + "-"
								+ String.valueOf(edate);
						System.out.println("a date " + end_date);
					} else {
						end_date = String.valueOf(eyear) + "-"
								+ String.valueOf(emonth + 7) + "-"
								+ String.valueOf(edate);
						System.out.println("a date " + end_date);
					}
					call_login_service();
				} else if (purchase.getSku().equals(SKU_YEAR)) {
					alert(getResources().getString(
							R.string.subscription_one_year));
					mSubscribedTo_1_year = true;
					Store_pref mStore_pref = new Store_pref(
							Buy_subscription_Activity.this);
					mStore_pref.set_is_expire(true);
					stop_background_service();
					Calendar c = Calendar.getInstance();
					int edate = c.get(Calendar.DATE);
					int emonth = c.get(Calendar.MONTH);
					int eyear = c.get(Calendar.YEAR);
					// emonth+1 is the current month in 1-based form, so the end is the same day a
					// year on: emonth=2, edate=15 gives "(Y+1)-3-15".
					end_date = String.valueOf(eyear + 1) + "-"
							+ String.valueOf(emonth + 1) + "-"
							+ String.valueOf(edate);
					call_login_service();
				}
			}
		}
	};

	void complain(String message) {
		// Prefixes the message with the error string resource and shows it through alert.
		alert("" + getResources().getString(R.string.error) + message
				+ "");
	}

	void alert(String message) {
		// The neutral OK button has a null listener, so pressing it only closes the dialog.
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		/*
		 * TODO: verify that the developer payload of the purchase is correct.
		 * It will be the same one that you sent when initiating the purchase.
		 * 
		 * WARNING: Locally generating a random string when starting a purchase
		 * and verifying it here might seem like a good approach, but this will
		 * fail in the case where the user purchases an item on one device and
		 * then uses your app on a different device, because on the other device
		 * you will not have access to the random string you originally
		 * generated.
		 * 
		 * So a good developer payload has these characteristics:
		 * 
		 * 1. If two different users purchase an item, the payload is different
		 * between them, so that one user's purchase can't be replayed to
		 * another user.
		 * 
		 * 2. The payload must be such that you can verify it even when the app
		 * wasn't the one who initiated the purchase flow (so that items
		 * purchased by the user on one device work on other devices owned by
		 * the user).
		 * 
		 * Using your own server to store and verify developer payloads across
		 * app installations is recommended.
		 */

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// Once onDestroy has run, results are dropped, and super is not called either.
		if (mHelper == null)
			return;

		// handleActivityResult returns false for results that aren't the billing request; only
		// those reach the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void stop_background_service() {
		// AlarmManager.cancel removes alarms whose intent matches this one, so this service intent
		// and request code 0 must stay in line with wherever the alarm is scheduled.
		Intent intent = new Intent(this, Background_delete_Service.class);
		PendingIntent sender = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}

	// Sends the new subscription end date to the server
	private void call_login_service() {

		RequestQueue queue = Volley.newRequestQueue(this);
		// Shown before the request is queued and dismissed by whichever listener answers.
		progress.show();

		// end_date must already have been set by the purchase listener; if it is still empty, the
		// request goes out with an empty edate.
		String url = "http://service.example/kewltv_android/action1.php"
				+ "?do=Update_subscription&user_id=" + obj_pref.get_user_id()
				+ "&edate=" + end_date;

		StringRequest myReq = new StringRequest(Method.GET, url,
				Login_ReqSuccessListener(), Login_ReqErrorListener());

		queue.add(myReq);
	}

	private Listener<String> Login_ReqSuccessListener() {
		return new Listener<String>() {
			// Fields of the listener object, overwritten by each response.
			String code, msg, userid;

			@Override
			public void onResponse(String response) {

				progress.dismiss();
				try {
					// getString throws if any of the three keys is missing. A reply without UserId
					// is therefore handled like malformed JSON: the trace is logged and nothing
					// else happens.
					JSONObject json = new JSONObject(response);
					code = json.getString("ResponseCode");
					msg = json.getString("ResponseMsg");
					userid = json.getString("UserId");
					System.out.println("userid " + userid);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				// Only ResponseCode "1" moves on, starting Updater_Activity and finishing this
				// screen. Any other code leaves the user here with the dialog closed and no
				// message.
				if (code.equals("1")) {
					try {
						Intent i = new Intent(Buy_subscription_Activity.this,
								Updater_Activity.class);
						startActivity(i);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	private ErrorListener Login_ReqErrorListener() {
		return new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// A network or HTTP failure closes the dialog and shows the generic retry toast;
				// the purchase itself is not undone.
				progress.dismiss();
				Toast.makeText(
						Buy_subscription_Activity.this,
						getResources().getString(R.string.failed_try),
						Toast.LENGTH_LONG).show();

				error.printStackTrace();
			}
		};
	}

	/**
	 * Passed to every launchPurchaseFlow call, so the helper recognises this request code when
	 * onActivityResult forwards it.
	 */
	static final int RC_REQUEST = 10001; // arbitrary request code for the
											// purchase
	static final String SKU_SIXMONTH = "new_six_month_subscritpion";
}
