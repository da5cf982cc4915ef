package de.bratano.tcplugins.usbstick;

import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageLunReader;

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
		String oem = new String(boot, 3, 8, java.nio.charset.StandardCharsets.US_ASCII);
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

	// ===== FAT work: DirectoryEntry, FATPartitionFS =====

	/** A FAT directory's 32-byte entry. SKELETON. */
	public static class DirectoryEntry extends Struct {
		public DirectoryEntry(byte[] buf, int offset) {
			super(buf, offset, 32);
		}

		public void setDIR_Name(String name) { throw new UnsupportedOperationException(); }
		public void setDIR_NTRes(int v) { throw new UnsupportedOperationException(); }
		public void setDIR_Attr(int v) { throw new UnsupportedOperationException(); }
		public void setDIR_FileSize(long v) { throw new UnsupportedOperationException(); }
		public void setFstClus(long cluster) { throw new UnsupportedOperationException(); }
		public void setWrtDateTime(java.util.Date d) { throw new UnsupportedOperationException(); }
		public void setDIR_CrtTimeTenth(int v) { throw new UnsupportedOperationException(); }
		public void setDIR_CrtDate(int v) { throw new UnsupportedOperationException(); }
		public void setDIR_CrtTime(int v) { throw new UnsupportedOperationException(); }
		public void setDIR_LastAccDate(int v) { throw new UnsupportedOperationException(); }
		public int getDIR_WrtDate() { throw new UnsupportedOperationException(); }
		public int getDIR_WrtTime() { throw new UnsupportedOperationException(); }
	}

	/** A FAT12/16/32 partition. SKELETON. */
	public static class FATPartitionFS extends PartitionFS {
		public FATPartitionFS(MassStorageLunReader mslr, long startSector, long sectorCount, FSTYPE type) { }
		public String getVolumeName() { return null; }
		public FileInterface getFile(String path) { return new de.bratano.tcplugins.usbstick.fat.FATFileImpl(this, path); }
		public int getClusterSize() { throw new UnsupportedOperationException(); }
		public long[] getClusterChain(long firstCluster) { throw new UnsupportedOperationException(); }
		public void readCluster(long cluster, byte[] buf) { throw new UnsupportedOperationException(); }
		public void writeCluster(long cluster, byte[] buf) { throw new UnsupportedOperationException(); }
		public long readFATEntry(long cluster) { throw new UnsupportedOperationException(); }
		public void writeFATEntry(long cluster, long value) { throw new UnsupportedOperationException(); }
		public long findNextFreeCluster() { throw new UnsupportedOperationException(); }
		public long findNextFreeCluster(long searchStart) { throw new UnsupportedOperationException(); }
		public void commitFATChanges() { throw new UnsupportedOperationException(); }
		public void rollbackFATChanges() { throw new UnsupportedOperationException(); }
		public long getFirstRootDirCluster() { throw new UnsupportedOperationException(); }
		public de.bratano.tcplugins.usbstick.fat.FATDirectory getRootDir() { throw new UnsupportedOperationException(); }
		public de.bratano.tcplugins.usbstick.fat.FATDirectory getCachedDir(String path) { throw new UnsupportedOperationException(); }
		public void addDirToCache(de.bratano.tcplugins.usbstick.fat.FATDirectory dir) { throw new UnsupportedOperationException(); }
	}

	// ===== exFAT work: ExFATPartitionFS =====

	/** An exFAT partition. SKELETON. */
	public static class ExFATPartitionFS extends PartitionFS {
		public ExFATPartitionFS(MassStorageLunReader mslr, long startSector, long sectorCount) { }
		public String getVolumeName() { return null; }
		public FileInterface getFile(String path) { throw new UnsupportedOperationException(); }
		public int getClusterSize() { throw new UnsupportedOperationException(); }
		public void readCluster(long cluster, byte[] buf) { throw new UnsupportedOperationException(); }
		public long getRootDirectoryCluster() { throw new UnsupportedOperationException(); }
		public void setVolumeName(String name) { throw new UnsupportedOperationException(); }
	}

	// ===== NTFS work: NTFSPartitionFS =====

	/**
	 * An NTFS partition, read only: NTFSClusterOutputImpl refuses in its constructor, so the
	 * write-side members below never write anything.
	 */
	public static class NTFSPartitionFS extends PartitionFS {
		private MassStorageLunReader mslr;
		private long startSector;
		private int clusterSize;
		private int blocksPerCluster;
		private de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable mft;
		private de.bratano.tcplugins.usbstick.ntfs.NTFSDirectoryCache dirCache = new de.bratano.tcplugins.usbstick.ntfs.NTFSDirectoryCache();

		public NTFSPartitionFS(MassStorageLunReader mslr, long startSector, long sectorCount) {
			this.mslr = mslr;
			this.startSector = startSector;
			byte[] boot = new byte[Math.max(512, mslr.getBlockSize())];
			mslr.read(startSector, 1, boot);
			Struct bs = new Struct(boot, 0, 512);
			// Above 0x80 the sectors per cluster are 2^(256 - n); below 0 the MFT record is 2^-n bytes.
			int spc = bs.getU8(0x0D);
			clusterSize = bs.getU16(0x0B) * (spc > 0x80 ? 1 << (256 - spc) : spc);
			blocksPerCluster = clusterSize / mslr.getBlockSize();
			int cpr = (byte) bs.getU8(0x40);
			mft = new de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable(this, bs.getU64(0x30), cpr > 0 ? cpr * clusterSize : 1 << -cpr);
		}

		public String getVolumeName() { return mft.getVolumeName(); }
		public FileInterface getFile(String path) { return new de.bratano.tcplugins.usbstick.ntfs.NTFSFileImpl(this, path); }
		public de.bratano.tcplugins.usbstick.ntfs.NTFSDirectoryCache getDirCache() { return dirCache; }
		public int getClusterSize() { return clusterSize; }

		/** Null where $DATA is resident; -1 for each sparse cluster. */
		public long[] getClusterChain(long mftRecord) {
			de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.DataRun run = getDataRun(mftRecord);
			return run == null ? null : run.getClusterChain();
		}

		public byte[] getResidentDataBytes(long mftRecord) { return mft.getResidentData(mftRecord); }
		public de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.DataRun getDataRun(long mftRecord) { return mft.getDataRun(mftRecord); }
		public de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.DirectoryInfo readDir(long mftRecord) { return mft.readDir(mftRecord); }
		public void readCluster(long cluster, byte[] buf) { readClusters(cluster, buf, 1); }

		/** A sparse cluster (-1) reads as zeros. */
		public void readClusters(long cluster, byte[] buf, int count) {
			if (cluster < 0)
				java.util.Arrays.fill(buf, 0, count * clusterSize, (byte) 0);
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

	// ===== stick-access work: partition table =====
}
