package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;

/** SKELETON. */
public class ExFATFileAllocationTable {

	public static class ContinousClusterChain {
		public ContinousClusterChain(long firstCluster, long clusterCount) { }
	}

	public static class SimpleClusterStream {
		public SimpleClusterStream(DiskDriver.ExFATPartitionFS partitionFS, ContinousClusterChain chain) { }
	}

	public static class SimpleStream {
		public SimpleStream(SimpleClusterStream clusters, long length) { }
	}

	public ExFATFileAllocationTable(DiskDriver.ExFATPartitionFS partitionFS) { }
	public long readFATEntry(long cluster) { throw new UnsupportedOperationException(); }
	public void writeFATEntry(long cluster, long value) throws IOException { throw new UnsupportedOperationException(); }
	public void commitChanges() { throw new UnsupportedOperationException(); }
	public void rollbackChanges() { throw new UnsupportedOperationException(); }
}
