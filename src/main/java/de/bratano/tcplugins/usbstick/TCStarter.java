/*
 * Activity that starts a file manager for USB sticks and lets the user adjust the plugin's
 * settings. onCreate loads the stored flags from SimplePersistence, copies them into
 * PluginFunctions static fields and the checkboxes, and registers a receiver for USB permission
 * replies. onResume consumes the intent saved by onCreate or onNewIntent and scans the attached
 * devices. When the intent came from UsbChangedActivity, it either autostarts the file manager
 * after the chosen delay or requests permission for mass storage devices. Each settings handler
 * writes its value to SimplePersistence and, for the debug and thumbnail options, to
 * PluginFunctions, so the value also survives a restart.
 */
package de.bratano.tcplugins.usbstick;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.full.usb.R;
import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileFactoryImpl;
import de.bratano.tcplugins.usbstick.util.SimplePersistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.HashMap;

public class TCStarter extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	private static final String TAG = "USBSTCK";

	/**
	 * Request code for the runtime storage permission prompt.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Private broadcast action carried by mPermissionIntent; mUsbReceiver filters on it to receive
	 * the replies to UsbManager permission requests.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private Button btStartTC;
	private Button btPermissions;
	private Button btEject;
	private Button btMailProblem;
	private CheckBox cbDebugMode;
	private CheckBox cbExtendedDebugMode;
	private CheckBox cbDumpAllReadAccess;
	private CheckBox cbImageThumbnails;
	private CheckBox cbAutostartTC;
	private Spinner spAutostartDelay;
	
	/**
	 * Index into autostartDelayMillis, kept in range by checkAutostartDelayIndexRange and stored
	 * under AutostartDelayIndex.
	 */
	private int autostartDelayIndex;
	private boolean isAutostartTC;
	
	/**
	 * Broadcast that UsbManager.requestPermission sends once the user has answered the device
	 * permission dialog.
	 */
	private PendingIntent mPermissionIntent;
	/**
	 * Set by scanUsbDevices when an attached device lacks permission but passes the mass storage
	 * check; it decides whether the permissions button is enabled.
	 */
	private boolean requestPermissionPossible;

	private EditText etInfoText;

	/**
	 * Intent that onResume has not yet handled; it comes from the launch intent or from
	 * onNewIntent and is cleared once read, so each intent triggers the autostart check at most
	 * once.
	 */
	private Intent lastIntent;

	/**
	 * Index 3 selects 1000 ms in autostartDelayMillis.
	 */
	private static final int DEFAULT_AUTOSTART_DELAY = 3;
	/**
	 * Autostart delay in milliseconds for each index in autostartDelayMillis.
	 */
	private static final long[] autostartDelayMillis = {
		0,
		250,
		500,
		1000,
		2000,
		3000,
		4000,
		5000
	};
	
	/**
	 * Prompts for both storage permissions when either one is missing; read is only checked when
	 * write is already granted, and a denied write goes straight to the prompt.
	 */
	public void verifyStoragePermissions() {
		// Check if we have read or write permission
		int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		if (permission == PackageManager.PERMISSION_GRANTED) {
			permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		}

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					this,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(lastIntent == null) {
			lastIntent = getIntent();
		}
		setContentView(R.layout.main);
		setTitle(getText(R.string.app_name) + " " + getVersion());

		btStartTC = findViewById(R.id.btStartTC);
		btPermissions = findViewById(R.id.btPermissions);
		btEject = findViewById(R.id.btEject);
		btMailProblem = findViewById(R.id.btMailProblem);
		cbDebugMode = findViewById(R.id.cbDebugMode);
		cbExtendedDebugMode = findViewById(R.id.cbExtendedDebugMode);
		cbDumpAllReadAccess = findViewById(R.id.cbDumpAllReadAccess);
		cbImageThumbnails = findViewById(R.id.cbImageThumbnails);
		cbAutostartTC = findViewById(R.id.cbAutostartTC);
		spAutostartDelay = findViewById(R.id.spAutostartDelay);
		etInfoText = findViewById(R.id.etInfoText);

		// Defaults: the debugging flags are off, thumbnails and autostart are on, and the delay
		// index is 3 (one second).
		SimplePersistence sp = new SimplePersistence(this, ConstData.PERSIST_NAME);
		boolean isDebugMode = sp.getBoolean("DebugMode", false);
		boolean isExtendedDebugMode = sp.getBoolean("ExtendedDebugMode", false);
		boolean isDumpAllReadAccess = sp.getBoolean("DumpAllReadAccess", false);
		boolean isImageThumbnails = sp.getBoolean("ImageThumbnails", true);
		isAutostartTC = sp.getBoolean("AutostartTC", true);
		// A stored index outside the table falls back to the default, so a stored 9 becomes 3.
		autostartDelayIndex = checkAutostartDelayIndexRange(sp.getInt("AutostartDelayIndex", DEFAULT_AUTOSTART_DELAY));

		// The settings are copied into PluginFunctions static fields so that code outside this
		// activity can see them.
		PluginFunctions.isUserDebugMode = isDebugMode;
		PluginFunctions.isUserExtendedDebugMode = isExtendedDebugMode;
		PluginFunctions.isUserDumpAllReadAccess = isDumpAllReadAccess;
		PluginFunctions.isUserImageThumbnails = isImageThumbnails;
		cbDebugMode.setChecked(isDebugMode);
		cbExtendedDebugMode.setChecked(isExtendedDebugMode);
		// The extended debug and dump options depend on debug mode, so they stay disabled until
		// debug mode is on.
		cbExtendedDebugMode.setEnabled(isDebugMode);
		cbDumpAllReadAccess.setChecked(isDumpAllReadAccess);
		cbDumpAllReadAccess.setEnabled(isDebugMode);
		cbImageThumbnails.setChecked(isImageThumbnails);
		cbAutostartTC.setChecked(isAutostartTC);
		spAutostartDelay.setEnabled(isAutostartTC);
		spAutostartDelay.setSelection(autostartDelayIndex);
		
		btStartTC.setOnClickListener(this);
		btPermissions.setOnClickListener(this);
		btEject.setOnClickListener(this);
		btMailProblem.setOnClickListener(this);
		cbDebugMode.setOnClickListener(this);
		cbExtendedDebugMode.setOnClickListener(this);
		cbDumpAllReadAccess.setOnClickListener(this);
		cbImageThumbnails.setOnClickListener(this);
		cbAutostartTC.setOnClickListener(this);
		spAutostartDelay.setOnItemSelectedListener(this);

		// The permission reply broadcast goes to the receiver registered next, which onDestroy
		// unregisters again.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(
				ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		registerReceiver(mUsbReceiver, filter);
		verifyStoragePermissions();
	}

	/**
	 * Returns the index unchanged when it is a valid position in autostartDelayMillis, else the
	 * default: with 8 entries, 0 to 7 pass, while -1 or 8 become 3.
	 */
	private int checkAutostartDelayIndexRange(int delayIndex) {
		if((delayIndex < 0) || (delayIndex >= autostartDelayMillis.length)) {
			return DEFAULT_AUTOSTART_DELAY;
		}
		return delayIndex;
	}

	/**
	 * Only records the intent; onResume runs afterwards and acts on it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		lastIntent = intent;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Taking lastIntent and clearing it means a plain resume, for example returning from
		// another app, passes null and only rescans.
		Intent intent = lastIntent;
		lastIntent = null;
		Log.i(TAG, "INTENT: " + intent);
		// Autostart is considered only when the intent carries the USB changed extra that
		// UsbChangedActivity sets.
		scanUsbDevices(intent != null && intent.getExtras() != null
				&& intent.getExtras().getBoolean( UsbChangedActivity.EXTRA_USB_CHANGED, false));
		btPermissions.setEnabled(requestPermissionPossible);
		setEjectButtonEnable();
	}

	/**
	 * Eject is offered only while the last file factory held by PluginFunctions is the NTFS
	 * implementation; null or any other factory disables the button.
	 */
	private void setEjectButtonEnable() {
		FileFactory ff = PluginFunctions.getLastFileFactory();
		boolean enable = (ff instanceof NTFSFileFactoryImpl);
		btEject.setEnabled(enable);
	}

	/**
	 * Walks the attached devices: a device with permission sets a local flag, and a device without
	 * permission is checked for mass storage to see whether asking for permission makes sense.
	 * With checkAutostart true, a permitted device plus enabled autostart schedules the start;
	 * otherwise, if any device can be asked, a second pass requests permission for it. A permitted
	 * device takes priority, so with one permitted and one unpermitted stick only the autostart
	 * happens.
	 */
	private void scanUsbDevices(boolean checkAutostart) {
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
		// Reset on each scan so that a stick removed since the last scan no longer enables the
		// permissions button.
		requestPermissionPossible = false;
		boolean permission = false;
		for (String name : deviceList.keySet()) {
			UsbDevice usbDevice = deviceList.get(name);
			boolean hasPermission = manager.hasPermission(usbDevice);
			if(hasPermission) {
				Log.i(TAG, "device '" + name + "': PERMISSION GRANTED");
				permission = true;
			} else {
				String resultMassStorage = checkMassStorageDevice(usbDevice);
				if(!resultMassStorage.equals("ok")) {
					Log.i(TAG, "device '" + name + "': NO MASS STORAGE DEVICE (" + resultMassStorage + ")");
				} else {
					Log.i(TAG, "device '" + name + "': request permission possible");
					requestPermissionPossible = true;
				}
			}
		}
		if(checkAutostart && permission && isAutostartTC) {
			Log.i(TAG, "AUTOSTARTING TOTAL COMMANDER");
			// For example, index 3 gives a 1000 ms delay before the start.
			long delay = autostartDelayMillis[autostartDelayIndex];
			Log.i(TAG, "AUTOSTARTING DELAY " + delay + " MILLIS");
			// Posted, so that the main thread does not wait through the delay.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					startTotalCommander();
				}
			}, delay);
		} else if(checkAutostart && requestPermissionPossible) {
			Log.i(TAG, "AUTOREQUESTING PERMISSIONS");
			// Each unpermitted mass storage device gets its own request, and the system shows a
			// dialog for each one.
			for (String name : deviceList.keySet()) {
				UsbDevice usbDevice = deviceList.get(name);
				boolean hasPermission = manager.hasPermission(usbDevice);
				if(!hasPermission) {
					String resultMassStorage = checkMassStorageDevice(usbDevice);
					if(resultMassStorage.equals("ok")) {
						Log.i(TAG, "device '" + name + "': REQUEST PERMISSION");
						manager.requestPermission(usbDevice, mPermissionIntent);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DbgLog.i(TAG, "onDestroy");
		unregisterReceiver(mUsbReceiver);
	}

	/**
	 * Only logs the user's answer; a granted permission is picked up by the next scanUsbDevices,
	 * through the permissions button or a resume.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			DbgLog.d(TAG, "onReceive");
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				DbgLog.d(TAG, "USB_PERMISSION");
				synchronized (this) {
					UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (usbDevice != null) {
						if (intent.getBooleanExtra(
								UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							DbgLog.d(TAG, "permission granted for device "
									+ usbDevice);
						} else {
							DbgLog.d(TAG, "permission denied for device "
									+ usbDevice);
						}
					}
				}
			}
		}
	};

	/**
	 * Dispatches by identity against the stored views; the checkboxes use click listeners, so the
	 * setChecked calls in changeDebugMode do not come back here.
	 */
	public void onClick(View v) {
		if (v == btStartTC) {
			startTotalCommander();
		} else if (v == btPermissions) {
			grantUsbDevicesPermissions();
		} else if (v == btEject) {
			ejectUsbDevices();
		} else if (v == btMailProblem) {
			mailProblemReport();
		} else if(v == cbDebugMode) {
			changeDebugMode(cbDebugMode);
		} else if(v == cbExtendedDebugMode) {
			changeDebugMode(cbExtendedDebugMode);
		} else if(v == cbDumpAllReadAccess) {
			changeDebugMode(cbDumpAllReadAccess);
		} else if(v == cbImageThumbnails) {
			changeImageThumbnails();
		} else if(v == cbAutostartTC) {
			changeAutostartTC();
		}
	}

	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		if(parent == spAutostartDelay) {
			changeAutostartDelay();
		}
	}

	/**
	 * With nothing selected, changeAutostartDelay maps INVALID_POSITION to the default index.
	 */
	public void onNothingSelected(AdapterView<?> parent) {
		if(parent == spAutostartDelay) {
			changeAutostartDelay();
		}
	}

	/**
	 * Turning debug mode on needs confirmation: the box is unchecked at once and is only checked
	 * and applied again if the user confirms, so cancelling leaves the stored setting as it was.
	 * Unchecking, and any change to the two sub-options, is applied straight away.
	 */
	private void changeDebugMode(CheckBox cb) {
		if(cb.isChecked()) {
			if(cb == cbDebugMode) {
				cb.setChecked(false);
				new AlertDialog.Builder(this)
				.setMessage("Are you sure you want to activate Debug-Mode?\nIf the Debug-Mode is activated, a lot of debug information\nis collected and if an error occurrs this collected debuginformation is attached to the error report which can besent via email.")
				.setCancelable(true)
				.setPositiveButton("Yes, Activate Debug-Mode", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						cbDebugMode.setChecked(true);
						setDebugMode();
					}
				})
				.setNegativeButton("No", null)
				.show();
				return;
			}
		}
		setDebugMode();
	}

	private void changeImageThumbnails() {
		boolean img = cbImageThumbnails.isChecked();
		SimplePersistence sp = new SimplePersistence(this, ConstData.PERSIST_NAME);
		sp.putBoolean("ImageThumbnails", img);
		PluginFunctions.isUserImageThumbnails = img;
		sp.commit();
		if(img) {
			Toast.makeText(this, "Thumbnails for images will be shown.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "Thumbnails for images deactivated.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The delay spinner is enabled only while autostart is on, matching what onCreate sets up.
	 */
	private void changeAutostartTC() {
		isAutostartTC = cbAutostartTC.isChecked();
		SimplePersistence sp = new SimplePersistence(this, ConstData.PERSIST_NAME);
		sp.putBoolean("AutostartTC", isAutostartTC);
		sp.commit();
		if(isAutostartTC) {
			spAutostartDelay.setEnabled(true);
			Toast.makeText(this, "Start Total Commander when a USB-Stick is attached.", Toast.LENGTH_SHORT).show();
		} else {
			spAutostartDelay.setEnabled(false);
			Toast.makeText(this, "Autostart switched off.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Writes only when the position differs from the current index, so repeated selection
	 * callbacks with the same value cause no storage writes; an invalid position falls back to
	 * index 3.
	 */
	private void changeAutostartDelay() {
		int idx = spAutostartDelay.getSelectedItemPosition();
		if(idx == Spinner.INVALID_POSITION) {
			idx = DEFAULT_AUTOSTART_DELAY;
		}
		if(idx != autostartDelayIndex) {
			autostartDelayIndex = checkAutostartDelayIndexRange(idx);
			SimplePersistence sp = new SimplePersistence(this, ConstData.PERSIST_NAME);
			sp.putInt("AutostartDelayIndex", autostartDelayIndex);
			sp.commit();
		}
	}
	
	/**
	 * Stores all three debug flags together and shows a toast only if at least one of them differs
	 * from the stored value, so applying the same state again is silent. The toast names the
	 * strongest active option: dump ranks above extended, which ranks above plain debug mode. The
	 * sub-options stay stored while debug mode is off, but their boxes are disabled.
	 */
	private void setDebugMode() {
		boolean debugMode = cbDebugMode.isChecked();
		boolean extendedDebugMode = cbExtendedDebugMode.isChecked();
		boolean dumpAllReadAccess = cbDumpAllReadAccess.isChecked();
		SimplePersistence sp = new SimplePersistence(this, ConstData.PERSIST_NAME);
		boolean isDebugModeDiff = sp.getBoolean("DebugMode", false) != debugMode;
		boolean isExtendedDebugModeDiff = sp.getBoolean("ExtendedDebugMode", false) != extendedDebugMode;
		boolean isDumpAllReadAccessDiff = sp.getBoolean("DumpAllReadAccess", false) != dumpAllReadAccess;
		sp.putBoolean("DebugMode", debugMode);
		sp.putBoolean("ExtendedDebugMode", extendedDebugMode);
		sp.putBoolean("DumpAllReadAccess", dumpAllReadAccess);
		PluginFunctions.isUserDebugMode = debugMode;
		PluginFunctions.isUserExtendedDebugMode = extendedDebugMode;
		PluginFunctions.isUserDumpAllReadAccess = dumpAllReadAccess;
		sp.commit();
		if(isDebugModeDiff || isExtendedDebugModeDiff || isDumpAllReadAccessDiff) {
			if(debugMode) {
				if(dumpAllReadAccess) {
					Toast.makeText(this, "DUMP USB-Stick data to file is activated", Toast.LENGTH_SHORT).show();
				} else if(extendedDebugMode) {
					Toast.makeText(this, "Extended-Debug-Mode activated", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Debug-Mode activated", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Returning to Normal-Mode (no debugging).", Toast.LENGTH_SHORT).show();
			}
		}
		cbExtendedDebugMode.setEnabled(debugMode);
		cbDumpAllReadAccess.setEnabled(debugMode);
	}

	/**
	 * Text in the info field starting with QUERYLICENSE, SETLICENSE or CALLICKEY leads to the
	 * license helpers; any other text starts the file manager's main activity with a usb file URI.
	 * If that activity is missing, the app store opens.
	 */
	private void startTotalCommander() {
		try {
			String txt = etInfoText.getText().toString();
			// Matching ignores case because the text is uppercased first; "setlicense ab12"
			// becomes "SETLICENSE AB12" before the pattern in startSetLicense sees it.
			if(txt.toUpperCase().startsWith("QUERYLICENSE")) {
				startQueryLicense();
			} else if(txt.toUpperCase().startsWith("SETLICENSE")) {
				try { Thread.sleep(500); } catch (InterruptedException e) { }
				startSetLicense(txt.toUpperCase());
			} else if(txt.toUpperCase().startsWith("CALLICKEY")) {
				startCalcLicenseKey(txt.toUpperCase());
			} else {
				// Replacing the VM policy with an empty one turns off file URI exposure detection,
				// which could otherwise reject the file: data URI below.
				disableStrictMode();
				Intent i = new Intent();
				i.setAction("android.intent.action.MAIN");
				i.addCategory("android.intent.category.LAUNCHER");
				i.setData(Uri.parse("file://///usb"));
				i.setComponent(ComponentName
						.unflattenFromString("com.ghisler.android.TotalCommander/.TotalCommander"));
				PluginFunctions.checkForGrantedDevices = true;
				startActivity(i);
			}

		} catch (ActivityNotFoundException e) {
			Toast.makeText(this,
					"Start Total Commander failed, opening Play-Store for installation!",
					Toast.LENGTH_LONG).show();
			installTotalCommander();
		} 
	}

	private void startCalcLicenseKey(String txt) {
	}

	private static void disableStrictMode() {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
	}

	/**
	 * Runs the same scan as an autostart with checkAutostart true, so pressing the button also
	 * starts the file manager if a stick already has permission and autostart is on.
	 */
	private void grantUsbDevicesPermissions() {
		scanUsbDevices(true);
		btPermissions.setEnabled(requestPermissionPossible);
		setEjectButtonEnable();
	}

	/**
	 * Ejects through the last file factory only when it is the NTFS implementation; null and any
	 * other factory show the same toast and do nothing.
	 */
	private void ejectUsbDevices() {
		FileFactory ff = PluginFunctions.getLastFileFactory();
		if (ff == null) {
			Toast.makeText(this, "Total Commander has no open USB Device!",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if(!(ff instanceof NTFSFileFactoryImpl)) {
			Toast.makeText(this, "Total Commander has no open USB Device!",
					Toast.LENGTH_SHORT).show();
			return;
		}
		ff.eject();
		btEject.setEnabled(false);
		Toast.makeText(this, "Ejecting all attached USB-Devices!",
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a new ID built from a time-based seed and this device's ID.
	 */
	private void startQueryLicense() {
		String licenseKey = getInternalID();
		etInfoText.setText("QUERYLICENSE: " + licenseKey);
	}

	/**
	 * Accepts only SETLICENSE, whitespace and a run of digits and capital letters; the captured
	 * key must pass checkInternalLicenseKey before the manual license is recorded, and text that
	 * does not match is ignored without a message.
	 */
	private void startSetLicense(String txt) {
		if(txt.matches("SETLICENSE\\s+([0-9A-Z]+)")) {
			if(checkInternalLicenseKey(txt.replaceFirst("SETLICENSE\\s+([0-9A-Z]+)", "$1"))) {
				licenseOK();
				etInfoText.setText("LICENSE OKAY");
			}
		}
	}
	
	/**
	 * The seed is the first four hex digits of the MD5 of the current time, so each query gives a
	 * different ID.
	 */
	private String getInternalID() {
		return getInternalID(calcHash("" + System.currentTimeMillis()).substring(0, 4));
	}

	/**
	 * ID is the 4-character seed plus the first 8 hex digits of the hash of the device-bound
	 * string, 12 characters in total.
	 */
	private String getInternalID(String seed) {
		return seed + calcHash(getInternalID2(seed)).substring(0, 8);
	}

	/**
	 * Key is the first 8 hex digits of a hash over the ID's last 8 characters, a fixed string and
	 * the seed, followed by the seed, so the key ends in the same 4 characters as its ID.
	 */
	private String calcInternalLicenseKey(String internalID) {
		return calcHash(internalID.substring(4) + "6eHEIm" + internalID.substring(0, 4)).substring(0, 8) + internalID.substring(0, 4);
	}
	
	/**
	 * Ties IDs to this device through the secure ANDROID_ID setting.
	 */
	private String getInternalID2(String seed) {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID) + "6eHEIm" + seed;
	}
	
	/**
	 * Takes the key's last four characters as the seed, rebuilds the ID for this device and
	 * recomputes the key, so the key matches only on the device it was computed for.
	 */
	private boolean checkInternalLicenseKey(String licenseKey) {
		return calcInternalLicenseKey(getInternalID(licenseKey.substring(licenseKey.length() - 4))).equals(licenseKey);
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 upper-case hex characters, or null if the
	 * digest cannot be built.
	 */
	private String calcHash(String txt) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytesOfMessage = txt.getBytes("UTF-8");
			byte[] theDigest = md.digest(bytesOfMessage);
			return toHex(theDigest);
		} catch (Exception e) {
			return null;
		}
	}

	private final static String HEX = "0123456789ABCDEF";

	/**
	 * Writes two hex digits per byte, high nibble first; null gives an empty string.
	 */
	private static String toHex(byte[] raw) {
		if (raw == null) {
			return "";
		}
		final StringBuffer hex = new StringBuffer(2 * raw.length);
		for (int i = 0; i < raw.length; i++) {
			appendHex(hex, raw[i]);
		}
		return hex.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		// The mask after the shift removes sign extension, so the byte -1 (0xFF) gives "FF"
		// instead of a negative index.
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

	/**
	 * Falls back to a web download page when no app can open the app store link.
	 */
	private void installTotalCommander() {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.ghisler.android.TotalCommander")));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this,
					"Opening Play-Store for installation of Total Commander failed!",
					Toast.LENGTH_LONG).show();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.ghisler.com/android.htm#download")));
		}
	}

	/**
	 * Builds a send intent from the info text and the collected debug output. A body longer than
	 * 32000 characters is cut to its first 32000 characters plus a note, and the full text is
	 * written to a file in external storage and attached; if writing fails, only the shortened
	 * body is sent.
	 */
	private void mailProblemReport() {

		String moreInfo = etInfoText.getText().toString();
		String version = getVersion();
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { "debuginfo@plugin-support.example" });
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "debuginfo: USB-Stick Plugin (FULL) " + version);
		String txt = "Additional Info: " + moreInfo 
				+ "\n\n" + getFullDebugText();
		if (txt.length() > 32000) {
			String txtTail = txt.substring(0, 32000) + "...more in attachment";
			try {
				File externalStorage = Environment.getExternalStorageDirectory();
				File file = new File(externalStorage, "usbstick_debuginfo.txt");
				if (file.exists()) {
					file.delete();
				}
				FileOutputStream out = new FileOutputStream(file);
				out.write(txt.getBytes());
				out.close();
				i.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
			} catch (Exception e) {
				Log.e(TAG, "creating attachment failed", e);
			}
			txt = txtTail;
		}
		i.putExtra(android.content.Intent.EXTRA_TEXT, txt);
		Intent chooserIntent = Intent.createChooser(i, "Send DebugInfo from USB-Stick Plugin");
		chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooserIntent);
	}

	/**
	 * Returns "v" plus the package version name, or "?" when the lookup fails.
	 */
	private String getVersion() {
		try {
			return "v" + getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (Exception e) {
			Log.e(TAG, e.getClass() + " - " + e.getMessage(), e);
			return "?";
		}
	}

	/**
	 * Report body: a prompt for the user, the stack trace of the exception held by DbgLog if there
	 * is one, then DbgLog's collected debug info.
	 */
	private String getFullDebugText() {
		StringBuffer sb = new StringBuffer()
				.append("add here your short description what happened: \n")
				.append("...................................\n\n")
				.append(exceptionToString(DbgLog.getException()));
		return sb.append(DbgLog.getDebuginfo()).append("\n\n").toString();
	}

	/**
	 * Prints the stack trace into memory; null gives an empty string, so the report simply leaves
	 * that section out.
	 */
	private static String exceptionToString(Throwable t) {
		if (t == null) {
			return "";
		}
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(bao);
		t.printStackTrace(pw);
		pw.close();
		return bao.toString() + "\n\n";
	}

	/**
	 * Returns "ok" only when the device's first interface has the mass storage class (8); any
	 * other result is a readable reason that callers log. A null device, or an exception such as a
	 * device with no interfaces, gives a descriptive string instead of throwing.
	 */
	public static String checkMassStorageDevice(UsbDevice usbDevice) {
		try {
			if(usbDevice == null) {
				return "device is null";
			}
			int intClass = usbDevice.getInterface(0).getInterfaceClass();
			if (intClass == UsbConstants.USB_CLASS_MASS_STORAGE) {
				return "ok";
			}
			return "no mass storage device (interface class is " + intClass + " (shoud be 8): " + usbDevice;
		} catch (Exception e) {
			return "check device '" + usbDevice + "' for mass storage failed: " + e.getClass() + " - " + e.getMessage();
		}
	}

	/**
	 * Records a manual license for this device's ID through LicenseCheckResult.
	 */
	private void licenseOK() {
		String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		LicenseCheckResult result = new LicenseCheckResult(deviceId);
		result.setManualLicense(LicenseCheckResult.LCResult.MANUAL_LICENSE);
		result.checkForAllow(this);
	}

}
