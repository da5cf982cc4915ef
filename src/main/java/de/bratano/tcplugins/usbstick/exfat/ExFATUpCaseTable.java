package de.bratano.tcplugins.usbstick.exfat;

/**
 * The volume's up-case table. On disk it is a list of 16-bit values, one per character from 0 on;
 * 0xFFFF followed by n says that the next n characters map to themselves.
 */
public class ExFATUpCaseTable {

	private char[] map = new char[0x10000];

	public void init(ExFATFileAllocationTable.SimpleStream stream) {
		for (int i = 0; i < map.length; i++)
			map[i] = (char) i;
		int c = 0;
		int v;
		while (c < map.length && (v = readU16(stream)) >= 0) {
			if (v == 0xFFFF) {
				int n = readU16(stream);
				if (n < 0)
					break;
				c += n;
			} else {
				map[c++] = (char) v;
			}
		}
	}

	private static int readU16(ExFATFileAllocationTable.SimpleStream stream) {
		int lo = stream.read();
		int hi = stream.read();
		return hi < 0 ? -1 : lo | hi << 8;
	}

	public String exfatUpCase(String name) {
		char[] c = name.toCharArray();
		for (int i = 0; i < c.length; i++)
			c[i] = map[c[i]];
		return new String(c);
	}
}
