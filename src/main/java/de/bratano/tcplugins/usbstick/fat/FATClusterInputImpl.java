/*
 * Reads a FAT file one cluster at a time by index. The whole cluster chain is resolved once in the
 * constructor, and the last cluster is trimmed to the file length.
 */
package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;

public class FATClusterInputImpl implements ClusterInput {

	private DiskDriver.FATPartitionFS partitionFS;
	private int clusterSize;
	private byte[] cluster;
	private long len;
	private long[] clusterChain;

	public FATClusterInputImpl(DiskDriver.FATPartitionFS partitionFS, long firstCluster, long len) throws IOException {
		this.partitionFS = partitionFS;
		this.clusterSize = this.partitionFS.getClusterSize();
		this.cluster = new byte[this.clusterSize];
		this.len = len;

		this.clusterChain = this.partitionFS.getClusterChain(firstCluster);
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
		// The last cluster is cut to the bytes that remain. For example, a length of 10000 with
		// 4096-byte clusters gives idx 2 a size of 10000-8192 = 1808, while idx 3 would come out
		// negative and throw.
		long cluster = clusterChain[(int)idx];
		partitionFS.readCluster(cluster, this.cluster);
		int size = clusterSize;
		if ((idx+1)*clusterSize > len)
			size = (int) (len - (idx*clusterSize));

		if (size < 0)
			throw new IOException("read over end of file");

		// The result wraps the single shared buffer, so the next read overwrites the data returned
		// before.
		return new ReadResult(this.cluster, 0, size);
	}

	@Override
	public void close() throws IOException {
		partitionFS = null;
		cluster = null;
		clusterChain = null;
		clusterSize = 0;
		len = 0;
	}

}
