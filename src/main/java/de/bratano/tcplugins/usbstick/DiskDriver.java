package de.bratano.tcplugins.usbstick;

import de.bratano.tcplugins.usbstick.exfat.ExFATDirectory;
import de.bratano.tcplugins.usbstick.exfat.ExFATFileImpl;
import de.bratano.tcplugins.usbstick.exfat.ExFATManager;
import de.bratano.tcplugins.usbstick.fat.FATDirectory;
import de.bratano.tcplugins.usbstick.fat.FATFileImpl;
import de.bratano.tcplugins.usbstick.fat.FATManager;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.ntfs.NTFSDirectoryCache;
import de.bratano.tcplugins.usbstick.ntfs.NTFSFileImpl;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageLunReader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads a LUN's partition table and opens the file system of each partition.
 */
public class DiskDriver {

	public enum FSTYPE {
		FAT12, FAT16, FAT32, EXFAT, NTFS, UNKNOWN
	}

	public static class RawDiskError extends RuntimeException {
		public RawDiskError(String msg) {
			super(msg);
		}

		public RawDiskError(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * A window of size bytes at offset in buf, read and written as little-endian fields.
	 */
	public static class Struct {
		public byte[] buf;
		public int offset;
		public int size;

		public Struct(byte[] buf, int offset, int size) {
			this.buf = buf;
			this.offset = offset;
			this.size = size;
		}

		public int getU8(int pos) {
			return buf[offset + pos] & 0xFF;
		}

		public int getU16(int pos) {
			return getU8(pos) | getU8(pos + 1) << 8;
		}

		public long getU32(int pos) {
			return getU16(pos) | (long) getU16(pos + 2) << 16;
		}

		public long getU64(int pos) {
			return getU32(pos) | getU32(pos + 4) << 32;
		}

		public void setU8(int pos, int v) {
			buf[offset + pos] = (byte) v;
		}

		public void setU16(int pos, int v) {
			setU8(pos, v);
			setU8(pos + 1, v >> 8);
		}

		public void setU32(int pos, long v) {
			setU16(pos, (int) v);
			setU16(pos + 2, (int) (v >> 16));
		}

		public void setU64(int pos, long v) {
			setU32(pos, v);
			setU32(pos + 4, v >> 32);
		}

		public static String hex8(long v) {
			return String.format("%08x", v);
		}

		public static String hex16(long v) {
			return String.format("%016x", v);
		}
	}

	/**
	 * The file system of one partition.
	 */
	public abstract static class PartitionFS {

		/** The volume's name, null where it has none. */
		public abstract String getVolumeName();

		/** The file at a path inside this partition ("/" is its root). */
		public abstract FileInterface getFile(String path);

		/** Free bytes, -1 where the file system does not count them. */
		public long getFreeBytes() {
			return -1;
		}
	}

	/**
	 * The file system a boot sector holds: NTFS and exFAT by their names, FAT by the count of
	 * clusters as the FAT rules compute it.
	 */
	public static FSTYPE getFSType(byte[] boot) {
		Struct bs = new Struct(boot, 0, 512);
		String oem = new String(boot, 3, 8, StandardCharsets.US_ASCII);
		if (oem.equals("EXFAT   "))
			return FSTYPE.EXFAT;
		if (oem.equals("NTFS    "))
			return FSTYPE.NTFS;
		if (bs.getU16(510) != 0xAA55)
			return FSTYPE.UNKNOWN;
		long bytesPerSec = bs.getU16(11);
		long secPerClus = bs.getU8(13);
		long rsvd = bs.getU16(14);
		long numFATs = bs.getU8(16);
		long rootEnt = bs.getU16(17);
		if (bytesPerSec == 0 || secPerClus == 0 || numFATs == 0 || rsvd == 0)
			return FSTYPE.UNKNOWN;
		long fatSz = bs.getU16(22) != 0 ? bs.getU16(22) : bs.getU32(36);
		long totSec = bs.getU16(19) != 0 ? bs.getU16(19) : bs.getU32(32);
		long rootDirSectors = (rootEnt * 32 + bytesPerSec - 1) / bytesPerSec;
		long dataSec = totSec - (rsvd + numFATs * fatSz + rootDirSectors);
		long count = dataSec / secPerClus;
		if (count < 4085)
			return FSTYPE.FAT12;
		if (count < 65525)
			return FSTYPE.FAT16;
		return FSTYPE.FAT32;
	}

	/** A FAT directory's 32-byte entry. Dates and times are FAT local time, 2-second steps. */
	public static class DirectoryEntry extends Struct {
		public DirectoryEntry(byte[] buf, int offset) {
			super(buf, offset, 32);
		}

		public String getDIR_Name() { return new String(buf, offset, 11, StandardCharsets.ISO_8859_1); }
		public void setDIR_Name(String name) { for (int i = 0; i < 11; i++) setU8(i, name.charAt(i)); }
		public int getDIR_Attr() { return getU8(11); }
		public void setDIR_Attr(int v) { setU8(11, v); }
		public int getDIR_NTRes() { return getU8(12); }
		public void setDIR_NTRes(int v) { setU8(12, v); }
		public void setDIR_CrtTimeTenth(int v) { setU8(13, v); }
		public void setDIR_CrtTime(int v) { setU16(14, v); }
		public void setDIR_CrtDate(int v) { setU16(16, v); }
		public void setDIR_LastAccDate(int v) { setU16(18, v); }
		public int getDIR_WrtTime() { return getU16(22); }
		public int getDIR_WrtDate() { return getU16(24); }
		public long getFstClus() { return getU16(26) | (long) getU16(20) << 16; }
		public long getDIR_FileSize() { return getU32(28); }
		public void setDIR_FileSize(long v) { setU32(28, v); }

		public void setFstClus(long cluster) {
			setU16(26, (int) cluster);
			setU16(20, (int) (cluster >> 16));
		}

		public Date getWrtDateTime() {
			int d = getDIR_WrtDate(), t = getDIR_WrtTime();
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(1980 + (d >> 9), (d >> 5 & 15) - 1, d & 31, t >> 11, t >> 5 & 63, (t & 31) * 2);
			return c.getTime();
		}

		/** Years outside 1980..2107 are clamped to the range FAT can hold. */
		public void setWrtDateTime(Date d) {
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			int y = Math.max(0, Math.min(127, c.get(Calendar.YEAR) - 1980));
			setU16(22, c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2);
			setU16(24, y << 9 | (c.get(Calendar.MONTH) + 1) << 5 | c.get(Calendar.DAY_OF_MONTH));
		}
	}

	/**
	 * A FAT12/16/32 partition: the BPB, cluster I/O, the FAT through FATManager, the FAT12/16
	 * fixed root region and a cache of directories by path (case ignored, as FAT does).
	 */
	public static class FATPartitionFS extends PartitionFS {
		private final MassStorageLunReader mslr;
		private final FATManager fat;
		private final int bytesPerSec, secPerClus, rootSize;
		private final long rootSector, firstDataSector, rootClus, fsInfoSector;
		private boolean fsInfoDone;
		private final Map<String, FATDirectory> dirCache = new HashMap<>();

		public FATPartitionFS(MassStorageLunReader mslr, long startSector, byte[] boot, FSTYPE type) {
			this.mslr = mslr;
			Struct bs = new Struct(boot, 0, 512);
			bytesPerSec = bs.getU16(11);
			secPerClus = bs.getU8(13);
			long rsvd = bs.getU16(14);
			int numFATs = bs.getU8(16);
			long fatSz = bs.getU16(22) != 0 ? bs.getU16(22) : bs.getU32(36);
			long totSec = bs.getU16(19) != 0 ? bs.getU16(19) : bs.getU32(32);
			rootSize = (bs.getU16(17) * 32 + bytesPerSec - 1) / bytesPerSec * bytesPerSec;
			rootSector = startSector + rsvd + numFATs * fatSz;
			firstDataSector = rootSector + rootSize / bytesPerSec;
			rootClus = type == FSTYPE.FAT32 ? bs.getU32(44) : 0;
			fsInfoSector = type == FSTYPE.FAT32 && bs.getU16(48) != 0 ? startSector + bs.getU16(48) : 0;
			fat = new FATManager(mslr, type, startSector, bytesPerSec, rsvd, numFATs, fatSz,
					(totSec - (firstDataSector - startSector)) / secPerClus);
		}

		/** The label held in the root directory, null where there is none. */
		public String getVolumeName() { return getRootDir().getVolumeLabel(); }
		public FileInterface getFile(String path) { return new FATFileImpl(this, path); }
		public int getClusterSize() { return bytesPerSec * secPerClus; }
		public long[] getClusterChain(long firstCluster) { return fat.getClusterChain(firstCluster); }
		public void readCluster(long cluster, byte[] buf) { mslr.read(firstDataSector + (cluster - 2) * secPerClus, secPerClus, buf); }
		public void writeCluster(long cluster, byte[] buf) { mslr.write(firstDataSector + (cluster - 2) * secPerClus, secPerClus, buf); }
		public long readFATEntry(long cluster) { return fat.readFATEntry(cluster); }
		public void writeFATEntry(long cluster, long value) { fat.writeFATEntry(cluster, value); }
		public long findNextFreeCluster() { return fat.findNextFreeCluster(); }
		public long findNextFreeCluster(long searchStart) { return fat.findNextFreeCluster(searchStart); }
		public void rollbackFATChanges() { fat.rollbackFATChanges(); }

		/** The first commit of FAT changes on FAT32 marks FSInfo's free count and next-free hint as unknown. */
		public void commitFATChanges() {
			if (fsInfoSector != 0 && !fsInfoDone) {
				byte[] b = new byte[mslr.getBlockSize()];
				mslr.read(fsInfoSector, 1, b);
				new Struct(b, 0, 512).setU64(488, -1);
				mslr.write(fsInfoSector, 1, b);
				fsInfoDone = true;
			}
			fat.commitFATChanges();
		}

		/** 0 on FAT12/16, where the root is the fixed region before the data clusters. */
		public long getFirstRootDirCluster() { return rootClus; }
		public int getFixedRootSize() { return rootSize; }
		public void readFixedRoot(byte[] buf) { mslr.read(rootSector, rootSize / bytesPerSec, buf); }
		public void writeFixedRoot(byte[] buf) { mslr.write(rootSector, rootSize / bytesPerSec, buf); }

		public FATDirectory getRootDir() {
			FATDirectory dir = getCachedDir("/");
			if (dir == null) {
				dir = new FATDirectory(this, "/", rootClus);
				addDirToCache(dir);
			}
			return dir;
		}

		public FATDirectory getCachedDir(String path) {
			return dirCache.get(path.toLowerCase(Locale.ROOT));
		}

		public void addDirToCache(FATDirectory dir) {
			dirCache.put(dir.getPath().toLowerCase(Locale.ROOT), dir);
		}

		/** Drops a directory and everything below it, once it is deleted or renamed. */
		public void removeDirFromCache(String path) {
			String key = path.toLowerCase(Locale.ROOT);
			dirCache.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + "/"));
		}
	}

