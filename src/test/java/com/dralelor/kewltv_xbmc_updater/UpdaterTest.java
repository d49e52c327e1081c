/*
 * Drives Updater_Activity under Robolectric, mostly through start(), which sets up the player,
 * skips the memory-space dialog and stores member id 7. A sync is a radio choice, then a click on
 * the sync image, then a pick of server or local source in the dialog that opens. Its end shows in
 * tv_up as update_complete or as a failure text, which waitFor awaits. What the service offers is
 * set with catalogue() and serve() before the sync, and log() reads back the rows the sync wrote.
 * Other tests cover the gates in front of a sync and the watch, fix, clean, menu and exit buttons.
 */
package com.dralelor.kewltv_xbmc_updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.dralelor.kewltv_xbmc_updater.activities.Buy_subscription_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.Change_password_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.International_addon_updater_Activity;
import com.dralelor.kewltv_xbmc_updater.activities.Updater_Activity;
import com.dralelor.kewltv_xbmc_updater.database.tbl_update_log_database;
import com.dralelor.kewltv_xbmc_updater.domain.items.updater_file_from_server_getter_setter;
import com.dralelor.kewltv_xbmc_updater.util.Store_pref;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

public class UpdaterTest extends AppTest {

	static Store_pref pref() {
		return new Store_pref(RuntimeEnvironment.getApplication());
	}

	static List<updater_file_from_server_getter_setter> log() {
		// Reads the update log table from the app's database, so tests see the rows a sync wrote.
		return new tbl_update_log_database(RuntimeEnvironment.getApplication()).get_update_log();
	}

	/**
	 * A positive player value goes to installPlayer and 0 skips that call; skip_dialog keeps the
	 * memory-space dialog away, and user id 7 is the member id that later shows up in the log.
	 */
	private static Updater_Activity start(int player) {
		if (player > 0) {
			installPlayer(player);
		}
		pref().set_skip_dialog(true);
		pref().set_user_id("7");
		return Robolectric.buildActivity(Updater_Activity.class).setup().get();
	}

	/**
	 * The radio must be set before the sync image is clicked, because the source button is then
	 * taken from the dialog that this click opens.
	 */
	private static void sync(Updater_Activity a, int radio, int source) {
		a.findViewById(radio).performClick();
		click(a, R.id.imageView1_syncro);
		dialog().findViewById(source).performClick();
	}

