/*
 * Runs ExFATUtil.main with System.out swapped for a buffer; finally restores it even if main
 * throws. Six lines must be printed, and the values after ": " must match between the third and
 * fifth printed lines and between the fourth and sixth.
 */
package de.bratano.tcplugins.usbstick;

import static org.junit.Assert.assertEquals;

import de.bratano.tcplugins.usbstick.exfat.ExFATUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExFATUtilMainTest {

	@Test
	public void mainPrintsAStableRoundTrip() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			ExFATUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = buf.toString().split("\n");
		assertEquals(6, lines.length);
		assertEquals(lines[2].split(": ")[1], lines[4].split(": ")[1]);
		assertEquals(lines[3].split(": ")[1], lines[5].split(": ")[1]);
	}
}
