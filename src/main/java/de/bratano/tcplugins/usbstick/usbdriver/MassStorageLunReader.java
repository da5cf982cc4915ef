package de.bratano.tcplugins.usbstick.usbdriver;

/**
 * One logical unit of a USB mass-storage stick, spoken to over bulk-only transport.
 * SKELETON: filled in by the stick-access work.
 */
public class MassStorageLunReader {

	public int getBlockSize() {
		throw new UnsupportedOperationException();
	}

	public long getBlockCount() {
		throw new UnsupportedOperationException();
	}

	public void read(long sector, int count, byte[] buf) {
		throw new UnsupportedOperationException();
	}

	public void write(long sector, int count, byte[] buf) {
		throw new UnsupportedOperationException();
	}
}
