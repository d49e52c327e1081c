package com.dralelor.kewltv_xbmc_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioButton;

import com.dralelor.kewltv_xbmc_updater.activities.Buy_subscription_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.International_addon_updater_Activity;
import com.dralelor.kewltv_xbmc_updater.database.tbl_update_log_database;
import com.dralelor.kewltv_xbmc_updater.domain.items.udater_file_gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

public class InternationalTest extends AppTest {

	private static International_addon_updater_Activity start(int player, String... updated) {
		installPlayer(player);
		UpdaterTest.pref().set_user_id("7");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), International_addon_updater_Activity.class);
		if (updated.length > 0) {
			udater_file_gson answer = new udater_file_gson();
			answer.status = "true";
			answer.result = new ArrayList<udater_file_gson.result>();
			for (String id : updated) {
				udater_file_gson.result r = new udater_file_gson.result();
				r.update_status = "true";
				r.update_file_id = id;
				answer.result.add(r);
			}
			i.putExtra("result", answer);
		}
		return Robolectric.buildActivity(International_addon_updater_Activity.class, i).setup().get();
	}

	private static boolean checked(International_addon_updater_Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	@Test
	public void pickingAnAddonUnchecksThePreviousOne() {
		International_addon_updater_Activity a = start(170000);
		click(a, R.id.radiobtn_Arabic);
		click(a, R.id.radiobtn_Portugues);
		assertTrue(checked(a, R.id.radiobtn_Portugues));
		assertFalse(checked(a, R.id.radiobtn_Arabic));
		assertEquals("16", a.findViewById(R.id.radiobtn_Portugues).getTag());
	}

	@Test
	public void syncUnpacksThePickedAddonLogsItAndHidesItsMarker() throws Exception {
		catalogue("5", "pw5", "addons/greek/addon.xml", "greek");
		International_addon_updater_Activity a = start(170000, "5");
		assertTrue(visible(a, R.id.iv_new5));
		click(a, R.id.radiobtn_Greek);
		click(a, R.id.imageView1_syncro);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		assertTrue(read(new File(PLAYER, "addons/greek/addon.xml")).startsWith("greek"));
		assertEquals("5", UpdaterTest.log().get(0).get_update_file_id());
		assertFalse(visible(a, R.id.iv_new5));
	}

	@Test
	public void unpackStopsAtAnEntryOutsideThePlayerFolder() throws Exception {
		catalogue("6", "pw6", "ok.txt", "ok", "../escaped.txt", "evil");
		International_addon_updater_Activity a = start(170000);
		click(a, R.id.radiobtn_Russian);
		click(a, R.id.imageView1_syncro);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.updating_failed_xbmc)));
		assertFalse(new File(PLAYER.getParentFile(), "escaped.txt").exists());
		assertFalse(new File(PLAYER, "ok.txt").exists());
		assertTrue(UpdaterTest.log().isEmpty());
	}

	@Test
	public void failedDownloadAfterOneThatWorkedShowsFailure() throws Exception {
		catalogue("9", "pw9", "d.txt", "d");
		International_addon_updater_Activity a = start(170000);
		click(a, R.id.radiobtn_Spanish);
		click(a, R.id.imageView1_syncro);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		click(a, R.id.radiobtn_Arabic);
		click(a, R.id.imageView1_syncro);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.updating_failed_xbmc)));
		// the service can't answer the link request: its catalogue can't be read
		Files.write(new File(CATALOGUE, "catalogue.txt").toPath(), new byte[] { (byte) 0xff, '\n' });
		delete(PLAYER);
		click(a, R.id.imageView1_syncro);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.updating_failed_xbmc)));
		assertFalse(new File(PLAYER, "d.txt").exists());
	}

	@Test
	public void syncGatesOnSelectionVersionSpaceAndNetwork() {
		International_addon_updater_Activity a = start(170000);
		click(a, R.id.imageView1_syncro);
		assertEquals(str(R.string.select_addon), toast());
		a = start(155000);
		click(a, R.id.radiobtn_Arabic);
		click(a, R.id.imageView1_syncro);
		assertEquals(str(R.string.xbmc_application_not_installed_gotham_message), alert());
		ShadowStatFs.registerStats(SDCARD, 1000, 10, 10);
		a = start(170000);
		click(a, R.id.radiobtn_Arabic);
		click(a, R.id.imageView1_syncro);
		assertEquals(str(R.string.free_space_dialog), alert());
		noNetwork();
		a = start(170000);
		click(a, R.id.imageView1_syncro);
		assertEquals(str(R.string.check_internet), alert());
	}

	@Test
	public void markersShowForTheUpdatersResultAndTheOwnLogSend() throws Exception {
		International_addon_updater_Activity a = start(170000, "4", "16");
		assertTrue(visible(a, R.id.iv_new4));
		assertTrue(visible(a, R.id.iv_new16));
		assertFalse(visible(a, R.id.iv_new10));

		catalogue("10", "pw", "c.txt", "c");
		new tbl_update_log_database(RuntimeEnvironment.getApplication())
				.insert_update_log("7", "10", "2000-01-01", "00:00:00", "2000-01-01", "00:00:00");
		International_addon_updater_Activity b = start(170000);
		waitFor(() -> visible(b, R.id.iv_new10));
		assertTrue(UpdaterTest.text(dialog().findViewById(R.id.tv_update_text)).contains("item10.zip"));
	}

	@Test
	public void buyAndBackWaitWhileADownloadRuns() throws Exception {
		catalogue("7", "pw7", "b.txt", "b");
		International_addon_updater_Activity a = start(170000);
		click(a, R.id.btn_buy_sub);
		assertEquals(Buy_subscription_Activity.class.getName(), next(a).getComponent().getClassName());
		click(a, R.id.radiobtn_British);
		click(a, R.id.imageView1_syncro);
		click(a, R.id.btn_back);
		assertEquals(str(R.string.async_status_verify_message), alert());
		click(a, R.id.btn_buy_sub);
		assertEquals(null, next(a));
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		click(a, R.id.btn_back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void backKeyAsksToStopOrCancel() {
		International_addon_updater_Activity a = start(170000);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(str(R.string.stop_task_msg), alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}
}
