package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A FAT directory: its 32-byte entries are read once into data and written back where they
 * change. startCluster 0 is the FAT12/16 fixed root region.
 */
public class FATDirectory {

	public static class DirEntry {
		public String name;
		public String shortName;
		public boolean isDir;
		public long filesize;
		public long firstCluster;
		public Date timestamp;
		/** Index of the short entry in the directory and the count of slots with its LFN entries; -1 while not on disk. */
		int entryIdx, entryCount;
		int attr;

		public DirEntry(int entryIdx, int entryCount, String name, String shortName, boolean isDir, long filesize, long firstCluster, Date timestamp) {
			this.entryIdx = entryIdx;
			this.entryCount = entryCount;
			this.name = name;
			this.shortName = shortName;
			this.isDir = isDir;
			this.filesize = filesize;
			this.firstCluster = firstCluster;
			this.timestamp = timestamp;
		}
	}

	private final DiskDriver.FATPartitionFS fs;
	private final String path;
	private final long startCluster;
	/** null for the fixed root. */
	private long[] chain;
	private byte[] data;
	private List<DirEntry> entries;
	private String volumeLabel;

	public FATDirectory(DiskDriver.FATPartitionFS partitionFS, String path, long startCluster) {
		this.fs = partitionFS;
		this.path = path;
		this.startCluster = startCluster;
	}

	public String getPath() {
		return path;
	}

	/** The root answers 0, also on FAT32, as ".." of its children must hold. */
	public long getStartCluster() {
		return path.equals("/") ? 0 : startCluster;
	}

	public String getVolumeLabel() {
		load();
		return volumeLabel;
	}

	/** The entries without ".", "..", the volume label and deleted ones. */
	public List<DirEntry> getDirEntries() {
		load();
		return new ArrayList<DirEntry>(entries);
	}

	/** Matches the long or the short name, ignoring case. */
	public DirEntry getDirEntry(String name) {
		load();
		for (DirEntry e : entries) {
			if (e.name.equalsIgnoreCase(name) || e.shortName.equalsIgnoreCase(name))
				return e;
		}
		return null;
	}

	/**
	 * Writes the entry under a unique short name, with LFN entries where the name is not that
	 * short name in upper or lower case parts. A full folder grows by a cluster; a full fixed root throws.
	 */
	public void createDirEntry(DirEntry e) throws IOException {
		load();
		if (getDirEntry(e.name) != null)
			throw new IOException("exists: " + e.name);
		String sn = makeShortName(e.name);
		int len = e.name.length();
		int nt = caseBits(e.name, sn);
		int count = nt >= 0 ? 1 : (len + 12) / 13 + 1;
		int s = findFree(count) + count - 1;
		Arrays.fill(data, (s - count + 1) * 32, (s + 1) * 32, (byte) 0);
		DiskDriver.DirectoryEntry de = new DiskDriver.DirectoryEntry(data, s * 32);
		int dot = sn.indexOf('.');
		de.setDIR_Name(String.format("%-8s%-3s", dot < 0 ? sn : sn.substring(0, dot), dot < 0 ? "" : sn.substring(dot + 1)));
		de.setDIR_Attr(e.attr != 0 ? e.attr : e.isDir ? 0x10 : 0x20);
		de.setDIR_NTRes(Math.max(nt, 0));
		de.setDIR_FileSize(e.isDir ? 0 : e.filesize);
		de.setFstClus(e.firstCluster);
		de.setWrtDateTime(e.timestamp);
		de.setDIR_CrtDate(de.getDIR_WrtDate());
		de.setDIR_CrtTime(de.getDIR_WrtTime());
		de.setDIR_LastAccDate(de.getDIR_WrtDate());
		int sum = checksum(s * 32);
		for (int k = 1; k < count; k++) {
			DiskDriver.Struct l = new DiskDriver.Struct(data, (s - k) * 32, 32);
			l.setU8(0, k == count - 1 ? 0x40 | k : k);
			l.setU8(11, 0x0F);
			l.setU8(13, sum);
			for (int j = 0; j < 13; j++) {
				int p = (k - 1) * 13 + j;
				l.setU16(lfnOffset(j), p < len ? e.name.charAt(p) : p == len ? 0 : 0xFFFF);
			}
		}
		writeBack(s - count + 1, s);
		e.entryIdx = s;
		e.entryCount = count;
		e.shortName = sn;
		entries.add(e);
		if (e.isDir && e.firstCluster != 0) {
			// A folder moved here gets its ".." pointed at this folder.
			byte[] buf = new byte[fs.getClusterSize()];
			fs.readCluster(e.firstCluster, buf);
			DiskDriver.DirectoryEntry dotdot = new DiskDriver.DirectoryEntry(buf, 32);
			if (dotdot.getFstClus() != getStartCluster()) {
				dotdot.setFstClus(getStartCluster());
				fs.writeCluster(e.firstCluster, buf);
			}
		}
	}

