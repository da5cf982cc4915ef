package de.bratano.tcplugins.usbstick;

import android.app.PendingIntent;
import android.hardware.usb.UsbManager;

import com.android.tcplugins.FileSystem.IPluginFunctions;
import com.android.tcplugins.FileSystem.PluginService;

import de.bratano.tcplugins.usbstick.interfaces.FileFactory;

import java.util.List;

/** SKELETON: the binder the host calls. */
public class PluginFunctions extends IPluginFunctions.Stub {

	public static boolean isUserDebugMode = false;
	public static boolean isUserExtendedDebugMode = false;
	public static boolean isUserDumpAllReadAccess = false;
	public static boolean isUserImageThumbnails = true;
	public static boolean checkForGrantedDevices = false;

	public PluginFunctions(PluginService service, PendingIntent permissionIntent) { }

	public static FileFactory getLastFileFactory() { return null; }

	public void permissionGranted(UsbManager usbManager) { }
	public void attachDevice() { }
	public void detachDevice() { }

	public List<String> getDirectory(String path) { return null; }
	public boolean getFile(String path, String localPath) { return false; }
	public boolean putFile(String localPath, String path) { return false; }
	public boolean deleteFile(String path) { return false; }
	public boolean createFolder(String path) { return false; }
	public boolean renameFile(String fromPath, String toPath) { return false; }
	public boolean setTime(String path, long time) { return false; }
	public String getProperties(String path) { return null; }
	public byte[] getThumbnail(String path) { return null; }
}
