package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCStarterTest {

	@Test
	public void opensWithAppNameAndVersionAsTitle() {
		TCStarter a = Robolectric.buildActivity(TCStarter.class).setup().get();
		assertEquals("USB-Stick Plugin v1.3.30", a.getTitle().toString());
	}
}
