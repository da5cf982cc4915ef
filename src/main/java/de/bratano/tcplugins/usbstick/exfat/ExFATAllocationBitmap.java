package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;

/**
 * The allocation bitmap, held in memory: bit n is cluster n+2. Changes are written by
 * commitChanges (only the clusters that differ) or undone by rollbackChanges.
 */
public class ExFATAllocationBitmap {

	private DiskDriver.ExFATPartitionFS partitionFS;
	private ExFATFileAllocationTable.ContinousClusterChain chain;
	private byte[] bits;
	private byte[] saved;
	private long bitCount;
	private long freeClusters;
	private long nextSearch;

	/** The bitmap is read as one contiguous run of clusters. */
	public ExFATAllocationBitmap(DiskDriver.ExFATPartitionFS partitionFS, long firstCluster, long dataLength) {
		this.partitionFS = partitionFS;
		int cs = partitionFS.getClusterSize();
		this.chain = new ExFATFileAllocationTable.ContinousClusterChain(firstCluster, (dataLength + cs - 1) / cs);
		ExFATFileAllocationTable.SimpleClusterStream in = new ExFATFileAllocationTable.SimpleClusterStream(partitionFS, chain);
		this.bits = new byte[(int) chain.getClusterCount() * cs];
		for (int i = 0; i < chain.getClusterCount(); i++)
			System.arraycopy(in.readCluster(i), 0, bits, i * cs, cs);
		this.saved = bits.clone();
		this.bitCount = partitionFS.getClusterCount();
	}

	public void calcExactFreeClusters() {
		freeClusters = 0;
		for (long i = 0; i < bitCount; i++)
			if (isFree(i))
				freeClusters++;
	}

	public long getExactFreeClusters() {
		return freeClusters;
	}

	/** The first free bit from the last one found on, wrapping around; -1 if none. */
	public long getNextFreeBit() {
		for (long n = 0; n < bitCount; n++) {
			long i = (nextSearch + n) % bitCount;
			if (isFree(i)) {
				nextSearch = i;
				return i;
			}
		}
		return -1;
	}

	public boolean isFree(long bit) {
		return (bits[(int) (bit >> 3)] & 1 << (bit & 7)) == 0;
	}

	public void setUsed(long bit) {
		if (isFree(bit))
			freeClusters--;
		bits[(int) (bit >> 3)] |= 1 << (bit & 7);
	}

	public void setFree(long bit) {
		if (!isFree(bit))
			freeClusters++;
		bits[(int) (bit >> 3)] &= ~(1 << (bit & 7));
	}

	public void commitChanges() {
		int cs = partitionFS.getClusterSize();
		byte[] buf = new byte[cs];
		for (int i = 0; i < chain.getClusterCount(); i++) {
			boolean same = true;
			for (int j = i * cs; j < i * cs + cs && same; j++)
				same = bits[j] == saved[j];
			if (same)
				continue;
			System.arraycopy(bits, i * cs, buf, 0, cs);
			partitionFS.writeCluster(chain.getCluster(i), buf);
			System.arraycopy(bits, i * cs, saved, i * cs, cs);
		}
	}

	public void rollbackChanges() {
		System.arraycopy(saved, 0, bits, 0, bits.length);
		calcExactFreeClusters();
	}
}
