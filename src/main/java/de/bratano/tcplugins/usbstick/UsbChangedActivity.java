/*
 * Passes a USB change on to TCStarter with EXTRA_USB_CHANGED set and then finishes, so TCStarter's
 * onResume checks whether to autostart.
 */
package de.bratano.tcplugins.usbstick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UsbChangedActivity extends Activity {

	public static final String EXTRA_USB_CHANGED = "de.bratano.tcplugins.usbstick.USB_CHANGED";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, TCStarter.class)
			.putExtra( EXTRA_USB_CHANGED, true);
		startActivity(intent);
		finish();
	}
}
