package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * An exFAT directory, read whole into memory. A file or folder is an entry set: file entry 0x85,
 * stream extension 0xC0 and file name entries 0xC1 (15 characters each). Changed entries are
 * written back sector by sector.
 */
public class ExFATDirectory {

	/** One 32-byte directory entry. */
	public static class GenericDirectoryEntry extends DiskDriver.Struct {
		public GenericDirectoryEntry(byte[] buf, int offset) {
			super(buf, offset, 32);
		}

		public int getEntryType() {
			return getU8(0);
		}

		public boolean isEndMarker() {
			return getEntryType() == 0;
		}

		public boolean entryAllocationBitmap() {
			return getEntryType() == 0x81;
		}

		public boolean entryUpcaseTable() {
			return getEntryType() == 0x82;
		}

		public boolean entryVolumeLabel() {
			return getEntryType() == 0x83;
		}

		public long getFirstCluster() {
			return getU32(20);
		}

		public long getDataLength() {
			return getU64(24);
		}

		public String getVL_VolumeLabel() {
			return getChars(2, getU8(1));
		}

		public String getChars(int pos, int count) {
			char[] c = new char[count];
			for (int i = 0; i < count; i++)
				c[i] = (char) getU16(pos + 2 * i);
			return new String(c);
		}

		/** The following entry in the buffer, null at its end. */
		public GenericDirectoryEntry next() {
			return offset + 64 <= buf.length ? new GenericDirectoryEntry(buf, offset + 32) : null;
		}

		@Override
		public String toString() {
			return "entry " + Integer.toHexString(getEntryType()) + " at " + offset;
		}
	}

	/** A file or folder; pos and count place its entry set, pos is -1 before it is written. */
	public static class DirEntry {
		public String name;
		public boolean isDir;
		public long filesize;
		public long firstCluster;
		public boolean noFatChain;
		public Date timestamp;
		/** The file entry as read, which keeps attributes and creation time; null for a new one. */
		byte[] primary;
		int pos = -1;
		int count;

		public DirEntry(String name, boolean isDir, long filesize, long firstCluster, boolean noFatChain, Date timestamp) {
			this.name = name;
			this.isDir = isDir;
			this.filesize = filesize;
			this.firstCluster = firstCluster;
			this.noFatChain = noFatChain;
			this.timestamp = timestamp;
		}
	}

	private DiskDriver.ExFATPartitionFS partitionFS;
	private ExFATManager manager;
	private String path;
	private ExFATDirectory parent;
	private DirEntry self;
	private long[] chain;
	private byte[] data;
	private List<DirEntry> entries = new ArrayList<>();

	/** self is the folder's entry in parent; both are null for the root. */
	public ExFATDirectory(DiskDriver.ExFATPartitionFS partitionFS, String path, ExFATDirectory parent, DirEntry self) {
		this.partitionFS = partitionFS;
		this.manager = partitionFS.getManager();
		this.path = path;
		this.parent = parent;
		this.self = self;
		int cs = partitionFS.getClusterSize();
		if (self == null)
			chain = partitionFS.getClusterChain(partitionFS.getRootDirectoryCluster(), -1, false);
		else
			chain = partitionFS.getClusterChain(self.firstCluster, self.filesize / cs, self.noFatChain);
		data = new byte[chain.length * cs];
		byte[] buf = new byte[cs];
		for (int i = 0; i < chain.length; i++) {
			partitionFS.readCluster(chain[i], buf);
			System.arraycopy(buf, 0, data, i * cs, cs);
		}
		for (int i = 0; i < data.length / 32; i++) {
			GenericDirectoryEntry f = new GenericDirectoryEntry(data, i * 32);
			if (f.isEndMarker())
				break;
			if (f.getEntryType() != 0x85)
				continue;
			GenericDirectoryEntry s = f.next();
			StringBuilder name = new StringBuilder();
			for (int k = 0; k < s.getU8(3); k += 15)
				name.append(new GenericDirectoryEntry(data, (i + 2 + k / 15) * 32).getChars(2, Math.min(15, s.getU8(3) - k)));
			DirEntry e = new DirEntry(name.toString(), (f.getU16(4) & 0x10) != 0, s.getU64(24), s.getU32(20),
					(s.getU8(1) & 2) != 0, readTime((int) f.getU32(12), f.getU8(21), f.getU8(23)));
			e.primary = Arrays.copyOfRange(data, i * 32, i * 32 + 32);
			e.pos = i;
			e.count = f.getU8(1) + 1;
			entries.add(e);
			i += e.count - 1;
		}
	}

	/** A local time with 10 ms steps; a valid UTC offset (bit 7) moves it to this zone. */
	private static Date readTime(int timestamp, int tenMs, int utcOffset) {
		long t = ExFATUtil.dateFromTimestamp(timestamp).getTime() + tenMs * 10L;
		if ((utcOffset & 0x80) != 0)
			t += TimeZone.getDefault().getOffset(t) - (utcOffset << 25 >> 25) * 900000L;
		return new Date(t);
	}

	/** The checksum step the spec uses for the name hash and the entry set checksum. */
	private static int rot(int sum, int b) {
		return ((sum & 1) << 15 | sum >> 1) + (b & 0xFF) & 0xFFFF;
	}

	private static int nameHash(String upCaseName) {
		int h = 0;
		for (int i = 0; i < upCaseName.length(); i++) {
			h = rot(h, upCaseName.charAt(i));
			h = rot(h, upCaseName.charAt(i) >> 8);
		}
		return h;
	}

	/** Over the whole set but bytes 2 and 3, where it is kept. */
	private static int setChecksum(byte[] set) {
		int sum = 0;
		for (int i = 0; i < set.length; i++)
			if (i != 2 && i != 3)
				sum = rot(sum, set[i]);
		return sum;
	}