	/** An exFAT partition: boot sector fields, cluster and sector access, the directory cache. */
	public static class ExFATPartitionFS extends PartitionFS {
		private MassStorageLunReader mslr;
		private long startSector;
		private long fatOffset;
		private long clusterHeapOffset;
		private long clusterCount;
		private long rootCluster;
		private int sectorSize;
		private int sectorsPerCluster;
		private String volumeName;
		private ExFATManager manager;
		/** Directories read so far, by up-cased path. */
		public final Map<String, ExFATDirectory> dirCache = new HashMap<>();

		public ExFATPartitionFS(MassStorageLunReader mslr, long startSector, byte[] boot) {
			this.mslr = mslr;
			this.startSector = startSector;
			Struct bs = new Struct(boot, 0, 512);
			fatOffset = bs.getU32(80);
			clusterHeapOffset = bs.getU32(88);
			clusterCount = bs.getU32(92);
			rootCluster = bs.getU32(96);
			sectorSize = 1 << bs.getU8(108);
			sectorsPerCluster = 1 << bs.getU8(109);
			manager = new ExFATManager(this);
			manager.init();
		}

		public String getVolumeName() { return volumeName == null || volumeName.isEmpty() ? null : volumeName; }
		public void setVolumeName(String name) { volumeName = name; }
		public long getFreeBytes() { return manager.getVolumeFreeBytes(); }
		public FileInterface getFile(String path) { return new ExFATFileImpl(this, path); }
		public ExFATManager getManager() { return manager; }
		public int getClusterSize() { return sectorSize * sectorsPerCluster; }
		public int getSectorSize() { return sectorSize; }
		public long getClusterCount() { return clusterCount; }
		public long getFatOffset() { return fatOffset; }
		public long getRootDirectoryCluster() { return rootCluster; }
		public long clusterToSector(long cluster) { return clusterHeapOffset + (cluster - 2) * sectorsPerCluster; }
		public void readSectors(long sector, int count, byte[] buf) { mslr.read(startSector + sector, count, buf); }
		public void writeSectors(long sector, int count, byte[] buf) { mslr.write(startSector + sector, count, buf); }
		public void readCluster(long cluster, byte[] buf) { readSectors(clusterToSector(cluster), sectorsPerCluster, buf); }
		public void writeCluster(long cluster, byte[] buf) { writeSectors(clusterToSector(cluster), sectorsPerCluster, buf); }

