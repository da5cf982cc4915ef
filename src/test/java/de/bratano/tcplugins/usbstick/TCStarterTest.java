/*
 * Robolectric tests that drive the TCStarter settings activity the way a user would. Each test
 * starts the activity, clicks its views and idles the main looper, then checks the saved
 * preferences, the static flags on PluginFunctions and DbgLog, and the toasts, dialogs and intents
 * the activity produced. PluginFunctions' static flags outlive a test, so the mail test sets
 * isUserDebugMode itself and clears it again at the end.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.bratano.tcplugins.full.usb.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TCStarterTest {

	/**
	 * The settings file the tests seed before starting the activity and read back after clicks;
	 * mode 0 is MODE_PRIVATE.
	 */
	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TCUSBSTICKPLUGINFULL", 0);
	}

	/**
	 * setup() runs create, start and resume, so the returned activity already shows the saved
	 * settings.
	 */
	private TCStarter start() {
		return Robolectric.buildActivity(TCStarter.class).setup().get();
	}

	/**
	 * performClick runs the listener at once, but work the listener posts runs only when the main
	 * looper idles, so the assertions that follow see both.
	 */
	private void click(TCStarter a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithSavedSettingsAndTitle() {
		// commit() writes synchronously, so the values are stored before start() reads them; the
		// test expects the saved index 42 to show as spinner position 3.
		prefs().edit().putBoolean("DebugMode", true).putBoolean("ImageThumbnails", false)
				.putBoolean("AutostartTC", false).putInt("AutostartDelayIndex", 42).commit();
		TCStarter a = start();
		assertEquals("USB-Stick Plugin v1.3.30", a.getTitle().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.cbDebugMode)).isChecked());
		assertTrue(a.findViewById(R.id.cbExtendedDebugMode).isEnabled());
		assertFalse(((CheckBox) a.findViewById(R.id.cbImageThumbnails)).isChecked());
		// Starting the activity also copies the saved thumbnail setting into PluginFunctions'
		// static flag.
		assertFalse(PluginFunctions.isUserImageThumbnails);
		Spinner delay = a.findViewById(R.id.spAutostartDelay);
		assertFalse(delay.isEnabled());
		assertEquals(3, delay.getSelectedItemPosition());
	}

	@Test
	public void debugModeAsksFirstThenSavesAndShowsToasts() {
		TCStarter a = start();
		click(a, R.id.cbDebugMode);
		// Turning debug mode on only opens a confirmation dialog; nothing is saved until its
		// positive button is pressed.
		assertFalse(prefs().getBoolean("DebugMode", false));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs().getBoolean("DebugMode", false));
		assertTrue(PluginFunctions.isUserDebugMode);
		// Confirming debug mode also enables the dependent checkboxes, as the dump-read-access
		// checkbox shows.
		assertTrue(a.findViewById(R.id.cbDumpAllReadAccess).isEnabled());
		assertEquals("Debug-Mode activated", ShadowToast.getTextOfLatestToast());
		click(a, R.id.cbExtendedDebugMode);
		assertTrue(prefs().getBoolean("ExtendedDebugMode", false));
		assertEquals("Extended-Debug-Mode activated", ShadowToast.getTextOfLatestToast());
		click(a, R.id.cbDumpAllReadAccess);
		assertTrue(DbgLog.dumpAllReadAccessActive());
		assertEquals("DUMP USB-Stick data to file is activated", ShadowToast.getTextOfLatestToast());
		click(a, R.id.cbDebugMode);
		// The default true makes this pass only if false was actually written; switching debug
		// mode off needs no dialog.
		assertFalse(prefs().getBoolean("DebugMode", true));
		assertFalse(a.findViewById(R.id.cbExtendedDebugMode).isEnabled());
		assertEquals("Returning to Normal-Mode (no debugging).", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thumbnailsAutostartAndDelayAreSaved() {
		TCStarter a = start();
		click(a, R.id.cbImageThumbnails);
		// Reading with default true proves that the click stored false and did not just leave the
		// key absent.
		assertFalse(prefs().getBoolean("ImageThumbnails", true));
		assertFalse(PluginFunctions.isUserImageThumbnails);
		click(a, R.id.cbAutostartTC);
		assertFalse(prefs().getBoolean("AutostartTC", true));
		assertFalse(a.findViewById(R.id.spAutostartDelay).isEnabled());
		((Spinner) a.findViewById(R.id.spAutostartDelay)).setSelection(6);
		// The spinner's selection listener runs through the looper, so the index is saved only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6, prefs().getInt("AutostartDelayIndex", -1));
	}

	@Test
	public void startsHostElseStorePageElseWebPage() {
		TCStarter a = start();
		ComponentName host = ComponentName.unflattenFromString("com.ghisler.android.TotalCommander/.TotalCommander");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(host);
		click(a, R.id.btStartTC);
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(host, started.getComponent());
		assertEquals("file://///usb", started.getDataString());

		shadowOf(a.getPackageManager()).removeActivity(host);
		// With checkActivities(true), starting an activity that nothing resolves throws, so the
		// button must fall back to an intent that does resolve; here only the web page does.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ghisler.com/android.htm#download"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(web, browser);
		click(a, R.id.btStartTC);
		assertEquals(web.getData(), shadowOf(a).getNextStartedActivity().getData());

		// Once the store page resolves too, it is chosen over the web page.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ghisler.android.TotalCommander"));
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(store, browser);
		click(a, R.id.btStartTC);
		assertEquals(store.getData(), shadowOf(a).getNextStartedActivity().getData());
	}

	@Test
	public void mailsProblemReportWithAttachmentPastLimit() throws Exception {
		TCStarter a = start();
		PluginFunctions.isUserDebugMode = true;
		DbgLog.clearDebuginfo();
		// A 40000-character log, longer than the mail body may carry.
		DbgLog.debuginfo(new String(new char[40000]).replace('\0', 'x'));
		((EditText) a.findViewById(R.id.etInfoText)).setText("stick hangs");
		click(a, R.id.btMailProblem);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("v1.3.30"));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("Additional Info: stick hangs"));
		// The body is cut and ends with the marker, while the attached file holds the whole log;
		// its first 32000 characters match the start of the body.
		assertTrue(text.endsWith("...more in attachment"));
		File attachment = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String full = new String(Files.readAllBytes(attachment.toPath()));
		assertTrue(full.length() > 40000 && full.startsWith(text.substring(0, 32000)));
		// Reset because Robolectric does not restore static fields between tests.
		PluginFunctions.isUserDebugMode = false;
	}

	@Test
	public void licenseInfoTextQueriesIdAndRefusesWrongKey() {
		TCStarter a = start();
		EditText info = a.findViewById(R.id.etInfoText);
		info.setText("QUERYLICENSE");
		click(a, R.id.btStartTC);
		// The start button reads the info text first: QUERYLICENSE is replaced by an id of 12 hex
		// digits instead of the host being started.
		assertTrue(info.getText().toString().matches("QUERYLICENSE: [0-9A-F]{12}"));
		info.setText("SETLICENSE 12345678ABCD");
		click(a, R.id.btStartTC);
		assertEquals("SETLICENSE 12345678ABCD", info.getText().toString());
		// A refused key leaves the text as typed and writes nothing to the licence preferences,
		// which use a different file name from the settings.
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("TCUSBSTICKPLUGINFULLL", 0).getAll().isEmpty());
	}
}
