/*
 * Follows a USB stick through TCStarter and UsbChangedActivity: permission requests, opening, the
 * delayed start of the host app, eject, detach, and a run without licence. UsbStick.attach and
 * detach make the device known to the app, and UsbStick.opcodes holds the SCSI opcodes the stick
 * received. PermissionDialogShadow.requests counts permission requests.
 * PluginFunctions.getLastFileFactory is non-null while a stick is open and null after it closes.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.full.usb.R;
import de.bratano.tcplugins.usbstick.standin.PermissionDialogShadow;
import de.bratano.tcplugins.usbstick.standin.UsbStick;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A stick's life: plugged in, asked for, opened, ejected, detached; and the licence. */
@RunWith(RobolectricTestRunner.class)
public class StickDeviceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs the work queued on the main looper, such as broadcasts and posted tasks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private TCStarter starter(Intent i) {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(TCStarter.class, i).setup().get();
	}

	@Test
	public void pluggedInStickIsAskedForAndOpened() {
		Sticks.bind(true);
		UsbStick.attach(app, Sticks.unpack("usb-fat"));
		// The intent UsbChangedActivity starts next is handed to TCStarter, which asks for the
		// stick and opens it.
		starter(shadowOf(Robolectric.buildActivity(UsbChangedActivity.class).setup().get()).getNextStartedActivity());
		idle();
		assertEquals(1, PermissionDialogShadow.requests);
		// 0x25 is READ CAPACITY(10), the first command MassStorageLunReader's constructor sends.
		assertEquals(0x25, (int) UsbStick.opcodes.get(0));
		assertNotNull(PluginFunctions.getLastFileFactory());
	}

	@Test
	public void permissionsButtonAsksForStick() {
		Sticks.bind(true);
		UsbStick.attach(app, Sticks.unpack("usb-fat"));
		Button b = starter(new Intent()).findViewById(R.id.btPermissions);
		assertTrue(b.isEnabled());
		b.performClick();
		idle();
		assertEquals(1, PermissionDialogShadow.requests);
		assertFalse(UsbStick.opcodes.isEmpty());
	}

	@Test
	public void permittedStickStartsHostAfterChosenDelay() {
		UsbStick.reset();
		UsbDevice d = UsbStick.attach(app, Sticks.unpack("usb-fat"));
		// Passing true grants permission in the shadow UsbManager beforehand.
		shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(d, true);
		SimplePersistence sp = new SimplePersistence(app, ConstData.PERSIST_NAME);
		// With delay index 4 the host app must start after 1999 ms but within 2999 ms of t, as the
		// two idle steps below check.
		sp.putInt("AutostartDelayIndex", 4);
		sp.commit();
		long t = SystemClock.uptimeMillis();
		TCStarter a = starter(new Intent().putExtra(UsbChangedActivity.EXTRA_USB_CHANGED, true));
		// Advances the clock to 1999 ms after t, just short of the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t + 1999 - SystemClock.uptimeMillis()));
		assertNull(shadowOf(a).peekNextStartedActivity().getComponent()); // only the storage permission request
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One more second must start the host app's activity and set checkForGrantedDevices.
		assertEquals("com.ghisler.android.TotalCommander", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(PluginFunctions.checkForGrantedDevices);
	}

	@Test
	public void ejectButtonStopsOpenStick() {
		Sticks.open(Sticks.unpack("usb-fat"));
		Button b = starter(new Intent()).findViewById(R.id.btEject);
		assertTrue(b.isEnabled());
		b.performClick();
		// The last opcode must be 0x1B, START STOP UNIT as sent by MassStorageLunReader.eject.
		assertEquals(0x1B, (int) UsbStick.opcodes.get(UsbStick.opcodes.size() - 1));
		assertNull(PluginFunctions.getLastFileFactory());
		// With no stick open, the eject button disables itself.
		assertFalse(b.isEnabled());
	}

	@Test
	public void detachClosesStick() {
		PluginFunctions pf = Sticks.bind(true);
		UsbDevice d = Sticks.plugIn(pf, Sticks.unpack("usb-fat"));
		assertNotNull(PluginFunctions.getLastFileFactory());
		UsbStick.detach(app, d);
		// Detach, then broadcast; idle delivers it so the open stick is closed.
		app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		idle();
		assertNull(PluginFunctions.getLastFileFactory());
		// With no stick, getDirectory answers null.
		assertNull(pf.getDirectory("/"));
	}

	@Test
	public void withoutLicenceNothingAnswersAndStickIsNotRead() throws Exception {
		PluginFunctions pf = Sticks.bind(false);
		Sticks.plugIn(pf, Sticks.unpack("usb-fat"));
		String local = File.createTempFile("local", ".txt").getPath();
		assertNull(pf.getDirectory("/"));
		assertFalse(pf.getFile("/hello.txt", local));
		assertFalse(pf.putFile(local, "/x.txt"));
		assertFalse(pf.deleteFile("/hello.txt"));
		assertFalse(pf.createFolder("/new"));
		assertFalse(pf.renameFile("/hello.txt", "/x.txt"));
		assertFalse(pf.setTime("/hello.txt", 0));
		assertNull(pf.getProperties("/"));
		assertNull(pf.getThumbnail("/pic.png"));
		// No command reached the stick, so without licence the stick was not even read.
		assertTrue(UsbStick.opcodes.isEmpty());
	}
}
