package de.bratano.tcplugins.usbstick;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.android.tcplugins.FileSystem.PluginService;

import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.standin.UsbStick;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

/** Test helper: unpacks test images and opens them as sticks through the plug-in's own path. */
public class Sticks {

	/** The service of the last bind(). */
	static PluginService service;

	/** Gunzips /images/NAME.img.gz to a new temp file. */
	static File unpack(String name) {
		try {
			File f = File.createTempFile(name, ".img");
			f.deleteOnExit();
			try (InputStream in = new GZIPInputStream(Sticks.class.getResourceAsStream("/images/" + name + ".img.gz"));
					OutputStream out = new FileOutputStream(f)) {
				in.transferTo(out);
			}
			return f;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Forgets earlier sticks, creates PluginService and binds it as the host does, licensed or not. */
	static PluginFunctions bind(boolean licensed) {
		UsbStick.reset();
		Intent i = new Intent("com.ghisler.android.TotalCommander.IPluginFunctions");
		service = Robolectric.buildService(PluginService.class, i).create().get();
		if (licensed)
			service.getLicenseCheckResult().setAllow(0x100);
		return (PluginFunctions) service.onBind(i);
	}

	/** Plugs in a stick backed by image; the plug-in asks permission, it is granted, the stick opens. */
	static UsbDevice plugIn(PluginFunctions pf, File image) {
		UsbDevice d = UsbStick.attach(RuntimeEnvironment.getApplication(), image);
		pf.attachDevice();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	/** The content of a stick's file fetched with getFile, null where that fails. */
	static String read(PluginFunctions pf, String path) throws IOException {
		File f = File.createTempFile("get", ".tmp");
		f.deleteOnExit();
		return pf.getFile(path, f.getPath()) ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	/** The opened stick's FileFactory. */
	static FileFactory open(File image) {
		plugIn(bind(true), image);
		return PluginFunctions.getLastFileFactory();
	}
}