	private static int image(Updater_Activity a) {
		// Returns the resource id the install image's drawable was created from, so it can be
		// compared with R.drawable values.
		return shadowOf(((ImageView) a.findViewById(R.id.iv_install)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void memorySpaceDialogShowsUntilSkipped() {
		installPlayer(170000);
		// Built without start(), so skip_dialog is not set and the memory-space dialog appears.
		Robolectric.buildActivity(Updater_Activity.class).setup();
		Dialog d = dialog();
		assertEquals(str(R.string.space_dialog_msg), ((android.widget.TextView) d.findViewById(R.id.tv_msg)).getText().toString());
		((CheckBox) d.findViewById(R.id.skip)).setChecked(true);
		d.findViewById(R.id.btn_ok_dialog_memory).performClick();
		assertFalse(d.isShowing());
		// Forgets the dialog above, so assertNull below only sees a dialog raised by the second
		// launch.
		ShadowDialog.reset();
		Robolectric.buildActivity(Updater_Activity.class).setup();
		assertNull(dialog());
	}

	@Test
	public void installStateFollowsThePlayersVersion() {
		// With no installPlayer call the player counts as missing; 152000 is expected to give the
		// gotham message and 170000 the installed state.
		Updater_Activity a = start(0);
		assertEquals(R.drawable.false1, image(a));
		assertEquals(str(R.string.xbmc_application_not_installed_message), alert());
		a = start(152000);
		assertEquals(str(R.string.xbmc_application_not_installed_gotham_message), alert());
		assertEquals(str(R.string.click_media_install), text(a, R.id.tv_install));
		a = start(170000);
		assertEquals(R.drawable.true1, image(a));
		assertEquals(str(R.string.click_media_installed), text(a, R.id.tv_install));
	}

	@Test
	public void syncFromServerCleansUnzipsAndLogs() throws Exception {
		catalogue("2", "pw2", "files/.kodi/userdata/new.txt", "fresh");
		// A stray folder that a main install is expected to wipe before it unzips.
		new File(PLAYER, "old").mkdirs();
		Updater_Activity a = start(170000);
		sync(a, R.id.rb_install_main, R.id.update_button_server);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		assertTrue(read(new File(PLAYER, "files/.kodi/userdata/new.txt")).startsWith("fresh"));
		assertFalse(new File(PLAYER, "old").exists());
		assertEquals("2", log().get(0).get_update_file_id());
		assertEquals("7", log().get(0).get_member_id());
	}

	@Test
	public void syncOfItemThreeUnzipsWithoutCleaningAndUpdatesItsLogRow() throws Exception {
		catalogue("3", "pw3", "skin.txt", "one");
		new File(PLAYER, "old").mkdirs();
		Updater_Activity a = start(170000);
		sync(a, R.id.rb_skin, R.id.update_button_server);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		// Unlike the item 2 sync, this one leaves the stray folder in place.
		assertTrue(new File(PLAYER, "old").exists());
		assertTrue(read(new File(PLAYER, "skin.txt")).startsWith("one"));
		catalogue("3", "pw3", "skin.txt", "two");
		sync(a, R.id.rb_skin, R.id.update_button_server);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		assertTrue(read(new File(PLAYER, "skin.txt")).startsWith("two"));
		// The second sync of item 3 updates its log row instead of adding one, so one row remains.
		assertEquals(1, log().size());
	}

	/**
	 * Returns the first five characters, or null on any failure, so it can be polled before the
	 * file exists; "local" is exactly five characters long.
	 */
	static String readQuietly(File f) {
		try {
			return read(f).substring(0, 5);
		} catch (Exception e) {
			return null;
		}
	}

	@Test
	public void syncFromLocalUnpacksTheDownloadedZip() throws Exception {
		catalogue("1", "pw1", "a.txt", "local");
		Updater_Activity a = start(170000);
		sync(a, R.id.rb_update, R.id.update_button_server);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		// Removes the unpacked files, so the local sync must restore a.txt from the zip the server
		// sync downloaded.
		delete(PLAYER);
		sync(a, R.id.rb_update, R.id.update_button_local);
		waitFor(() -> "local".equals(readQuietly(new File(PLAYER, "a.txt"))));
	}

	/**
	 * Overwrites catalogue.txt with one line in the service's "id file [password]" format, which
	 * drops any earlier entries.
	 */
	private static void serve(String line) throws Exception {
		Files.write(new File(CATALOGUE, "catalogue.txt").toPath(), (line + "\n").getBytes());
	}

	@Test
	public void failedDownloadShowsFailure() throws Exception {
		// missing.zip is not in the folder, so the service answers fetch_link with result false.
		serve("1 missing.zip pw");
		Updater_Activity a = start(170000);
		sync(a, R.id.rb_update, R.id.update_button_server);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_failed)));
		assertTrue(log().isEmpty());
	}

	/** Syncs and waits for the sync to end, in the given status or in update_complete. */
	private static void syncEnds(Updater_Activity a, int radio, int source, int status) throws Exception {
		sync(a, radio, source);
		// Stopping on update_complete as well means a sync that wrongly succeeds fails the
		// assertion below, instead of leaving the wait on a status that never comes.
		waitFor(() -> text(a, R.id.tv_up).equals(str(status)) || text(a, R.id.tv_up).equals(str(R.string.update_complete)));
		assertEquals(str(status), text(a, R.id.tv_up));
	}

	@Test
	public void failedSyncsShowFailureAndFreeTheScreen() throws Exception {
		catalogue("3", "pw3", "skin.txt", "one");
		Updater_Activity a = start(170000);
		syncEnds(a, R.id.rb_skin, R.id.update_button_server, R.string.update_complete);
		// Deleting the downloaded zip leaves the local source nothing to unpack.
		new File(a.getExternalFilesDir(null), "org.xbmc.kodi.zip").delete();
		syncEnds(a, R.id.rb_skin, R.id.update_button_local, R.string.update_failed);
		serve("3 missing.zip pw3");
		syncEnds(a, R.id.rb_skin, R.id.update_button_server, R.string.update_failed);
		// A zip password that does not match; the local sync after this one is expected to fail as
		// well.
		serve("3 item3.zip wrong");
		syncEnds(a, R.id.rb_skin, R.id.update_button_server, R.string.update_failed);
		syncEnds(a, R.id.rb_skin, R.id.update_button_local, R.string.update_failed);
		// Item 1, chosen through rb_update, reports its own failure text, updating_failed_xbmc.
		serve("1 item3.zip wrong");
		syncEnds(a, R.id.rb_update, R.id.update_button_server, R.string.updating_failed_xbmc);
		// The help button must still open its page after the failures, and only the first,
		// successful sync was logged.
		click(a, R.id.btn_pdfhelp);
		assertTrue(next(a).getDataString().endsWith("helptxtpage.html"));
		assertEquals(1, log().size());
	}