		/**
		 * The clusters of a chain: count clusters on from first where noFatChain, else the FAT's
		 * chain, cut at count clusters unless count is -1.
		 */
		public long[] getClusterChain(long first, long count, boolean noFatChain) {
			long[] chain = new long[16];
			int n = 0;
			for (long c = first; c >= 2 && n != count && n <= clusterCount; c = noFatChain ? c + 1 : manager.readFATEntry(c)) {
				if (n == chain.length)
					chain = Arrays.copyOf(chain, n * 2);
				chain[n++] = c;
			}
			return Arrays.copyOf(chain, n);
		}
	}

	/**
	 * An NTFS partition, read only: NTFSClusterOutputImpl refuses in its constructor, so the
	 * write-side members below never write anything.
	 */
	public static class NTFSPartitionFS extends PartitionFS {
		private MassStorageLunReader mslr;
		private long startSector;
		private int clusterSize;
		private int blocksPerCluster;
		private NTFSMasterFileTable mft;
		private NTFSDirectoryCache dirCache = new NTFSDirectoryCache();

		public NTFSPartitionFS(MassStorageLunReader mslr, long startSector, byte[] boot) {
			this.mslr = mslr;
			this.startSector = startSector;
			Struct bs = new Struct(boot, 0, 512);
			// Above 0x80 the sectors per cluster are 2^(256 - n); below 0 the MFT record is 2^-n bytes.
			int spc = bs.getU8(0x0D);
			clusterSize = bs.getU16(0x0B) * (spc > 0x80 ? 1 << (256 - spc) : spc);
			blocksPerCluster = clusterSize / mslr.getBlockSize();
			int cpr = (byte) bs.getU8(0x40);
			mft = new NTFSMasterFileTable(this, bs.getU64(0x30), cpr > 0 ? cpr * clusterSize : 1 << -cpr);
		}

