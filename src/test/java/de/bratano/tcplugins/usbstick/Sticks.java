package de.bratano.tcplugins.usbstick;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

	/** Creates PluginService and binds it as the host does; licensed unless licensed is false. */
	static PluginFunctions bind(boolean licensed) {
		Intent i = new Intent("com.ghisler.android.TotalCommander.IPluginFunctions");
		service = Robolectric.buildService(PluginService.class, i).create().get();
		if (licensed)
			service.getLicenseCheckResult().setAllow(0x100);
		return (PluginFunctions) service.onBind(i);
	}

	/** Plugs in a stick backed by image; the plug-in asks permission, it is granted, the stick opens. */
	static PluginFunctions plugIn(PluginFunctions pf, File image) {
		UsbStick.attach(RuntimeEnvironment.getApplication(), image);
		pf.attachDevice();
		shadowOf(Looper.getMainLooper()).idle();
		return pf;
	}

	/** The opened stick's FileFactory. */
	static FileFactory open(File image) {
		plugIn(bind(true), image);
		return PluginFunctions.getLastFileFactory();
	}
}