	@Test
	public void syncGatesOnVersionSpaceExpiryAndNetwork() {
		Updater_Activity a = start(155000);
		click(a, R.id.imageView1_syncro);
		assertEquals(str(R.string.xbmc_application_not_installed_gotham_message), alert());
		// 1000 blocks with 10 free leave too little room for a sync; the next registration
		// restores plenty of space, so the later gates are reached.
		ShadowStatFs.registerStats(SDCARD, 1000, 10, 10);
		a = start(170000);
		click(a, R.id.imageView1_syncro);
		assertEquals(str(R.string.free_space_dialog), alert());
		ShadowStatFs.registerStats(SDCARD, 1000000, 1000000, 1000000);
		pref().set_is_expire(true);
		a = start(170000);
		click(a, R.id.imageView1_syncro);
		assertEquals(Buy_subscription_Activity.class.getName(), next(a).getComponent().getClassName());
		// Expiry is still set here, yet the network error is expected, so the network gate comes
		// before the expiry gate.
		noNetwork();
		a = start(170000);
		click(a, R.id.imageView1_syncro);
		assertEquals(str(R.string.Network_Error_message), alert());
	}

	@Test
	public void updateLogIsSentAtStartAndNewItemsAreMarked() throws Exception {
		catalogue("1", "pw1", "a.txt", "x");
		// A log row with an old date and time is older than the catalogue file, so the service
		// marks item 1 as new; item 2 has no row and gets no mark.
		new tbl_update_log_database(RuntimeEnvironment.getApplication())
				.insert_update_log("7", "1", "2000-01-01", "00:00:00", "2000-01-01", "00:00:00");
		Updater_Activity a = start(170000);
		waitFor(() -> visible(a, R.id.iv_new_rb1));
		assertFalse(visible(a, R.id.iv_new_rb2));
		assertEquals("New Update available for item1.zip",
				text(dialog().findViewById(R.id.tv_update_text)));
	}

	static String text(android.view.View v) {
		return ((android.widget.TextView) v).getText().toString();
	}

