package de.bratano.tcplugins.usbstick.exfat;

/** SKELETON. */
public class ExFATDirectory {

	public static class GenericDirectoryEntry {
		public GenericDirectoryEntry(byte[] buf, int offset) { }
		public boolean isEndMarker() { throw new UnsupportedOperationException(); }
		public boolean entryAllocationBitmap() { throw new UnsupportedOperationException(); }
		public boolean entryVolumeLabel() { throw new UnsupportedOperationException(); }
		public boolean entryUpcaseTable() { throw new UnsupportedOperationException(); }
		public long getFirstCluster() { throw new UnsupportedOperationException(); }
		public long getDataLength() { throw new UnsupportedOperationException(); }
		public String getVL_VolumeLabel() { throw new UnsupportedOperationException(); }
		public GenericDirectoryEntry next() { throw new UnsupportedOperationException(); }
	}
}