	private byte[] entrySet(DirEntry e) {
		int n = (e.name.length() + 14) / 15;
		byte[] set = new byte[32 * (n + 2)];
		DiskDriver.Struct f = new DiskDriver.Struct(set, 0, 32);
		DiskDriver.Struct s = new DiskDriver.Struct(set, 32, 32);
		// The fields hold the time at the offset that is written with them.
		int tz = ExFATUtil.getCurrentTZOffset();
		long t = e.timestamp.getTime();
		Date local = new Date(t + (tz << 25 >> 25) * 900000L - TimeZone.getDefault().getOffset(t));
		int ts = ExFATUtil.timestampFromDate(local);
		int tenMs = local.getSeconds() % 2 * 100 + (int) (t % 1000) / 10;
		if (e.primary != null) {
			System.arraycopy(e.primary, 0, set, 0, 32);
		} else {
			f.setU16(4, e.isDir ? 0x10 : 0x20);
			f.setU32(8, ts);
			f.setU32(16, ts);
			f.setU8(20, tenMs);
			f.setU8(22, tz);
			f.setU8(24, tz);
		}
		f.setU8(0, 0x85);
		f.setU8(1, n + 1);
		f.setU32(12, ts);
		f.setU8(21, tenMs);
		f.setU8(23, tz);
		s.setU8(0, 0xC0);
		s.setU8(1, e.noFatChain ? 3 : 1);
		s.setU8(3, e.name.length());
		s.setU16(4, nameHash(manager.toUpCaseName(e.name)));
		s.setU64(8, e.filesize);
		s.setU32(20, e.firstCluster);
		s.setU64(24, e.filesize);
		for (int i = 0; i < e.name.length(); i++) {
			set[64 + i / 15 * 32] = (byte) 0xC1;
			new DiskDriver.Struct(set, 64 + i / 15 * 32, 32).setU16(2 + i % 15 * 2, e.name.charAt(i));
		}
		f.setU16(2, setChecksum(set));
		return set;
	}

	public String getPath() {
		return path;
	}

	public List<DirEntry> getDirEntries() {
		return entries;
	}

	/** Looks the name up through the up-case table, so case does not matter. */
	public DirEntry getDirEntry(String name) {
		String up = manager.toUpCaseName(name);
		for (DirEntry e : entries)
			if (manager.toUpCaseName(e.name).equals(up))
				return e;
		return null;
	}

	/** Writes the set into the first run of free entries, growing the folder where none fits. */
	public void createDirEntry(DirEntry e) throws IOException {
		byte[] set = entrySet(e);
		int n = set.length / 32;
		int pos;
		while ((pos = findFree(n)) < 0)
			grow();
		System.arraycopy(set, 0, data, pos * 32, set.length);
		e.primary = Arrays.copyOf(set, 32);
		e.pos = pos;
		e.count = n;
		flush(pos, n);
		entries.add(e);
	}

	/** Rewrites an entry set in place (same name, so same size). */
	public void updateDirEntry(DirEntry e) throws IOException {
		byte[] set = entrySet(e);
		System.arraycopy(set, 0, data, e.pos * 32, set.length);
		flush(e.pos, e.count);
	}

	/** Clears the in-use bit of each entry of the set. */
	public void removeDirEntry(DirEntry e) throws IOException {
		for (int i = 0; i < e.count; i++)
			data[(e.pos + i) * 32] &= 0x7F;
		flush(e.pos, e.count);
		for (Iterator<DirEntry> it = entries.iterator(); it.hasNext();)
			if (it.next().pos == e.pos)
				it.remove();
	}

	/** Entries not in use: deleted ones and those from the end marker on. */
	private int findFree(int n) {
		int run = 0;
		for (int i = 0; i < data.length / 32; i++) {
			if ((data[i * 32] & 0x80) != 0)
				run = 0;
			else if (++run == n)
				return i - n + 1;
		}
		return -1;
	}

	/**
	 * Adds a zeroed cluster. A folder without FAT chain keeps it only while the new cluster
	 * follows on; else its chain is written to the FAT first. The parent's entry gets the new
	 * length.
	 */
	private void grow() throws IOException {
		int cs = partitionFS.getClusterSize();
		long last = chain[chain.length - 1];
		long c = manager.findNextFreeCluster();
		if (c < 2) {
			manager.rollbackFATChanges();
			throw new IOException("out of disk space");
		}
		manager.allocateCluster(c);
		boolean contiguous = self != null && self.noFatChain && c == last + 1;
		if (!contiguous) {
			if (self != null && self.noFatChain)
				for (int i = 0; i < chain.length - 1; i++)
					manager.writeFATEntry(chain[i], chain[i + 1]);
			manager.writeFATEntry(last, c);
			manager.writeFATEntry(c, -1);
		}
		partitionFS.writeCluster(c, new byte[cs]);
		manager.commitFATChanges();
		chain = Arrays.copyOf(chain, chain.length + 1);
		chain[chain.length - 1] = c;
		data = Arrays.copyOf(data, data.length + cs);
		if (self != null) {
			self.noFatChain = contiguous;
			self.filesize += cs;
			parent.updateDirEntry(self);
		}
	}

	/** Writes the sectors that hold entries pos to pos+count-1. */
	private void flush(int pos, int count) {
		int cs = partitionFS.getClusterSize();
		int ss = partitionFS.getSectorSize();
		for (int s = pos * 32 / ss; s <= ((pos + count) * 32 - 1) / ss; s++)
			partitionFS.writeSectors(partitionFS.clusterToSector(chain[s * ss / cs]) + s * ss % cs / ss, 1,
					Arrays.copyOfRange(data, s * ss, s * ss + ss));
	}
}
