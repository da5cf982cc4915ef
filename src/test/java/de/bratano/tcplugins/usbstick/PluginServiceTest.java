/*
 * Drives PluginService through create and destroy under Robolectric. Create must show its start
 * toast, register two broadcast receivers and give a licence check that denies. Destroy must show
 * the stop toast and leave no receiver registered. In between, a detach broadcast arrives before
 * any client binds, and onBind must answer exactly one action.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.android.tcplugins.FileSystem.PluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {

	@Test
	public void livesBindsOnlyItsInterfaceAndStaysUnlicensed() {
		ServiceController<PluginService> sc = Robolectric.buildService(PluginService.class).create();
		PluginService service = sc.get();
		assertEquals("USB-Stick plugin service started", ShadowToast.getTextOfLatestToast());
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		assertFalse(service.getLicenseCheckResult().checkForAllow(service));
		assertEquals("do not allow 561", service.getLicenseCheckResult().getMessage());
		// a stick pulled before any client has bound
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
		// sendBroadcast only queues delivery; idling the main looper runs the receivers.
		shadowOf(Looper.getMainLooper()).idle();

		// Only the action "a.b.IPluginFunctions" yields the binder. A longer action or the bare
		// name gives null.
		assertTrue(service.onBind(new Intent("a.b.IPluginFunctions")) instanceof PluginFunctions);
		assertNull(service.onBind(new Intent("a.b.IPluginFunctionsX")));
		assertNull(service.onBind(new Intent("IPluginFunctions")));

		sc.destroy();
		assertEquals("USB-Stick plugin service stopped", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
