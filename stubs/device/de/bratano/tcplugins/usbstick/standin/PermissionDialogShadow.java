// STAND-IN for Android's USB permission dialog: UsbManager.requestPermission answers at once,
// granting (or, with grant = false, refusing) and sending the PendingIntent's broadcast with
// EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, as Android does after the user's choice.
package de.bratano.tcplugins.usbstick.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class PermissionDialogShadow extends ShadowUsbManager {

	/** The user's answer. */
	public static boolean grant = true;
	/** How often permission was asked. */
	public static int requests;

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) throws PendingIntent.CanceledException {
		requests++;
		if (grant)
			grantPermission(device);
		pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
	}
}
