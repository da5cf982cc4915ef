package com.android.tcplugins.FileSystem;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import de.bratano.tcplugin.ConstData;
import de.bratano.tcplugins.full.usb.R;
import de.bratano.tcplugins.usbstick.LicenseCheckResult;
import de.bratano.tcplugins.usbstick.PluginFunctions;
import de.bratano.tcplugins.usbstick.TCStarter;

//
// This service keeps the for-plugin-callback functionality
//
public class PluginService extends Service {

	private static final String TAG = "TCUSBSTICK.PlgSvc";

    private LicenseChecker mChecker;
    private LicenseCheckResult licenseCheckResult;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    
	int tcVersionCode;

	/**
	 * Binder handed out to clients; created on the first matching bind.
	 */
	PluginFunctions pluginFunctions = null;

	NotificationManager mNM;
	private UsbManager mUsbManager;
	private PendingIntent mPermissionIntent;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_USB_DEVICE_ATTACHED = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
    private static final String ACTION_USB_DEVICE_DETACHED = "android.hardware.usb.action.USB_DEVICE_DETACHED";
	

	@Override
	public IBinder onBind(Intent intent) {		
   		Log.i(TAG, "onBind");
        String className = IPluginFunctions.class.getName();              	    		
        String action = intent.getAction();
        int dotIndex1 = className.lastIndexOf('.');
        int dotIndex2 = action.lastIndexOf('.');      	    		

        Log.i ("USBSTICK", "S1='" + className + "', S2='" + action + "'");
        
        // only bind when the simple name of the requested action matches the interface
        if ((dotIndex1 > 0) && (dotIndex2 > 0)) {
            // substring keeps the dot, so "com.android.tcplugins.FileSystem.IPluginFunctions"
            // becomes ".IPluginFunctions", and an action such as "a.b.IPluginFunctions" becomes
            // the same string. Both names need a dot after index 0.
            className = className.substring(dotIndex1);
            action = action.substring(dotIndex2);
        } else
        	return null;

        if (!className.equals(action))
        	return null;

		// The binder is built once and handed to every later matching bind, so the Total Commander
		// version is read only on the first bind.
		if (pluginFunctions == null) {
			Log.i(TAG, "onBind");			
			try {
				// Stays -1 when Total Commander is not installed, because the lookup then throws
				// before the assignment below.
				tcVersionCode = -1;
	    		PackageInfo appInfo =
	    			getPackageManager().getPackageInfo("com.ghisler.android.TotalCommander", PackageManager.GET_META_DATA);
	    		Log.i(TAG, "TotalCommander versionCode="+appInfo.versionCode);
	    		Log.i(TAG, "TotalCommander versionName="+appInfo.versionName);
	    		tcVersionCode = appInfo.versionCode;
	    	} catch (PackageManager.NameNotFoundException ex) {
	    		Log.i(TAG, "TotalCommander Package not found", ex);	    		
	    	}						
			// mPermissionIntent was built in onCreate, which runs before any onBind.
			pluginFunctions = new PluginFunctions(this, mPermissionIntent);
		}
		return pluginFunctions;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent. The intent is never
		// read here, so that case needs no handling.
		Log.i(TAG, "onStartCommand");

		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		
		/*
		 * NOT_STICKY:
		 * If this service's process is killed while it is started (after returning from onStartCommand(Intent, int, int)), and 
		 * there are no new start intents to deliver to it, then take the service out of the started state and don't recreate 
		 * until a future explicit call to Context.startService(Intent). 
		 * The service will not receive a onStartCommand(Intent, int, int) call with a null Intent because it will not be re-started 
		 * if there are no pending Intents to deliver.
		 * 
		 * STICKY:
		 * If this service's process is killed while it is started (after returning from onStartCommand(Intent, int, int)), 
		 * then leave it in the started state but don't retain this delivered intent. 
		 * Later the system will re-create the service. Because it is in the started state, it will guarantee to call 
		 * onStartCommand(Intent, int, int) after creating the new service instance; if there are not any pending start commands
		 * to be delivered to the service, it will be called with a null intent, so you must take care to handle this case.
		 * This mode makes sense for things that will be explicitly started and stopped to run for arbitrary periods of time, such 
		 * as a service performing background music playback.
		 * 
		 * REDELIVER_INTENT:
		 * Constant to return from onStartCommand(Intent, int, int): if this service's process is killed while it is started 
		 * (after returning from onStartCommand(Intent, int, int)), then it will be scheduled for a restart and the last delivered Intent 
		 * re-delivered to it again via onStartCommand(). This Intent will remain scheduled for redelivery until the service calls stopSelf(int)
		 * with the start ID provided to onStartCommand(). 
		 * This makes it especially useful for services which are executing activities that can safely be re-executed again if they get 
		 * killed in the middle.
		 */
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");

		mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        
		Intent intent = new Intent(ACTION_USB_PERMISSION);
		// Limiting the broadcast to this package means only this app's receiver gets the
		// permission result.
		intent.setPackage(getPackageName());
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);
        
