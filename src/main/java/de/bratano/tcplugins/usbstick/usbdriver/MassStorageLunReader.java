package de.bratano.tcplugins.usbstick.usbdriver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.Dump;

/**
 * One logical unit of a USB mass-storage stick, spoken to over bulk-only transport: a 31-byte
 * command block wrapper, the data phase, a 13-byte command status wrapper.
 */
public class MassStorageLunReader {

	private static final int TIMEOUT = 5000;
	private static final int MAX_TRANSFER = 16384;

	private UsbDeviceConnection conn;
	private UsbEndpoint in;
	private UsbEndpoint out;
	private int lun;
	private int tag;
	private int blockSize;
	private long blockCount;

	/** Asks the LUN for its capacity (READ CAPACITY(10)). */
	public MassStorageLunReader(UsbDeviceConnection conn, UsbEndpoint in, UsbEndpoint out, int lun) {
		this.conn = conn;
		this.in = in;
		this.out = out;
		this.lun = lun;
		byte[] cap = new byte[8];
		command(new byte[] { 0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, cap, 8, true);
		blockCount = (be32(cap, 0) & 0xFFFFFFFFL) + 1;
		blockSize = be32(cap, 4);
	}

	public int getBlockSize() {
		return blockSize;
	}

	public long getBlockCount() {
		return blockCount;
	}

	/** READ(10) of count blocks from sector into buf. */
	public void read(long sector, int count, byte[] buf) {
		command(rw(0x28, sector, count), buf, count * blockSize, true);
		if (DbgLog.dumpAllReadAccessActive())
			Dump.dump("READ sector " + sector + " count " + count, buf, 0, count * blockSize);
	}

	/** WRITE(10) of count blocks from buf to sector. */
	public void write(long sector, int count, byte[] buf) {
		command(rw(0x2A, sector, count), buf, count * blockSize, false);
	}

	/** START STOP UNIT with the eject bit: the medium stops and may be removed. */
	public void eject() {
		command(new byte[] { 0x1B, 0, 0, 0, 0x02, 0 }, null, 0, false);
	}

	private static byte[] rw(int op, long sector, int count) {
		return new byte[] { (byte) op, 0, (byte) (sector >> 24), (byte) (sector >> 16), (byte) (sector >> 8),
				(byte) sector, 0, (byte) (count >> 8), (byte) count, 0 };
	}

	private static int be32(byte[] b, int p) {
		return (b[p] & 0xFF) << 24 | (b[p + 1] & 0xFF) << 16 | (b[p + 2] & 0xFF) << 8 | b[p + 3] & 0xFF;
	}

	private synchronized void command(byte[] cb, byte[] data, int len, boolean dataIn) {
		DiskDriver.Struct cbw = new DiskDriver.Struct(new byte[31], 0, 31);
		cbw.setU32(0, 0x43425355L);
		cbw.setU32(4, ++tag);
		cbw.setU32(8, len);
		cbw.setU8(12, dataIn ? 0x80 : 0);
		cbw.setU8(13, lun);
		cbw.setU8(14, cb.length);
		System.arraycopy(cb, 0, cbw.buf, 15, cb.length);
		transfer(out, cbw.buf, 0, 31);
		for (int done = 0; done < len;)
			done += transfer(dataIn ? in : out, data, done, Math.min(len - done, MAX_TRANSFER));
		DiskDriver.Struct csw = new DiskDriver.Struct(new byte[13], 0, 13);
		if (conn.bulkTransfer(in, csw.buf, 13, TIMEOUT) != 13 || csw.getU32(0) != 0x53425355L
				|| csw.getU32(4) != tag)
			throw new DiskDriver.RawDiskError("bad CSW for command " + Dump.hex(cb[0]) + ": " + Dump.dumpToHex(csw.buf, 0, 13));
		if (csw.getU8(12) != 0)
			throw new DiskDriver.RawDiskError("command " + Dump.hex(cb[0]) + " failed, status " + csw.getU8(12));
	}

	private int transfer(UsbEndpoint ep, byte[] buf, int off, int len) {
		int n = conn.bulkTransfer(ep, buf, off, len, TIMEOUT);
		if (n <= 0)
			throw new DiskDriver.RawDiskError("bulk transfer of " + len + " bytes failed (" + n + ")");
		return n;
	}
}
