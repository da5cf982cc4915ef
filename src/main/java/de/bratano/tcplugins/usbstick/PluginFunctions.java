/*
 * Keeps the opened USB mass-storage sticks and answers the host's file calls on them. attachDevice
 * asks permission for devices that lack it; permissionGranted then opens each permitted stick.
 * Opening claims the device's first interface, builds a MassStorageLunReader and a DiskDriver over
 * it, and wraps the partitions in an NTFSFileFactoryImpl. That factory is stored by device name
 * and as lastFileFactory. File calls get the stick through stick(), and detachDevice closes sticks
 * whose device has gone. All public methods are synchronized, so the shared map and
 * lastFileFactory change under one lock, and each file call turns any exception into a logged null
 * or false.
 */
package de.bratano.tcplugins.usbstick;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.android.tcplugins.FileSystem.PluginService;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageLunReader;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The binder the host calls. Every call first asks the licence; without one it touches no stick
 * and answers null or false. Calls work on the last opened stick.
 */
public class PluginFunctions extends IPluginFunctions.Stub {

	private static final String TAG = "TCUSBSTICK.PlgFct";
	/**
	 * getThumbnail doubles the sample size while the halved longer side is still at least this, so
	 * a 4000-pixel side stops at 16 and decodes to 250 pixels; images 128 pixels or more come out
	 * between 128 and 255 pixels on the longer side.
	 */
	private static final int THUMBNAIL_SIZE = 128;

	/**
	 * These flags are static and set from the saved settings by each new instance, so the last
	 * constructed instance decides them for all code that reads them.
	 */
	public static boolean isUserDebugMode = false;
	public static boolean isUserExtendedDebugMode = false;
	public static boolean isUserDumpAllReadAccess = false;
	public static boolean isUserImageThumbnails = true;
	/**
	 * stick() reads this flag and clears it before opening the permitted sticks, so setting it
	 * causes exactly one extra open pass.
	 */
	public static boolean checkForGrantedDevices = false;

	/**
	 * Static so getLastFileFactory works without an instance; it is also an entry in opened, and
	 * detachDevice clears it when that entry goes.
	 */
	private static NTFSFileFactoryImpl lastFileFactory;

	private PluginService service;
	/**
	 * Handed to requestPermission, so the permission answer comes back through this intent.
	 */
	private PendingIntent permissionIntent;
	private UsbManager usbManager;
	/** The opened sticks by device name; ejected ones stay until they are detached. */
	private HashMap<String, NTFSFileFactoryImpl> opened = new HashMap<String, NTFSFileFactoryImpl>();

	public PluginFunctions(PluginService service, PendingIntent permissionIntent) {
		this.service = service;
		this.permissionIntent = permissionIntent;
		this.usbManager = (UsbManager) service.getSystemService(Context.USB_SERVICE);
		SimplePersistence sp = new SimplePersistence(service, ConstData.PERSIST_NAME);
		isUserDebugMode = sp.getBoolean("DebugMode", false);
		isUserExtendedDebugMode = sp.getBoolean("ExtendedDebugMode", false);
		isUserDumpAllReadAccess = sp.getBoolean("DumpAllReadAccess", false);
		isUserImageThumbnails = sp.getBoolean("ImageThumbnails", true);
	}

	/** The last opened stick's factory; null when there is none or it was ejected or detached. */
	public static FileFactory getLastFileFactory() {
		return lastFileFactory == null || lastFileFactory.isEjected() ? null : lastFileFactory;
	}

	/** Asks permission for each mass-storage device that lacks it. */
	public synchronized void attachDevice() {
		// Devices that already have permission are skipped here; openGrantedDevices opens those.
		for (UsbDevice d : usbManager.getDeviceList().values())
			if (!usbManager.hasPermission(d) && TCStarter.checkMassStorageDevice(d).equals("ok"))
				usbManager.requestPermission(d, permissionIntent);
	}

	public synchronized void permissionGranted(UsbManager usbManager) {
		// Replaces the manager taken from the service in the constructor, so the device list and
		// permissions are read from the one given here.
		this.usbManager = usbManager;
		openGrantedDevices();
	}

