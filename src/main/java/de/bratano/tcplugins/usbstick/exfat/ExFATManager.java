/*
 * Loads an exFAT volume's metadata and gives callers one place to reach the allocation bitmap, the
 * FAT and the up-case table. init scans the root directory's first cluster for the bitmap, volume
 * label and up-case entries, builds an object for each one found, and only then creates the FAT.
 * Every other method relies on init having run. Cluster numbers from callers are shifted down by
 * two to index the bitmap, and changes to the bitmap and the FAT are committed or rolled back
 * together.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;

public class ExFATManager {

	private ExFATAllocationBitmap allocationBitmap;

	private DiskDriver.ExFATPartitionFS partitionFS;
	private ExFATFileAllocationTable fat;
	private String volumeLabel;
	/**
	 * Scratch buffer of exactly one cluster, which init fills with the root directory's first
	 * cluster.
	 */
	private byte[] clusterBuffer;
	private ExFATUpCaseTable upCaseTable;


	public ExFATManager(DiskDriver.ExFATPartitionFS partitionFS) {
		this.partitionFS = partitionFS;
		this.fat = null;
		this.volumeLabel = null;
		this.clusterBuffer = new byte[this.partitionFS.getClusterSize()];
	}

	public void init() {
		// Only this first cluster is read, so the entries are looked for within it alone.
		partitionFS.readCluster(partitionFS.getRootDirectoryCluster(), clusterBuffer);

		ExFATDirectory.GenericDirectoryEntry gde = new ExFATDirectory.GenericDirectoryEntry(clusterBuffer, 0);
		// Walks the entries until the end marker is reached or next() yields null.
		while (gde != null) {
			DbgLog.d("", gde.toString());
			if (gde.isEndMarker())
				break;

			if (gde.entryAllocationBitmap()) {
				long cluster = gde.getFirstCluster();
				long dataLen = gde.getDataLength();
				DbgLog.d("", "ALLOCATIONBITMAP: " + DiskDriver.Struct.hex8(cluster) + " (size=" + DiskDriver.Struct.hex16(dataLen));

				this.allocationBitmap = new ExFATAllocationBitmap(partitionFS, cluster, dataLen);
				this.allocationBitmap.calcExactFreeClusters();
				DbgLog.d("", "volumeFreeBytes: " + getVolumeFreeBytes());
			}

			if (gde.entryVolumeLabel()) {
				this.volumeLabel = gde.getVL_VolumeLabel();
				DbgLog.d("", "VOLUMELABEL: '" + this.volumeLabel + "'");
				this.partitionFS.setVolumeName(this.volumeLabel);
			}

			if (gde.entryUpcaseTable()) {
				long cluster = gde.getFirstCluster();
				long dataLen = gde.getDataLength();
				DbgLog.d("", "UPCASETABLE: " + DiskDriver.Struct.hex8(cluster) + " (size=" + dataLen);

				this.upCaseTable = new ExFATUpCaseTable();
				// The table is read as one contiguous run whose cluster count is the length
				// rounded up, e.g. 5836 bytes with 4096-byte clusters gives (5836+4095)/4096 = 2
				// clusters.
				this.upCaseTable.init(new ExFATFileAllocationTable.SimpleStream(
						new ExFATFileAllocationTable.SimpleClusterStream(partitionFS,
							new ExFATFileAllocationTable.ContinousClusterChain(cluster,
								(dataLen + partitionFS.getClusterSize() - 1) / partitionFS.getClusterSize())), dataLen));
			}

			gde = gde.next();
		}

		// now setup FAT
		this.fat = new ExFATFileAllocationTable(this.partitionFS);
	}

	public long readFATEntry(long cluster) {
		return fat.readFATEntry(cluster);
	}

	public void writeFATEntry(long cluster, long fatEntry) throws IOException {
		fat.writeFATEntry(cluster, fatEntry);
	}

	public void commitFATChanges() {
		this.allocationBitmap.commitChanges();
		this.fat.commitChanges();
	}

	public void rollbackFATChanges() {
		this.allocationBitmap.rollbackChanges();
		this.fat.rollbackChanges();
	}

	/**
	 * Returns 0 until init has found an allocation bitmap entry.
	 */
	public long getVolumeFreeBytes() {
		if (this.allocationBitmap == null)
			return 0;
		return this.allocationBitmap.getExactFreeClusters() * partitionFS.getClusterSize();
	}

	/**
	 * Bitmap bit 0 stands for cluster 2, so a positive bit index is shifted up by two; zero or a
	 * negative result is returned unchanged.
	 */
	public long findNextFreeCluster() {
		long clusterIdx = this.allocationBitmap.getNextFreeBit();
		if (clusterIdx > 0)
			clusterIdx += 2;
		return clusterIdx;
	}

	public boolean isClusterFree(long cluster) {
		return this.allocationBitmap.isFree(cluster - 2);
	}

	public void allocateCluster(long cluster) {
		this.allocationBitmap.setUsed(cluster - 2);
	}

	public void freeCluster(long cluster) {
		this.allocationBitmap.setFree(cluster - 2);
	}


	public String toUpCaseName(String filename) {
		return upCaseTable.exfatUpCase(filename);
	}

}