	@Test
	public void installPlayerDownloadsTheApkAndOffersTheInstall() throws Exception {
		// The catalogue has no entry 17, so the player download is expected to fail and no success
		// alert may show.
		serve("1 item1.zip pw");
		ShadowSettings.setInstallNonMarketApps(true);
		Updater_Activity a = start(0);
		click(a, R.id.btn_install_xbmc);
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.download_failed)));
		assertFalse(str(R.string.xbmc_install_success_msg).equals(alert()));
		catalogue("17", "pw", "apk", "apk");
		click(a, R.id.btn_install_xbmc);
		waitFor(() -> str(R.string.xbmc_install_success_msg).equals(alert()));
		// Confirms the install, then runs the main looper so the work the click posted can start
		// the view intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent i = next(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		// The intent points at the downloaded file, which must not be empty.
		assertTrue(new File(i.getData().getPath()).length() > 0);

		// When non-market installs are not allowed, the button opens the security settings
		// instead.
		ShadowSettings.setInstallNonMarketApps(false);
		click(a, R.id.btn_install_xbmc);
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, next(a).getAction());
	}

	@Test
	public void watchStartsPlayerOrBuyScreenOrAsksForInstall() {
		Updater_Activity a = start(170000);
		click(a, R.id.iv_watch_kevltv);
		assertEquals("org.xbmc.kodi", next(a).getComponent().getPackageName());
		pref().set_is_expire(true);
		click(a, R.id.iv_watch_kevltv);
		assertEquals(Buy_subscription_Activity.class.getName(), next(a).getComponent().getClassName());
		// With the package removed and no player set up, the watch button must ask for an install.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("org.xbmc.kodi");
		a = start(0);
		click(a, R.id.iv_watch_kevltv);
		assertEquals(str(R.string.xbmc_install_message), alert());
	}

	@Test
	public void internationalAddonsOpenWithTheResultOrBuyScreen() {
		Updater_Activity a = start(170000);
		click(a, R.id.iv_pick_international_addon);
		Intent i = next(a);
		assertEquals(International_addon_updater_Activity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.hasExtra("result"));
		pref().set_is_expire(true);
		click(a, R.id.iv_pick_international_addon);
		assertEquals(Buy_subscription_Activity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void fixDeletesPlayerFolderAndCleanDeletesCaches() throws Exception {
		new File(PLAYER, "files").mkdirs();
		Updater_Activity a = start(170000);
		click(a, R.id.btn_fix_xbmc);
		waitFor(() -> str(R.string.dialog_fixed_success).equals(alert()));
		assertFalse(PLAYER.exists());
		// A second fix finds no player folder to delete and reports failure.
		click(a, R.id.btn_fix_xbmc);
		waitFor(() -> str(R.string.dialog_fixed_unsuccess).equals(alert()));

		File home = new File(PLAYER, "files/.kodi");
		String[] targets = { "userdata/Thumbnails/t", "addons/packages/p", "addons/temp/t" };
		for (String t : targets) {
			new File(home, t).mkdirs();
		}
		new File(home, "userdata/Database").mkdirs();
		// A one-byte file, so the texture database exists as a file that can be removed.
		Files.write(new File(home, "userdata/Database/Textures13.db").toPath(), new byte[1]);
		click(a, R.id.btn_clean_xbmc);
		waitFor(() -> str(R.string.dialog_clean_success).equals(alert()));
		assertFalse(new File(home, "userdata/Thumbnails").exists());
		assertFalse(new File(home, "userdata/Database/Textures13.db").exists());
		assertFalse(new File(home, "addons/packages").exists());
		assertFalse(new File(home, "addons/temp").exists());
		// Clean removes the thumbnails, the texture database and the addon caches, but keeps the
		// Database folder itself.
		assertTrue(new File(home, "userdata/Database").exists());
	}

	@Test
	public void menuButtonsOpenTheirScreensAndPages() {
		Updater_Activity a = start(170000);
		click(a, R.id.btn_buy_sub);
		assertEquals(Buy_subscription_Activity.class.getName(), next(a).getComponent().getClassName());
		click(a, R.id.change_pswd_btn);
		assertEquals(Change_password_Activity.class.getName(), next(a).getComponent().getClassName());
		click(a, R.id.btn_pdfhelp);
		assertTrue(next(a).getDataString().endsWith("helptxtpage.html"));
		click(a, R.id.btn_help_video);
		assertTrue(next(a).getDataString().endsWith("helpvideopage.html"));
		click(a, R.id.iv_watch_news);
		assertTrue(next(a).getDataString().endsWith("updater_news.html"));
		click(a, R.id.btn_contect_suport);
		Intent chooser = next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT.
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void exitAndBackKeyAskFirst() {
		Updater_Activity a = start(170000);
		click(a, R.id.btn_exit);
		assertEquals(str(R.string.exit_msg), alert());
		// Negative dismisses the exit prompt and keeps the activity open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());

		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(str(R.string.stop_task_msg), alert());
		// Neutral sends the user home and positive, below, finishes the activity; the main looper
		// is idled after each press so the posted work runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(next(a).hasCategory(Intent.CATEGORY_HOME));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void buttonsWaitWhileADownloadRuns() throws Exception {
		catalogue("2", "pw2", "b.txt", "b");
		Updater_Activity a = start(170000);
		sync(a, R.id.rb_install_main, R.id.update_button_server);
		// Clicked while the download is still running, so the wait alert is expected and no
		// activity may start.
		click(a, R.id.btn_pdfhelp);
		assertEquals(str(R.string.async_status_verify_message), alert());
		assertNull(next(a));
		// Waits for the sync to finish, so it does not outlive the test.
		waitFor(() -> text(a, R.id.tv_up).equals(str(R.string.update_complete)));
	}
}
