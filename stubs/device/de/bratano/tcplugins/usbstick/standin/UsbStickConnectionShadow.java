// STAND-IN for the firmware of a USB stick: a Robolectric shadow of UsbDeviceConnection whose
// bulk transfers answer the bulk-only transport (31-byte CBW, data, 13-byte CSW) and the SCSI
// commands READ CAPACITY(10), READ(10), WRITE(10), START STOP UNIT, on the disk image file
// UsbStick.attach gave the device. After an eject every medium access fails.
package de.bratano.tcplugins.usbstick.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Answers bulk transfers without any device: OUT bytes are read as a command block wrapper, or as
 * image data while a WRITE(10) still expects some; IN transfers hand out the prepared data first,
 * then a 13-byte status wrapper echoing the last tag.
 */
@Implements(UsbDeviceConnection.class)
public class UsbStickConnectionShadow extends ShadowUsbDeviceConnection {

	@RealObject
	private UsbDeviceConnection real;
	private RandomAccessFile image;
	private boolean ejected;
	private int tag, status;
	private byte[] in = new byte[0];
	private int inPos;
	private long writePos, writeLeft;

	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
		return bulkTransfer(ep, buf, 0, len, timeout);
	}

	/**
	 * The timeout is ignored here, unlike Android, where a transfer gives up after that many
	 * milliseconds.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int off, int len, int timeout) {
		if (UsbStick.failTransfers)
			return -1;
		try {
			if (ep.getDirection() == UsbConstants.USB_DIR_IN)
				return answer(buf, off, len);
			if (writeLeft > 0) {
				int n = (int) Math.min(len, writeLeft);
				if (status == 0) {
					file().seek(writePos);
					file().write(buf, off, n);
				}
				writePos += n;
				writeLeft -= n;
				return n;
			}
			command(ByteBuffer.wrap(buf, off, len).slice().order(ByteOrder.LITTLE_ENDIAN));
			return len;
		} catch (IOException e) {
			return -1;
		}
	}

	private int answer(byte[] buf, int off, int len) {
		if (inPos < in.length) {
			int n = Math.min(len, in.length - inPos);
			System.arraycopy(in, inPos, buf, off, n);
			inPos += n;
			return n;
		}
		ByteBuffer csw = ByteBuffer.wrap(buf, off, 13).order(ByteOrder.LITTLE_ENDIAN);
		csw.putInt(UsbStick.badCsw ? 0x12345678 : 0x53425355).putInt(tag).putInt(0).put((byte) status);
		return 13;
	}

	private void command(ByteBuffer cbw) throws IOException {
		if (cbw.limit() != 31 || cbw.getInt(0) != 0x43425355)
			throw new IOException("no CBW");
		tag = cbw.getInt(4);
		int dataLen = cbw.getInt(8);
		int op = cbw.get(15) & 0xFF;
		UsbStick.opcodes.add(op);
		long lba = cbw.order(ByteOrder.BIG_ENDIAN).getInt(17) & 0xFFFFFFFFL;
		int count = cbw.getShort(22) & 0xFFFF;
		status = ejected && op != 0x1B ? 1 : 0;
		in = new byte[(cbw.get(12) & 0x80) != 0 ? dataLen : 0];
		inPos = 0;
		if (op == 0x25)
			ByteBuffer.wrap(in).putInt((int) (file().length() / 512 - 1)).putInt(512);
		else if (op == 0x28 && status == 0) {
			file().seek(lba * 512);
			file().readFully(in, 0, count * 512);
		} else if (op == 0x2A) {
			writePos = lba * 512;
			writeLeft = count * 512L;
		} else if (op == 0x1B)
			ejected = (cbw.get(19) & 2) != 0;
		else if (op != 0x28)
			status = 1;
	}

	private RandomAccessFile file() throws IOException {
		if (image == null) {
			UsbDevice d = ReflectionHelpers.getField(real, "mDevice");
			image = new RandomAccessFile(UsbStick.images.get(d.getDeviceName()), "rw");
		}
		return image;
	}

	@Implementation
	protected void close() throws IOException {
		if (image != null)
			image.close();
	}
}
