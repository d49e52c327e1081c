/*
 * Drives Login_Activity under Robolectric: each test builds a fresh activity, types into its
 * fields and clicks its buttons with helpers inherited from AppTest, then checks the outcome.
 * Accounts are first registered through account() with an end date either far ahead or already
 * past, and that date decides whether the login counts as expired. Results are read from the next
 * started intent, from Store_pref and the preferences file, and from the latest alert or toast.
 * Answers that need the service are awaited with waitFor, while checks the screen makes itself are
 * asserted straight after the click.
 */
package com.dralelor.kewltv_xbmc_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;

import com.dralelor.kewltv_xbmc_updater.activities.Login_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.Registration_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.Updater_Activity;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTest {

	private static Login_Activity start() {
		// setup() takes the activity through create, start and resume, so its views and any
		// start-up dialog exist on return.
		return Robolectric.buildActivity(Login_Activity.class).setup().get();
	}

	/**
	 * Types the email into R.id.txtpwd and the password into R.id.txtpassword, clicks btnlogin and
	 * returns at once, so callers wait for any answer themselves.
	 */
	private static Login_Activity login(String email, String password) {
		Login_Activity a = start();
		type(a, R.id.txtpwd, email);
		type(a, R.id.txtpassword, password);
		click(a, R.id.btnlogin);
		return a;
	}

	private static Store_pref pref() {
		return new Store_pref(RuntimeEnvironment.getApplication());
	}

	@Test
	public void launcherOpensLoginScreen() {
		assertNotNull(start().findViewById(R.id.btnlogin));
	}

	@Test
	public void validLoginOpensUpdater() throws Exception {
		// An end date far in the future gives an account that is not expired; the expired test
		// uses one in the past.
		account("valid@test.example", "secret1", "2099-1-1");
		Login_Activity a = login("valid@test.example", "secret1");
		waitFor(a::isFinishing);
		assertEquals(Updater_Activity.class.getName(), next(a).getComponent().getClassName());
		assertFalse(pref().get_is_expire());
		assertFalse(pref().get_user_id().isEmpty());
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("xbmc_updater_pref", Context.MODE_PRIVATE);
		assertEquals("free", p.getString("product_status", null));
	}

	@Test
	public void expiredLoginDeletesPlayerDataAndOpensUpdater() throws Exception {
		account("expired@test.example", "secret1", "2020-1-1");
		// Creates a player folder first, so its removal on an expired login can be seen.
		new java.io.File(PLAYER, "files").mkdirs();
		Login_Activity a = login("expired@test.example", "secret1");
		// Both conditions are awaited together, so the folder check does not depend on which of
		// the two steps finishes first.
		waitFor(() -> a.isFinishing() && !PLAYER.exists());
		assertTrue(pref().get_is_expire());
		assertEquals(Updater_Activity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void refusedLoginsStayWithTheirMessage() throws Exception {
		account("wrong@test.example", "secret1", "2099-1-1");
		Login_Activity a = login("wrong@test.example", "other1");
		// This refusal comes from the service, so it is awaited; the two checks below expect their
		// toast right after the click, with no wait.
		waitFor(() -> "Invalid email or password".equals(alert()));
		assertFalse(a.isFinishing());

		login("not-an-email", "secret1");
		assertEquals(str(R.string.enter_email_valid), toast());
		login("wrong@test.example", "");
		assertEquals(str(R.string.username_password), toast());
	}

	@Test
	public void noNetworkShowsNetworkErrorUntilItReturns() throws Exception {
		account("nonet@test.example", "secret1", "2099-1-1");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after noNetwork().
		NetworkInfo up = cm.getActiveNetworkInfo();
		noNetwork();
		Login_Activity a = start();
		assertEquals(str(R.string.Network_Error_message), alert());
		type(a, R.id.txtpwd, "nonet@test.example");
		type(a, R.id.txtpassword, "secret1");
		// Clears the alert raised at start, so the check below passes only if the click itself
		// raised a new network error.
		ShadowAlertDialog.reset();
		click(a, R.id.btnlogin);
		assertEquals(str(R.string.Network_Error_message), alert());
		// With the network back, the same click must now get through and close the screen.
		shadowOf(cm).setActiveNetworkInfo(up);
		click(a, R.id.btnlogin);
		waitFor(a::isFinishing);
	}

	@Test
	public void rememberMeFillsInTheNextStart() throws Exception {
		account("remember@test.example", "secret1", "2099-1-1");
		Login_Activity a = start();
		// Clicking the label is expected to tick the checkbox too.
		click(a, R.id.label_remember_me);
		assertTrue(((CheckBox) a.findViewById(R.id.checkBox1_remember_me)).isChecked());
		type(a, R.id.txtpwd, "remember@test.example");
		type(a, R.id.txtpassword, "secret1");
		click(a, R.id.btnlogin);
		waitFor(a::isFinishing);
		Login_Activity again = start();
		assertEquals("remember@test.example", text(again, R.id.txtpwd));
		assertEquals("secret1", text(again, R.id.txtpassword));

		// Unticking remember me before this login must clear the stored status and leave the
		// password empty on the next start.
		click(again, R.id.checkBox1_remember_me);
		click(again, R.id.btnlogin);
		waitFor(again::isFinishing);
		assertFalse(pref().get_Status());
		assertEquals("", text(start(), R.id.txtpassword));
	}

	@Test
	public void forgotPasswordShowsTheServiceAnswer() throws Exception {
		Login_Activity a = start();
		// With forgot_edt empty, the click only prompts for an email; the account is registered
		// afterwards, before the request that reaches the service.
		click(a, R.id.forgot_pwd);
		assertEquals(str(R.string.enter_email), toast());
		account("forgot@test.example", "secret1", "2099-1-1");
		type(a, R.id.forgot_edt, "forgot@test.example");
		click(a, R.id.forgot_pwd);
		// startsWith, because the service's message ends with the email address.
		waitFor(() -> toast().startsWith("Password reset"));
	}

	@Test
	public void registerOpensRegistration() {
		Login_Activity a = start();
		click(a, R.id.btnregister);
		Intent i = next(a);
		assertEquals(Registration_Activity.class.getName(), i.getComponent().getClassName());
	}
}