	/** Marks the entry's slots deleted; a folder leaves the directory cache. */
	public void removeDirEntry(DirEntry dirEntry) throws IOException {
		load();
		DirEntry found = null;
		for (DirEntry e : entries) {
			if (e.entryIdx == dirEntry.entryIdx)
				found = e;
		}
		if (found == null)
			throw new IOException("no entry: " + dirEntry.name);
		for (int i = found.entryIdx - found.entryCount + 1; i <= found.entryIdx; i++)
			data[i * 32] = (byte) 0xE5;
		writeBack(found.entryIdx - found.entryCount + 1, found.entryIdx);
		entries.remove(found);
		if (found.isDir)
			fs.removeDirFromCache(path.equals("/") ? "/" + found.name : path + "/" + found.name);
	}

	private void load() {
		if (data != null)
			return;
		if (startCluster == 0) {
			data = new byte[fs.getFixedRootSize()];
			fs.readFixedRoot(data);
		} else {
			chain = fs.getClusterChain(startCluster);
			int cs = fs.getClusterSize();
			byte[] buf = new byte[cs];
			data = new byte[chain.length * cs];
			for (int i = 0; i < chain.length; i++) {
				fs.readCluster(chain[i], buf);
				System.arraycopy(buf, 0, data, i * cs, cs);
			}
		}
		entries = new ArrayList<DirEntry>();
		char[] lfn = new char[32 * 13];
		// next: the LFN ordinal expected; slots: LFN entries of a complete long name before this entry.
		int next = 0, slots = 0, total = 0, sum = 0;
		for (int i = 0; i < data.length / 32; i++) {
			DiskDriver.DirectoryEntry de = new DiskDriver.DirectoryEntry(data, i * 32);
			int b0 = de.getU8(0), attr = de.getDIR_Attr();
			if (b0 == 0)
				break;
			if (b0 != 0xE5 && attr == 0x0F) {
				int ord = b0 & 0x1F;
				if ((b0 & 0x40) != 0) {
					next = total = ord;
					sum = de.getU8(13);
				}
				if (ord == 0 || ord != next || de.getU8(13) != sum) {
					next = slots = 0;
					continue;
				}
				for (int j = 0; j < 13; j++)
					lfn[(ord - 1) * 13 + j] = (char) de.getU16(lfnOffset(j));
				next--;
				slots = next == 0 ? total : 0;
				continue;
			}
			String raw = de.getDIR_Name();
			if (b0 != 0xE5 && (attr & 0x08) != 0) {
				volumeLabel = raw.trim();
			} else if (b0 != 0xE5 && b0 != '.') {
				String base = raw.substring(0, 8).trim(), ext = raw.substring(8).trim();
				String sn = base + (ext.isEmpty() ? "" : "." + ext);
				String name;
				if (slots > 0 && checksum(i * 32) == sum) {
					int n = 0;
					while (n < slots * 13 && lfn[n] != 0)
						n++;
					name = new String(lfn, 0, n);
				} else {
					// Windows keeps lower-case 8.3 names as NTRes bits: 0x08 the base, 0x10 the extension.
					int nt = de.getDIR_NTRes();
					name = ((nt & 0x08) != 0 ? base.toLowerCase(Locale.ROOT) : base)
							+ (ext.isEmpty() ? "" : "." + ((nt & 0x10) != 0 ? ext.toLowerCase(Locale.ROOT) : ext));
					slots = 0;
				}
				DirEntry e = new DirEntry(i, slots + 1, name, sn, (attr & 0x10) != 0, de.getDIR_FileSize(), de.getFstClus(), de.getWrtDateTime());
				e.attr = attr;
				entries.add(e);
			}
			next = slots = 0;
		}
	}

