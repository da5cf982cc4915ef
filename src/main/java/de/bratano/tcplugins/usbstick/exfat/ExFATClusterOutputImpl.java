/*
 * Callers write every cluster through writeCluster or writeLastCluster and then call close.
 * dirEntry's first cluster, chain flag and size follow the writes, while the manager keeps the
 * pending bitmap and FAT changes until close commits them or a failure rolls them back.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;

/**
 * Writes a new file cluster by cluster. While the clusters follow on, the file needs no FAT chain;
 * at the first gap its chain so far is written to the FAT. Nothing becomes permanent until
 * close() creates the entry and commits bitmap and FAT.
 */
public class ExFATClusterOutputImpl implements ClusterOutput {

	private DiskDriver.ExFATPartitionFS partitionFS;
	private ExFATManager manager;
	private int clusterSize;
	private long filesize;
	private long lastCluster;
	private ExFATDirectory.DirEntry dirEntry;
	private ExFATDirectory dir;
	/**
	 * Once set, each later write or close rolls back again and throws.
	 */
	private boolean outOfMemory;

	public ExFATClusterOutputImpl(DiskDriver.ExFATPartitionFS partitionFS, ExFATDirectory.DirEntry dirEntry, ExFATDirectory dir) {
		this.partitionFS = partitionFS;
		this.manager = partitionFS.getManager();
		this.clusterSize = partitionFS.getClusterSize();
		this.dirEntry = dirEntry;
		this.dir = dir;
		// The entry starts as an empty file without a FAT chain.
		dirEntry.filesize = 0;
		dirEntry.firstCluster = 0;
		dirEntry.noFatChain = true;
	}

	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	@Override
	public void writeCluster(byte[] cluster) throws IOException {
		writeLastCluster(cluster, clusterSize);
	}

	@Override
	public void writeLastCluster(byte[] cluster, int len) throws IOException {
		if (outOfMemory)
			diskRunOutOfMemory();
		// Data clusters are numbered from 2, so anything lower means no free cluster.
		long newCluster = manager.findNextFreeCluster();
		if (newCluster < 2)
			diskRunOutOfMemory();
		manager.allocateCluster(newCluster);
		// lastCluster 0 means nothing has been written yet.
		if (lastCluster == 0) {
			dirEntry.firstCluster = newCluster;
		} else if (!dirEntry.noFatChain || newCluster != lastCluster + 1) {
			if (dirEntry.noFatChain)
				for (long c = dirEntry.firstCluster; c < lastCluster; c++)
					manager.writeFATEntry(c, c + 1);
			dirEntry.noFatChain = false;
			manager.writeFATEntry(lastCluster, newCluster);
			manager.writeFATEntry(newCluster, -1);
		}
		partitionFS.writeCluster(newCluster, cluster);
		lastCluster = newCluster;
		// Only the last cluster may add less than a full cluster to the size.
		filesize += len;
	}

	private void diskRunOutOfMemory() throws IOException {
		outOfMemory = true;
		manager.rollbackFATChanges();
		throw new IOException("out of disk space");
	}

	@Override
	public void close() throws IOException {
		try {
			if (outOfMemory)
				diskRunOutOfMemory();
			try {
				dirEntry.filesize = filesize;
				// An empty file owns no cluster, so it is recorded with a FAT chain and first
				// cluster 0.
				if (filesize == 0)
					dirEntry.noFatChain = false;
				dir.createDirEntry(dirEntry);
				manager.commitFATChanges();
			} catch (IOException e) {
				diskRunOutOfMemory();
			}
		} finally {
			partitionFS = null;
			dirEntry = null;
		}
	}
}
