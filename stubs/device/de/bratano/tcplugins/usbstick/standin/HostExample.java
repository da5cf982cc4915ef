// STAND-IN for the host file manager (not rebuilt here): the start example. Run it with
//   mvn -q test -Dtest=HostExample -Dstick=/path/to/stick.img
// It plugs in a stick backed by the image (Android starts UsbChangedActivity, which starts
// TCStarter; TCStarter asks permission and the dialog stand-in grants it), binds PluginService
// as the host does (action ending in ".IPluginFunctions") and calls the binder, printing what
// comes back. The licence stand-in refuses, so the calls answer null/false: that is expected.
package de.bratano.tcplugins.usbstick.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.android.tcplugins.FileSystem.PluginService;

import de.bratano.tcplugins.usbstick.TCStarter;
import de.bratano.tcplugins.usbstick.UsbChangedActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostExample {

	@Test
	public void run() throws Exception {
		File image = new File(System.getProperty("stick", ""));
		if (!image.isFile())
			throw new IllegalArgumentException("give the stick's image: -Dstick=/path/to/stick.img");
		Application app = RuntimeEnvironment.getApplication();

		Intent bind = new Intent("com.ghisler.android.TotalCommander.IPluginFunctions");
		PluginService service = Robolectric.buildService(PluginService.class, bind).create().get();
		IPluginFunctions plugin = IPluginFunctions.Stub.asInterface(service.onBind(bind));
		System.out.println("bound PluginService: " + plugin);

		UsbDevice stick = UsbStick.attach(app, image);
		System.out.println("stick plugged in: " + stick.getDeviceName() + " (" + image + ")");
		Intent started = shadowOf(Robolectric.buildActivity(UsbChangedActivity.class).setup().get())
				.getNextStartedActivity();
		Robolectric.buildActivity(TCStarter.class, started).setup();
		shadowOf(Looper.getMainLooper()).idle();
		UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
		System.out.println("permission granted: " + usb.hasPermission(stick));
		System.out.println("licence: " + service.getLicenseCheckResult().getMessage());

		System.out.println("getDirectory(\"/\") = " + plugin.getDirectory("/"));
		System.out.println("getProperties(\"/\") = " + plugin.getProperties("/"));
		File local = File.createTempFile("host", ".txt");
		System.out.println("getFile(\"/hello.txt\") = " + plugin.getFile("/hello.txt", local.getPath()));
		System.out.println("createFolder(\"/new\") = " + plugin.createFolder("/new"));
		System.out.println("SCSI commands the stick received: " + UsbStick.opcodes);
		local.delete();
	}
}
