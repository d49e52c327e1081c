package com.dralelor.kewltv_xbmc_updater;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.util.IabHelper;
import com.dralelor.kewltv_xbmc_updater.activities.Updater_Activity;
import com.dralelor.kewltv_xbmc_updater.property.AppProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import example.service.Action1Server;

/** Starts the stand-in web service once and gives each test a clean device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static final File CATALOGUE = new File("target/test-catalogue").getAbsoluteFile();
	protected static final File SDCARD = new File("target/sdcard").getAbsoluteFile();
	protected static final File PLAYER = new File(SDCARD, "Android/data/org.xbmc.kodi");
	private static boolean started;

	@Before
	public void device() throws Exception {
		if (!started) {
			delete(CATALOGUE);
			CATALOGUE.mkdirs();
			try {
				Action1Server.start(CATALOGUE, 80);
			} catch (BindException alreadyServing) {
				// another sandbox of this run serves the same folder
			}
			started = true;
		}
		delete(SDCARD);
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(SDCARD, 1000000, 1000000, 1000000);
		assertTrue(AppProperties.XBMC_app_package_directory_path.equals(PLAYER.getPath()));
		IabHelper.setTestPurchase(null);
		Updater_Activity.mSubscribedTo_1_month = false;
		Updater_Activity.mSubscribedTo_1_year = false;
	}

	protected static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		f.delete();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static void installPlayer(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = AppProperties.XBMC_PACKAGE_NAME;
		info.versionCode = versionCode;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(info.packageName, "org.xbmc.kodi.Splash");
		pm.addActivityIfNotPresent(main);
		pm.addIntentFilterForActivity(main, launcher());
	}

	private static IntentFilter launcher() {
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		return f;
	}

	/**
	 * Puts a zip with the given entries (name, text) into the catalogue under an id. Each text is
	 * repeated so that it compresses: the app waits for zip4j to report 100 % of the compressed size.
	 */
	protected static void catalogue(String id, String password, String... entries) throws Exception {
		File src = Files.createTempDirectory("zip").toFile();
		File zip = new File(CATALOGUE, "item" + id + ".zip");
		zip.delete();
		ZipFile zipFile = new ZipFile(zip);
		ZipParameters p = new ZipParameters();
		p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		p.setEncryptFiles(true);
		p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
		p.setPassword(password);
		for (int i = 0; i < entries.length; i += 2) {
			File f = new File(src, "f" + i);
			Files.write(f.toPath(), entries[i + 1].repeat(100).getBytes());
			p.setFileNameInZip(entries[i]);
			p.setSourceExternalStream(true);
			zipFile.addFile(f, p);
		}
		File list = new File(CATALOGUE, "catalogue.txt");
		String lines = list.exists() ? new String(Files.readAllBytes(list.toPath())) : "";
		lines = lines.replaceAll("(?m)^" + id + " .*\n", "") + id + " " + zip.getName() + " " + password + "\n";
		Files.write(list.toPath(), lines.getBytes());
	}

	/** Asks the stand-in web service, as the app does: the action in the URL, the form in a POST body. */
	protected static JSONObject service(String action, String form) throws Exception {
		URL u = new URL("http://service.example/kewltv_android/action1.php?do=" + action);
		HttpURLConnection c = (HttpURLConnection) u.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes());
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes()));
		}
	}

	/** Opens an account through the service's own RegisterUser call. */
	protected static void account(String email, String password, String endDate) throws Exception {
		assertTrue(service("RegisterUser", "name_f=T&email=" + email + "&password=" + password
				+ "&end_date=" + endDate + "&product=free").getString("ResponseCode").equals("1"));
	}

	protected static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}
}