        IntentFilter detachedFilter = new IntentFilter(ACTION_USB_DEVICE_DETACHED);
        // The same receiver is registered for two filters. The single unregisterReceiver in
        // onDestroy removes both registrations.
        registerReceiver(mUsbReceiver, detachedFilter);
        
        
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Tell the user we started.
		Toast.makeText(this, R.string.remote_service_started,
				Toast.LENGTH_SHORT).show();

		initLicenseChecker();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");

		unregisterReceiver(mUsbReceiver);		
		
		// Cancel the persistent notification.
		mNM.cancel(R.string.remote_service_started);

		// Tell the user we stopped.
		Toast.makeText(this, R.string.remote_service_stopped,
				Toast.LENGTH_SHORT).show();
		// Cleared after destroy so a repeated call does nothing.
		if (mChecker != null) {
			mChecker.onDestroy();
			mChecker = null;
		}
	}
		
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			Log.i(TAG, "onReceive");
			// Until the first bind there is no binder, and so no stick to open or close.
			if (pluginFunctions == null)
				return;
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				Log.i(TAG, "USB_PERMISSION");
				// This locks the receiver instance, so permission broadcasts are handled one at a
				// time.
				synchronized (this) {
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if(device != null){

						String deviceCheckResult = TCStarter.checkMassStorageDevice(device);
						
						// checkMassStorageDevice returns "ok" for a usable device. Any other
						// string is a reason, which is logged before the device is ignored.
						if (!deviceCheckResult.equals("ok")) {
							Log.i(TAG, deviceCheckResult);
							return;
						}
						
						Log.i(TAG, "device '" + device + "' has mass storage interface");

						// Permission counts only when the broadcast extra and the UsbManager both
						// confirm it.
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
								&& mUsbManager.hasPermission(device)) {
							Log.d(TAG, "permission granted for device " + device);
							// note: we have the permission for accessing the device
							pluginFunctions.permissionGranted(mUsbManager);
						}
						else{
							Log.d(TAG, "permission denied for device " + device);						
						}
					}
				}
			} else if (ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				Log.i(TAG, "USB_DEVICE_ATTACHED");
				pluginFunctions.attachDevice();
			} else if (ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Log.i(TAG, "USB_DEVICE_DETACHED");
				pluginFunctions.detachDevice();
			}
		}
	};
	
    // License check
	public LicenseCheckResult getLicenseCheckResult() {
		// Set in onCreate, so this is null only before the service is created.
		return licenseCheckResult;
	}

	public void initLicenseChecker() {

	    String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	    licenseCheckResult = new LicenseCheckResult(deviceId);

		// Construct the LicenseCheckerCallback. The library calls this when done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		// Construct the LicenseChecker with a Policy.
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
		        new AESObfuscator(ConstData.SALT, getPackageName(), deviceId)),
		        "YOUR_BASE64_PUBLIC_KEY");

		// The check starts right away in onCreate and reports through MyLicenseCheckerCallback
		// later. Until then, getLicenseCheckResult returns a result that no callback has filled
		// in.
		doCheck();
	}

	public void doCheck() {
	  mChecker.checkAccess(mLicenseCheckerCallback);
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int reason) {
		  // Should allow user access.
		  licenseCheckResult.setAllow(reason);
		  displayResult("allow");
		}

		public void dontAllow(int reason) {
		  licenseCheckResult.setDontAllow(reason);
		  displayResult("do not allow");
		  String msg = String.format("do not allow, reason '%d'", reason);
		  displayResult(msg);
		}

		public void applicationError(int errorCode) {
		  // This is a polite way of saying the developer made a mistake
		  // while setting up or calling the license checker library.
		  licenseCheckResult.setError(errorCode);
		  String result = String.format("application error '%d'", errorCode);
		  displayResult(result);
		}
	}
	
	// license results are not shown anywhere
	private void displayResult(final String result) {
	}
		
	/**
	 * -1 when Total Commander was not found, and 0 before the first matching bind.
	 */
	public int getTcVersionCode() {
		return tcVersionCode;
	}

}
