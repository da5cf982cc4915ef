package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DiskDriver;

/** SKELETON. */
public class ExFATAllocationBitmap {
	public ExFATAllocationBitmap(DiskDriver.ExFATPartitionFS partitionFS, long firstCluster, long dataLength) { }
	public void calcExactFreeClusters() { throw new UnsupportedOperationException(); }
	public long getExactFreeClusters() { throw new UnsupportedOperationException(); }
	public long getNextFreeBit() { throw new UnsupportedOperationException(); }
	public boolean isFree(long bit) { throw new UnsupportedOperationException(); }
	public void setUsed(long bit) { throw new UnsupportedOperationException(); }
	public void setFree(long bit) { throw new UnsupportedOperationException(); }
	public void commitChanges() { throw new UnsupportedOperationException(); }
	public void rollbackChanges() { throw new UnsupportedOperationException(); }
}