		public String getVolumeName() { return mft.getVolumeName(); }
		public FileInterface getFile(String path) { return new NTFSFileImpl(this, path); }
		public NTFSDirectoryCache getDirCache() { return dirCache; }
		public int getClusterSize() { return clusterSize; }

		/** Null where $DATA is resident; -1 for each sparse cluster. */
		public long[] getClusterChain(long mftRecord) {
			NTFSMasterFileTable.DataRun run = getDataRun(mftRecord);
			return run == null ? null : run.getClusterChain();
		}

		public byte[] getResidentDataBytes(long mftRecord) { return mft.getResidentData(mftRecord); }
		public NTFSMasterFileTable.DataRun getDataRun(long mftRecord) { return mft.getDataRun(mftRecord); }
		public NTFSMasterFileTable.DirectoryInfo readDir(long mftRecord) { return mft.readDir(mftRecord); }
		public void readCluster(long cluster, byte[] buf) { readClusters(cluster, buf, 1); }

		/** A sparse cluster (-1) reads as zeros. */
		public void readClusters(long cluster, byte[] buf, int count) {
			if (cluster < 0)
				Arrays.fill(buf, 0, count * clusterSize, (byte) 0);
			else
				mslr.read(startSector + cluster * blocksPerCluster, count * blocksPerCluster, buf);
		}

