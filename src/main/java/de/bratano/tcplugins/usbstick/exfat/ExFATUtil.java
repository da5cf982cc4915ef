/*
 * Converts between Date and the packed 32-bit exFAT timestamp, and computes the local time-zone
 * offset byte. main prints a date through two round trips to show what survives packing.
 */
package de.bratano.tcplugins.usbstick.exfat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExFATUtil {

	private static int currentOffset;

	/**
	 * Packs from the top: years since 1980 in 7 bits, then month 1-12 in 4, day in 5, hour in 5,
	 * minute in 6 and halved seconds in 5. Odd seconds are lost, e.g. 59 s is stored as 29 and
	 * reads back as 58.
	 */
	public static int timestampFromDate(Date d) {
		int s = d.getSeconds();
		int m = d.getMinutes();
		int hd = d.getHours();
		int dd = d.getDate();
		int mm = d.getMonth();
		int yy = d.getYear();
		int t = yy+1900-1980;
		t = (t<<4) | (mm+1);
		t = (t<<5) | dd;
		t = (t<<5) | hd;
		t = (t<<6) | m;
		t = (t<<5) | (s>>1);

		return t;
	}

	public static Date dateFromTimestamp(int tt) {
		// Masking with 0x7f undoes the sign extension of >> when bit 31 is set, as it is for years
		// from 2044 on.
		int yy = ((tt >> 25) & 0x7f) + 1980;
		int mm = ((tt >> 21) & 0xf);
		int dd = ((tt >> 16) & 0x1f);
		int hd = ((tt >> 11) & 0x1f);
		int m = ((tt >> 5) & 0x3f);
		int s = ((tt) & 0x1f) << 1; // seconds are divided by 2

		return new Date(yy-1900, mm-1, dd, hd, m, s);
	}

	public static int getCurrentTZOffset() {
		// Computed once and cached, and the 0x80 bit keeps the cached value from being zero. For
		// example, UTC+1 gives 3600000/1000/60/15 = 4, stored as 0x84.
		if (currentOffset == 0) {
			// timezoneoffset to current TZ rounded to 15 mins quantities (as used in exFAT)
			currentOffset = (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60 / 15) & 0x7f | 0x80;
		}
		return currentOffset;
	}

	public static void main(String[] args) {
		show("TZ", getCurrentTZOffset());

		Date now = new Date();
		show("now", now);

		int t1 = timestampFromDate(now);
		show("timestamp(now)", t1);

		Date d2 = dateFromTimestamp(t1);
		show("date(timestamp(now))", d2);

		int t2 = timestampFromDate(d2);
		show("timestamp(date(timestamp(now)))", t2);

		Date d3 = dateFromTimestamp(t2);
		show("date(timestamp(date(timestamp(now))))", d3);
	}

	private static void show(String txt, Date d) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		System.out.println(txt+": "+dateFormat.format(d));
	}

	private static void show(String txt, int i) {
		System.out.println(txt+": "+Integer.toHexString(i));
	}

}
