package com.dralelor.kewltv_xbmc_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dralelor.kewltv_xbmc_updater.activities.Change_password_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.Registration_Activity;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registration and change password against the stand-in service. */
public class AccountTest extends AppTest {

	private static Registration_Activity register(String first, String email, String pass, String confirm) {
		Registration_Activity a = Robolectric.buildActivity(Registration_Activity.class).setup().get();
		type(a, R.id.fname_edt, first);
		type(a, R.id.email_edt, email);
		type(a, R.id.pass_edt, pass);
		type(a, R.id.repass_edt, confirm);
		click(a, R.id.create_acc_btn);
		return a;
	}

	@Test
	public void registrationSavesCredentialsAndClosesOnOk() throws Exception {
		Registration_Activity a = register("Ann", "new@test.example", "secret1", "secret1");
		waitFor(() -> "Registration successful".equals(alert()));
		Store_pref pref = new Store_pref(RuntimeEnvironment.getApplication());
		assertEquals("new@test.example", pref.get_user_emailid());
		assertEquals("secret1", pref.get_password_session());
		assertTrue(pref.get_Status());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(a::isFinishing);
	}

	@Test
	public void takenEmailIsRefused() throws Exception {
		account("taken@test.example", "secret1", "2099-1-1");
		Registration_Activity a = register("Ann", "taken@test.example", "secret1", "secret1");
		waitFor(() -> "This email is already registered".equals(alert()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(a.isFinishing());
	}

	@Test
	public void registrationValidatesEachFieldInTurn() {
		register("", "", "", "");
		assertEquals("First Name is required", toast());
		register("Ann", "", "", "");
		assertEquals(str(R.string.enter_email), toast());
		register("Ann", "ann", "", "");
		assertEquals(str(R.string.enter_email_valid), toast());
		register("Ann", "ann@test.example", "", "");
		assertEquals(str(R.string.password_required), toast());
		register("Ann", "ann@test.example", "abc", "");
		assertEquals(str(R.string.password_short), toast());
		register("Ann", "ann@test.example", "abcd", "");
		assertEquals(str(R.string.confrim_pass_required), toast());
		register("Ann", "ann@test.example", "abcd", "abce");
		assertEquals(str(R.string.password_not_match), toast());
		assertEquals(null, alert());
	}

	private static Change_password_Activity change(String email, String old, String pass, String confirm) {
		new Store_pref(RuntimeEnvironment.getApplication()).set_user_emailid(email);
		Change_password_Activity a = Robolectric.buildActivity(Change_password_Activity.class).setup().get();
		type(a, R.id.edt_old, old);
		type(a, R.id.edt_new, pass);
		type(a, R.id.edt_confirm, confirm);
		click(a, R.id.btn_change);
		return a;
	}

	@Test
	public void changePasswordRefusesWrongOldPasswordAndClosesOnSuccess() throws Exception {
		account("change@test.example", "secret1", "2099-1-1");
		Change_password_Activity a = change("change@test.example", "wrong1", "secret2", "secret2");
		waitFor(() -> "Old password is wrong".equals(toast()));
		assertFalse(a.isFinishing());
		Change_password_Activity b = change("change@test.example", "secret1", "secret2", "secret2");
		waitFor(b::isFinishing);
		assertEquals("Password changed", toast());
		change("change@test.example", "secret1", "secret3", "secret3");
		waitFor(() -> "Old password is wrong".equals(toast()));
	}

	@Test
	public void changePasswordValidatesEachFieldInTurn() {
		change("v@test.example", "abc", "", "");
		assertEquals(str(R.string.old_pass_blank), toast());
		change("v@test.example", "abcd", "abc", "");
		assertEquals(str(R.string.pass_enter), toast());
		Change_password_Activity a = change("v@test.example", "abcd", "abcde", "abcdf");
		assertEquals(str(R.string.pass_confirm), toast());
		assertFalse(a.isFinishing());
	}
}
