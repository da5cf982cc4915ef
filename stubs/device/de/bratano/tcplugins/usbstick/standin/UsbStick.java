// STAND-IN for a USB mass-storage stick plugged into the phone: a UsbDevice with one
// mass-storage interface (class 8, bulk IN and OUT endpoints), listed by Robolectric's UsbManager
// and backed by a disk image file that UsbStickConnectionShadow serves.
package de.bratano.tcplugins.usbstick.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsbStick {

	/** The image behind each attached device, by device name. */
	static final HashMap<String, File> images = new HashMap<>();
	/** Opcodes of the SCSI commands the sticks received, in order. */
	public static final List<Integer> opcodes = new ArrayList<>();
	/** Faults to inject: every bulk transfer fails / every status wrapper has a bad signature. */
	public static boolean failTransfers, badCsw;

	/** Plugs in a stick backed by image, without permission to use it yet. */
	public static UsbDevice attach(Context cx, File image) {
		String name = "/dev/bus/usb/001/" + (images.size() + 2);
		UsbInterface intf = new UsbInterface(0, 0, "mass storage", 8, 6, 0x50);
		intf.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration conf = new UsbConfiguration(1, "conf", 0x80, 50);
		conf.setInterfaces(new UsbInterface[] { intf });
		UsbDevice d = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "maker", "stick", "1.0",
				new UsbConfiguration[] { conf }, "1", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					public String getSerial(String pkg) {
						return "1";
					}
				});
		images.put(name, image);
		shadowOf((UsbManager) cx.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, false);
		return d;
	}

	/** Pulls the stick out. */
	public static void detach(Context cx, UsbDevice d) {
		shadowOf((UsbManager) cx.getSystemService(Context.USB_SERVICE)).removeUsbDevice(d);
		images.remove(d.getDeviceName());
	}

	/** Forgets sticks, commands, faults and the permission dialog's answers (Robolectric resets none of them). */
	public static void reset() {
		images.clear();
		opcodes.clear();
		failTransfers = badCsw = false;
		PermissionDialogShadow.grant = true;
		PermissionDialogShadow.requests = 0;
	}
}
