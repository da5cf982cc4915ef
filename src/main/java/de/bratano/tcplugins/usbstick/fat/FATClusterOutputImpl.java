/*
 * Writes a new FAT file one cluster at a time, allocating each cluster, linking it into the chain
 * and adding up the file size. close then creates the directory entry and commits the FAT changes.
 * Running out of space rolls back all pending FAT changes and throws. That state sticks, so every
 * later write and close fails the same way.
 */
package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;

public class FATClusterOutputImpl implements ClusterOutput {

	private DiskDriver.FATPartitionFS partitionFS;
	private int clusterSize;
	private long filesize;
	private long lastCluster;
	private FATDirectory.DirEntry dirEntry;
	private FATDirectory fatDir;
	private boolean outOfMemory;

	public FATClusterOutputImpl(DiskDriver.FATPartitionFS partitionFS, FATDirectory.DirEntry dirEntry, FATDirectory fatDir) throws IOException {
		this.partitionFS = partitionFS;
		this.dirEntry = dirEntry;
		this.fatDir = fatDir;
		clusterSize = this.partitionFS.getClusterSize();
		filesize = 0;
		lastCluster = 0;
		outOfMemory = false;

		// Zeroed so that a stream closed without any writes records an empty file whose first
		// cluster is 0.
		this.dirEntry.filesize = 0;
		this.dirEntry.firstCluster = 0;
	}

	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	@Override
	public void writeCluster(byte[] cluster) throws IOException {
		if (outOfMemory)
			diskRunOutOfMemory();

		long newCluster;
		// The first cluster is stored in the directory entry, and each later one is linked from
		// the previous cluster. A new cluster is marked end of chain (-1) before the previous
		// entry points at it, so the chain is terminated at every step.
		if (lastCluster == 0) {
			newCluster = partitionFS.findNextFreeCluster();
			if (newCluster < 2)
				diskRunOutOfMemory();
			partitionFS.writeFATEntry(newCluster, -1);
			dirEntry.firstCluster = newCluster;
		} else {
			newCluster = partitionFS.findNextFreeCluster(lastCluster);
			if (newCluster < 2)
				diskRunOutOfMemory();
			partitionFS.writeFATEntry(newCluster, -1);
			partitionFS.writeFATEntry(lastCluster, newCluster);
		}
		partitionFS.writeCluster(newCluster, cluster);
		lastCluster = newCluster;
		filesize += clusterSize;
	}

	@Override
	public void writeLastCluster(byte[] cluster, int len) throws IOException {
		if (outOfMemory)
			diskRunOutOfMemory();

		long newCluster;
		if (lastCluster == 0) {
			newCluster = partitionFS.findNextFreeCluster();
			if (newCluster < 2)
				diskRunOutOfMemory();
			partitionFS.writeFATEntry(newCluster, -1);
			dirEntry.firstCluster = newCluster;
		} else {
			newCluster = partitionFS.findNextFreeCluster(lastCluster);
			if (newCluster < 2)
				diskRunOutOfMemory();
			partitionFS.writeFATEntry(newCluster, -1);
			partitionFS.writeFATEntry(lastCluster, newCluster);
		}
		partitionFS.writeCluster(newCluster, cluster);
		lastCluster = newCluster;
		// Only the given length counts here. For example, two full 4096-byte clusters followed by
		// a last one with len 100 give 8292 bytes.
		filesize += len;
	}

	/**
	 * Always throws, so no code after a call to it runs.
	 */
	private void diskRunOutOfMemory() throws IOException {
		outOfMemory = true;
		partitionFS.rollbackFATChanges();
		throw new IOException("out of disk space");
	}

	@Override
	public void close() throws IOException {
		try {
			if (outOfMemory)
				diskRunOutOfMemory();

			try {
				this.dirEntry.filesize = filesize;
				fatDir.createDirEntry(dirEntry);
				partitionFS.commitFATChanges();
			} catch (IOException e) {
				diskRunOutOfMemory();
			}
		} finally {
			// These fields are cleared even when closing threw.
			partitionFS = null;
			clusterSize = 0;
			filesize = 0;
			lastCluster = 0;
			dirEntry = null;
		}
	}

}
