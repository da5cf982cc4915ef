/*
 * Serves a file's bytes cluster by cluster for ClusterInput readers. Unless the file is flagged as
 * having no FAT chain, the constructor fetches the whole chain once. Without a chain, cluster idx
 * is firstCluster + idx. Every readCluster call fills the same buffer, so a ReadResult holds only
 * until the next read.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;

/**
 * Reads a file cluster by cluster: a file without FAT chain lies in clusters that follow on from
 * the first one, else its chain comes from the FAT.
 */
public class ExFATClusterInputImpl implements ClusterInput {

	private DiskDriver.ExFATPartitionFS partitionFS;
	private int clusterSize;
	private byte[] cluster;
	private long len;
	private long firstCluster;
	private long[] clusterChain;

	public ExFATClusterInputImpl(DiskDriver.ExFATPartitionFS partitionFS, long firstCluster, long len, boolean noFatChain) throws IOException {
		this.partitionFS = partitionFS;
		this.clusterSize = partitionFS.getClusterSize();
		this.cluster = new byte[clusterSize];
		this.len = len;
		this.firstCluster = firstCluster;
		if (!noFatChain)
			this.clusterChain = partitionFS.getClusterChain(firstCluster, (len + clusterSize - 1) / clusterSize, false);
	}

	@Override
	public void reset() {
	}

	@Override
	public long getLength() {
		return len;
	}

	@Override
	public int getClusterSize() {
		return clusterSize;
	}

	@Override
	public ReadResult readCluster(long idx) throws IOException {
		// Bytes of cluster idx that lie inside the file. With 4096-byte clusters and len 10000,
		// idx 2 gives 1808, and idx 3 gives -2288, which the next check rejects.
		int size = (int) Math.min(clusterSize, len - idx * clusterSize);
		if (size < 0 || clusterChain != null && idx >= clusterChain.length)
			throw new IOException("read over end of file");
		partitionFS.readCluster(clusterChain == null ? firstCluster + idx : clusterChain[(int) idx], cluster);
		return new ReadResult(cluster, 0, size);
	}

	@Override
	public void close() throws IOException {
		partitionFS = null;
		cluster = null;
		clusterChain = null;
	}
}
