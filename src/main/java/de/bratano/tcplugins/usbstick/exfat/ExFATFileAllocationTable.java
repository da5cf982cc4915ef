package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The first FAT of an exFAT volume. Written entries stay in changed sectors until commitChanges
 * writes them; rollbackChanges drops them.
 */
public class ExFATFileAllocationTable {

	/** Clusters that follow each other on disk, without a FAT chain. */
	public static class ContinousClusterChain {
		private long firstCluster;
		private long clusterCount;

		public ContinousClusterChain(long firstCluster, long clusterCount) {
			this.firstCluster = firstCluster;
			this.clusterCount = clusterCount;
		}

		public long getClusterCount() {
			return clusterCount;
		}

		public long getCluster(long idx) {
			return firstCluster + idx;
		}
	}

	/** Reads the clusters of a chain by index into one buffer. */
	public static class SimpleClusterStream {
		private DiskDriver.ExFATPartitionFS partitionFS;
		private ContinousClusterChain chain;
		private byte[] buf;

		public SimpleClusterStream(DiskDriver.ExFATPartitionFS partitionFS, ContinousClusterChain chain) {
			this.partitionFS = partitionFS;
			this.chain = chain;
			this.buf = new byte[partitionFS.getClusterSize()];
		}

		public ContinousClusterChain getChain() {
			return chain;
		}

		public byte[] readCluster(long idx) {
			partitionFS.readCluster(chain.getCluster(idx), buf);
			return buf;
		}
	}

	/** The first length bytes of a cluster stream. */
	public static class SimpleStream extends InputStream {
		private SimpleClusterStream clusters;
		private long length;
		private long pos;
		private byte[] cluster;

		public SimpleStream(SimpleClusterStream clusters, long length) {
			this.clusters = clusters;
			this.length = length;
		}

		@Override
		public int read() {
			if (pos >= length)
				return -1;
			int cs = clusters.buf.length;
			if (pos % cs == 0)
				cluster = clusters.readCluster(pos / cs);
			return cluster[(int) (pos++ % cs)] & 0xFF;
		}
	}

	private DiskDriver.ExFATPartitionFS partitionFS;
	private int sectorSize;
	private Map<Long, byte[]> changed = new HashMap<>();
	private byte[] cache;
	private long cachedSector = -1;

	public ExFATFileAllocationTable(DiskDriver.ExFATPartitionFS partitionFS) {
		this.partitionFS = partitionFS;
		this.sectorSize = partitionFS.getSectorSize();
		this.cache = new byte[sectorSize];
	}

	private byte[] sector(long s) {
		byte[] b = changed.get(s);
		if (b != null)
			return b;
		if (s != cachedSector) {
			partitionFS.readSectors(partitionFS.getFatOffset() + s, 1, cache);
			cachedSector = s;
		}
		return cache;
	}

	/** The next cluster; -1 at the end of a chain, -2 for a bad cluster, 0 for a free one. */
	public long readFATEntry(long cluster) {
		long v = new DiskDriver.Struct(sector(cluster * 4 / sectorSize), 0, sectorSize).getU32((int) (cluster * 4 % sectorSize));
		return v >= 0xFFFFFFF8L ? -1 : v == 0xFFFFFFF7L ? -2 : v;
	}

	/** -1 writes the end-of-chain mark. */
	public void writeFATEntry(long cluster, long value) throws IOException {
		if (cluster < 2 || cluster >= partitionFS.getClusterCount() + 2)
			throw new IOException("no such cluster: " + cluster);
		long s = cluster * 4 / sectorSize;
		byte[] b = changed.get(s);
		if (b == null) {
			b = sector(s).clone();
			changed.put(s, b);
		}
		new DiskDriver.Struct(b, 0, sectorSize).setU32((int) (cluster * 4 % sectorSize), value);
	}

	public void commitChanges() {
		for (Map.Entry<Long, byte[]> e : changed.entrySet())
			partitionFS.writeSectors(partitionFS.getFatOffset() + e.getKey(), 1, e.getValue());
		changed.clear();
		cachedSector = -1;
	}

	public void rollbackChanges() {
		changed.clear();
	}
}
