package com.dralelor.kewltv_xbmc_updater;

import static org.junit.Assert.assertNotNull;

import com.dralelor.kewltv_xbmc_updater.activities.Login_Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	@Test
	public void launcherOpensLoginScreen() {
		Login_Activity a = Robolectric.buildActivity(Login_Activity.class).setup().get();
		assertNotNull(a.findViewById(R.id.btnlogin));
	}
}