	/** The first run of count free slots; the folder grows where there is none. */
	private int findFree(int count) throws IOException {
		int run = 0;
		for (int i = 0;; i++) {
			if (i == data.length / 32)
				grow();
			int b0 = data[i * 32] & 0xFF;
			run = b0 == 0 || b0 == 0xE5 ? run + 1 : 0;
			if (run == count)
				return i - count + 1;
		}
	}

	private void grow() throws IOException {
		if (chain == null)
			throw new IOException("root directory full");
		long c = fs.findNextFreeCluster();
		if (c < 2)
			throw new IOException("out of disk space");
		int cs = fs.getClusterSize();
		fs.writeCluster(c, new byte[cs]);
		fs.writeFATEntry(c, -1);
		fs.writeFATEntry(chain[chain.length - 1], c);
		fs.commitFATChanges();
		chain = Arrays.copyOf(chain, chain.length + 1);
		chain[chain.length - 1] = c;
		data = Arrays.copyOf(data, data.length + cs);
	}

	/** Writes the clusters (or the fixed root) that hold slots from to to. */
	private void writeBack(int from, int to) {
		if (chain == null) {
			fs.writeFixedRoot(data);
			return;
		}
		int cs = fs.getClusterSize();
		byte[] buf = new byte[cs];
		for (int c = from * 32 / cs; c <= to * 32 / cs; c++) {
			System.arraycopy(data, c * cs, buf, 0, cs);
			fs.writeCluster(chain[c], buf);
		}
	}

	/**
	 * The upper-cased name if it is a valid 8.3 name (the caller checked it is not in use), else basis~n: invalid characters
	 * become '_', spaces and periods other than the last are dropped.
	 */
	private String makeShortName(String name) {
		String up = name.toUpperCase(Locale.ROOT);
		int dot = up.lastIndexOf('.');
		String base = clean(dot > 0 ? up.substring(0, dot) : up), ext = clean(dot > 0 ? up.substring(dot + 1) : "");
		base = base.substring(0, Math.min(8, base.length()));
		ext = ext.isEmpty() ? "" : "." + ext.substring(0, Math.min(3, ext.length()));
		if (up.equals(base + ext))
			return base + ext;
		for (int n = 1;; n++) {
			String tail = "~" + n, sn = base.substring(0, Math.min(base.length(), 8 - tail.length())) + tail + ext;
			if (getDirEntry(sn) == null)
				return sn;
		}
	}

	/** The NTRes bits that give name from its short name, -1 where it needs LFN entries. */
	private static int caseBits(String name, String sn) {
		if (!name.equalsIgnoreCase(sn))
			return -1;
		int dot = name.indexOf('.'), bits = 0;
		for (int part = 0; part < 2; part++) {
			String n = part == 0 ? name.substring(0, dot < 0 ? name.length() : dot) : dot < 0 ? "" : name.substring(dot);
			if (!n.equals(n.toUpperCase(Locale.ROOT))) {
				if (!n.equals(n.toLowerCase(Locale.ROOT)))
					return -1;
				bits |= 8 << part;
			}
		}
		return bits;
	}

	private static String clean(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c != ' ' && c != '.')
				b.append(c < 128 && (Character.isLetterOrDigit(c) || "!#$%&'()-@^_`{}~".indexOf(c) >= 0) ? c : '_');
		}
		return b.toString();
	}

	private int checksum(int off) {
		int sum = 0;
		for (int k = 0; k < 11; k++)
			sum = (((sum & 1) << 7) + (sum >> 1) + (data[off + k] & 0xFF)) & 0xFF;
		return sum;
	}

	/** Byte offset of the j-th of the 13 UTF-16 characters in an LFN entry. */
	private static int lfnOffset(int j) {
		return j < 5 ? 1 + 2 * j : j < 11 ? 14 + 2 * (j - 5) : 28 + 2 * (j - 11);
	}
}