	/** Closes the sticks that are gone. */
	public synchronized void detachDevice() {
		// The device list is keyed by device name, the same key as opened, so an entry whose key
		// is missing belongs to a detached stick.
		final HashMap<String, UsbDevice> present = usbManager.getDeviceList();
		opened.entrySet().removeIf(e -> {
			if (present.containsKey(e.getKey()))
				return false;
			// The factory is closed before its entry is removed; clearing lastFileFactory makes
			// later calls see no stick, and no other open stick takes its place.
			e.getValue().close();
			if (e.getValue() == lastFileFactory)
				lastFileFactory = null;
			return true;
		});
	}

	private boolean licensed() {
		return service.getLicenseCheckResult().checkForAllow(service);
	}

	/** Opens every permitted mass-storage stick not yet open. */
	private void openGrantedDevices() {
		if (!licensed())
			return;
		// Checking opened first means a stick already in the map, even an ejected one, is not
		// opened a second time.
		for (UsbDevice d : usbManager.getDeviceList().values())
			if (!opened.containsKey(d.getDeviceName()) && usbManager.hasPermission(d)
					&& TCStarter.checkMassStorageDevice(d).equals("ok"))
				open(d);
	}

	private void open(UsbDevice d) {
		UsbDeviceConnection conn = null;
		try {
			UsbInterface intf = d.getInterface(0);
			UsbEndpoint in = null, out = null;
			// If an interface has several bulk endpoints in one direction, the last one found is
			// used.
			for (int i = 0; i < intf.getEndpointCount(); i++) {
				UsbEndpoint ep = intf.getEndpoint(i);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
					continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN)
					in = ep;
				else
					out = ep;
			}
			conn = usbManager.openDevice(d);
			// Any missing piece aborts through the exception below, which also releases the
			// connection; claimInterface with true forces the claim even when a kernel driver
			// holds the interface.
			if (conn == null || in == null || out == null || !conn.claimInterface(intf, true))
				throw new DiskDriver.RawDiskError("cannot open device " + d.getDeviceName());
			MassStorageLunReader mslr = new MassStorageLunReader(conn, in, out, 0);
			// DiskDriver reads the partition table in its constructor and skips partitions it
			// cannot open, so the factory can receive an empty list.
			NTFSFileFactoryImpl ff = new NTFSFileFactoryImpl(conn, mslr, new DiskDriver(mslr).getPartitions());
			opened.put(d.getDeviceName(), ff);
			// The newly opened stick becomes the one every later file call works on.
			lastFileFactory = ff;
			DbgLog.i(TAG, "opened " + d.getDeviceName());
		} catch (Exception e) {
			// On failure nothing is put in opened, so a later openGrantedDevices tries this device
			// again.
			DbgLog.setException(e);
			if (conn != null)
				conn.close();
		}
	}

	/** The stick to work on, null without a licence or an open stick. */
	private NTFSFileFactoryImpl stick() {
		if (!licensed())
			return null;
		if (checkForGrantedDevices) {
			checkForGrantedDevices = false;
			openGrantedDevices();
		}
		// getLastFileFactory returns lastFileFactory itself or null, so this cast always matches.
		return (NTFSFileFactoryImpl) getLastFileFactory();
	}

	private FileInterface file(String path) {
		NTFSFileFactoryImpl ff = stick();
		return ff == null ? null : ff.getFile(path);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[65536];
		// A read of 0 or -1 bytes ends the copy.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
	}

	/** A line an entry: name TAB size TAB lastModified-ms TAB d|f. */
	public synchronized List<String> getDirectory(String path) {
		try {
			FileInterface f = file(path);
			FileInterface[] list = f == null ? null : f.listFiles();
			// listFiles gives null for a path that is not a listable directory, and the host then
			// gets null instead of an empty list.
			if (list == null)
				return null;
			List<String> lines = new ArrayList<String>();
			for (FileInterface e : list)
				lines.add(e.getName() + "\t" + e.length() + "\t" + e.lastModified() + "\t" + (e.isDirectory() ? "d" : "f"));
			return lines;
		} catch (Exception e) {
			DbgLog.setException(e);
			return null;
		}
	}

	public synchronized boolean getFile(String path, String localPath) {
		try {
			FileInterface f = file(path);
			// Directories and missing paths are refused, so only regular files are copied.
			if (f == null || !f.isFile())
				return false;
			try (InputStream in = f.createInputStreamForMaxSpeed(); OutputStream out = new FileOutputStream(localPath)) {
				copy(in, out);
			}
			return true;
		} catch (Exception e) {
			DbgLog.setException(e);
			return false;
		}
	}

	/** Copies a local file onto the stick with its date; an existing file is replaced. */
	public synchronized boolean putFile(String localPath, String path) {
		try {
			NTFSFileFactoryImpl ff = stick();
			if (ff == null)
				return false;
			FileInterface f = ff.getFile(path);
			// An existing directory is never replaced, and a file that cannot be deleted stops the
			// copy before anything is written.
			if (f == null || f.exists() && (f.isDirectory() || !f.delete()))
				return false;
			// The path is looked up again so the output stream comes from an object fetched after
			// the old entry was removed.
			f = ff.getFile(path);
			File local = new File(localPath);
			try (InputStream in = new FileInputStream(local);
					OutputStream out = f.createOutputStream(new Date(local.lastModified()))) {
				copy(in, out);
			}
			return true;
		} catch (Exception e) {
			DbgLog.setException(e);
			return false;
		}
	}

	public synchronized boolean deleteFile(String path) {
		try {
			FileInterface f = file(path);
			// A missing path gives false without calling delete.
			return f != null && f.exists() && f.delete();
		} catch (Exception e) {
			DbgLog.setException(e);
			return false;
		}
	}

	public synchronized boolean createFolder(String path) {
		try {
			FileInterface f = file(path);
			return f != null && f.mkdir();
		} catch (Exception e) {
			DbgLog.setException(e);
			return false;
		}
	}

	public synchronized boolean renameFile(String fromPath, String toPath) {
		try {
			NTFSFileFactoryImpl ff = stick();
			FileInterface from = ff == null ? null : ff.getFile(fromPath);
			FileInterface to = from == null ? null : ff.getFile(toPath);
			// A target that already exists makes the rename fail instead of overwriting it; to is
			// only non-null when ff and from are too.
			return to != null && from.exists() && !to.exists() && from.renameTo(to);
		} catch (Exception e) {
			DbgLog.setException(e);
			return false;
		}
	}

	public synchronized boolean setTime(String path, long time) {
		try {
			FileInterface f = file(path);
			return f != null && f.exists() && f.setLastModified(time);
		} catch (Exception e) {
			DbgLog.setException(e);
			return false;
		}
	}

	/** Name, size and date; at a partition's root also its volume name and free bytes. */
	public synchronized String getProperties(String path) {
		try {
			NTFSFileFactoryImpl ff = stick();
			FileInterface f = ff == null ? null : ff.getFile(path);
			if (f == null || !f.exists())
				return null;
			String s = "Name: " + f.getName() + "\nSize: " + f.length() + "\nDate: " + new Date(f.lastModified());
			if (ff.isPartitionRoot(path)) {
				DiskDriver.PartitionFS p = ff.getPartition(path);
				s += "\nVolume: " + p.getVolumeName();
				// PartitionFS answers -1 where free space is not counted, so the line is left out
				// for such file systems.
				if (p.getFreeBytes() >= 0)
					s += "\nFree: " + p.getFreeBytes() + " bytes";
			}
			return s;
		} catch (Exception e) {
			DbgLog.setException(e);
			return null;
		}
	}

	/** A small PNG preview of a .jpg, .jpeg or .png while image thumbnails are on. */
	public synchronized byte[] getThumbnail(String path) {
		try {
			NTFSFileFactoryImpl ff = stick();
			String p = path.toLowerCase();
			// The cheap checks run before any file is read, so switched-off thumbnails and other
			// extensions cost no stick access.
			if (ff == null || !isUserImageThumbnails || !(p.endsWith(".jpg") || p.endsWith(".jpeg") || p.endsWith(".png")))
				return null;
			FileInterface f = ff.getFile(path);
			if (f == null || !f.isFile())
				return null;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The whole file is read into memory, since both decode passes below need the full
			// bytes.
			try (InputStream in = f.createInputStreamForMaxSpeed()) {
				copy(in, bos);
			}
			byte[] data = bos.toByteArray();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			// With inJustDecodeBounds only outWidth and outHeight are filled; for data that is no
			// image they are -1, the loop below does not run and the second decode returns null.
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			o.inJustDecodeBounds = false;
			o.inSampleSize = 1;
			while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= THUMBNAIL_SIZE)
				o.inSampleSize *= 2;
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
			if (b == null)
				return null;
			bos.reset();
			// PNG is lossless, so the quality value 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, bos);
			return bos.toByteArray();
		} catch (Exception e) {
			DbgLog.setException(e);
			return null;
		}
	}
}