		public void writeCluster(long cluster, byte[] buf) { throw new RawDiskError("NTFS is read only"); }
		/** None free: callers take it as a full disk. */
		public long findNextFreeCluster() { return -1; }
		public long findNextFreeCluster(long searchStart) { return -1; }
		public void writeNTFSEntry(long cluster, long value) { throw new RawDiskError("NTFS is read only"); }
		public void commitNTFSChanges() { }
		public void rollbackNTFSChanges() { }
	}

	private List<PartitionFS> partitions = new ArrayList<PartitionFS>();

	/**
	 * Opens the usable partitions of a LUN: those of its MBR (FAT and NTFS/exFAT types) or of its
	 * GPT (protective MBR type 0xEE); a LUN without a table is one partition from sector 0.
	 */
	public DiskDriver(MassStorageLunReader mslr) {
		int bs = mslr.getBlockSize();
		byte[] sec = new byte[bs];
		mslr.read(0, 1, sec);
		Struct mbr = new Struct(sec, 0, bs);
		if (getFSType(sec) != FSTYPE.UNKNOWN || mbr.getU16(510) != 0xAA55) {
			addPartition(mslr, 0, mslr.getBlockCount());
			return;
		}
		for (int i = 0; i < 4; i++) {
			int type = mbr.getU8(446 + i * 16 + 4);
			long start = mbr.getU32(446 + i * 16 + 8);
			long count = mbr.getU32(446 + i * 16 + 12);
			if (type == 0xEE) {
				readGPT(mslr);
				return;
			}
			if (type == 0x07 || type == 0x01 || type == 0x04 || type == 0x06 || type == 0x0B || type == 0x0C
					|| type == 0x0E)
				addPartition(mslr, start, count);
		}
	}

	private void readGPT(MassStorageLunReader mslr) {
		int bs = mslr.getBlockSize();
		byte[] sec = new byte[bs];
		mslr.read(1, 1, sec);
		Struct hdr = new Struct(sec, 0, bs);
		if (hdr.getU64(0) != 0x5452415020494645L)
			throw new RawDiskError("no GPT header");
		long lba = hdr.getU64(72);
		long num = hdr.getU32(80);
		int size = (int) hdr.getU32(84);
		byte[] entries = new byte[(int) ((num * size + bs - 1) / bs * bs)];
		mslr.read(lba, entries.length / bs, entries);
		for (int i = 0; i < num; i++) {
			Struct e = new Struct(entries, i * size, size);
			if (e.getU64(0) != 0 || e.getU64(8) != 0)
				addPartition(mslr, e.getU64(32), e.getU64(40) - e.getU64(32) + 1);
		}
	}

	/** Adds the partition if its boot sector names a file system this driver reads; the file system gets that boot sector. */
	private void addPartition(MassStorageLunReader mslr, long start, long count) {
		try {
			byte[] boot = new byte[mslr.getBlockSize()];
			mslr.read(start, 1, boot);
			FSTYPE t = getFSType(boot);
			DbgLog.d("DiskDriver", "partition at ", start, " (", count, " sectors): ", t);
			if (t == FSTYPE.EXFAT)
				partitions.add(new ExFATPartitionFS(mslr, start, boot));
			else if (t == FSTYPE.NTFS)
				partitions.add(new NTFSPartitionFS(mslr, start, boot));
			else if (t != FSTYPE.UNKNOWN)
				partitions.add(new FATPartitionFS(mslr, start, boot, t));
		} catch (RuntimeException e) {
			DbgLog.e("DiskDriver", "partition at " + start + " skipped", e);
		}
	}

	public List<PartitionFS> getPartitions() {
		return partitions;
	}
}
