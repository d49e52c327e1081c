package com.dralelor.kewltv_xbmc_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.util.IabHelper;
import com.dralelor.kewltv_xbmc_updater.activities.Buy_subscription_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.International_addon_updater_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.Login_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.TempClass;
import com.dralelor.kewltv_xbmc_updater.activities.Updater_Activity;
import com.dralelor.kewltv_xbmc_updater.service.Background_delete_Service;

import java.io.File;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Buy screen, subscriptions, the delete alarm and its service, push receivers and TempClass. */
public class BillingTest extends AppTest {

	private static final int[] BUY_VIEWS = { R.id.iv_month, R.id.iv_year, R.id.imageview_month_buy,
			R.id.imageview_year_buy, R.id.textview_month_buy, R.id.textview_year_buy, R.id.ll_month, R.id.ll_year };

	private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).getScheduledAlarms();
	}

	@Test
	public void unpaidPurchaseBuysNothing() {
		Buy_subscription_Activity a = Robolectric.buildActivity(Buy_subscription_Activity.class).setup().get();
		for (int id : BUY_VIEWS) {
			click(a, id);
		}
		assertEquals(null, alert());
		assertFalse(a.isFinishing());
	}

	@Test
	public void purchaseSendsTheNewEndDateAndOpensUpdater() throws Exception {
		account("buyer@test.example", "secret1", "2020-1-1");
		JSONObject login = service("Login", "email=buyer@test.example&password=secret1");
		UpdaterTest.pref().set_user_id(login.getString("UserId"));
		IabHelper.setTestPurchase("new_one_year_subscritpion");
		Buy_subscription_Activity a = Robolectric.buildActivity(Buy_subscription_Activity.class).setup().get();
		click(a, R.id.ll_year);
		waitFor(a::isFinishing);
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& str(R.string.subscription_one_year).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		assertEquals(Updater_Activity.class.getName(), next(a).getComponent().getClassName());
		assertEquals(LocalDate.now().plusYears(1).toString(),
				service("Login", "email=buyer@test.example&password=secret1").getString("expier_date"));
	}

	@Test
	public void subscriptionHidesBuyButtonsCancelsAlarmAndOpensTheGates() throws Exception {
		Robolectric.buildActivity(Login_Activity.class).setup();
		assertEquals(1, alarms().size());
		IabHelper.setTestPurchase("new_one_month_subscription");
		installPlayer(170000);
		UpdaterTest.pref().set_is_expire(true);
		UpdaterTest.pref().set_skip_dialog(true);
		Updater_Activity u = Robolectric.buildActivity(Updater_Activity.class).setup().get();
		assertEquals(View.INVISIBLE, u.findViewById(R.id.btn_buy_sub).getVisibility());
		assertTrue(alarms().isEmpty());
		click(u, R.id.iv_watch_kevltv);
		assertEquals("org.xbmc.kodi", next(u).getComponent().getPackageName());
		click(u, R.id.imageView1_syncro);
		assertTrue(dialog().findViewById(R.id.update_button_server) != null);
		International_addon_updater_Activity i = Robolectric.buildActivity(International_addon_updater_Activity.class).setup().get();
		assertEquals(View.INVISIBLE, i.findViewById(R.id.btn_buy_sub).getVisibility());
	}

	private static void runAlarm() {
		Robolectric.buildActivity(Login_Activity.class).setup();
		Intent alarm = shadowOf(alarms().get(0).operation).getSavedIntent();
		assertEquals(Background_delete_Service.class.getName(), alarm.getComponent().getClassName());
		Robolectric.buildService(Background_delete_Service.class, alarm).create().startCommand(0, 1);
	}

	@Test
	public void alarmDeletesPlayerDataOnlyWhenExpired() {
		new File(PLAYER, "files").mkdirs();
		runAlarm();
		assertTrue(PLAYER.exists());
		UpdaterTest.pref().set_is_expire(true);
		runAlarm();
		assertFalse(PLAYER.exists());
	}

	@Test
	public void pushReceiversListenWhileLoginIsResumed() {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(app, Login_Activity.class).putExtra("PUSH_RECEIVE_EVENT", "{}");
		ActivityController<Login_Activity> c = Robolectric.buildActivity(Login_Activity.class, start).setup();
		Intent message = new Intent(app.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE")
				.putExtra("pw_data_json_string", "{\"header\":\"h\",\"title\":\"t\"}");
		Intent register = new Intent(app.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(message).isEmpty());
		app.sendBroadcast(message);
		app.sendBroadcast(register);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(c.get().getIntent().hasExtra("PUSH_RECEIVE_EVENT"));
		c.pause();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(message).isEmpty());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(register).isEmpty());
	}

	@Test
	public void tempClassShowsNewUpdaterMenu() {
		TempClass t = Robolectric.buildActivity(TempClass.class).setup().get();
		View content = t.findViewById(android.R.id.content);
		assertEquals(str(R.string.app_name), ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
	}
}
