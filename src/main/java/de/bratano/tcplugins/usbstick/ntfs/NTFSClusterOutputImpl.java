/*
 * Writes a new file cluster by cluster through the partition's allocation table and registers it
 * in its directory on close. Each cluster is taken from the next free one after the previous
 * cluster and marked -1 as the chain end; the previous cluster's entry is then pointed at it. A
 * failed allocation rolls back the pending table changes and throws. The outOfMemory flag then
 * makes each later write or close do the same. A successful close sets the size on the entry,
 * creates it and commits.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;

public class NTFSClusterOutputImpl implements ClusterOutput {
    
    private DiskDriver.NTFSPartitionFS partitionFS;
    private int clusterSize;
    private long filesize;
    /**
     * 0 means nothing has been written yet, which makes the write methods search for a free
     * cluster without a starting point.
     */
    private long lastCluster;
    private NTFSDirectory.DirEntry dirEntry;
    private NTFSDirectory ntfsDir;
    private boolean outOfMemory;
    
    public NTFSClusterOutputImpl(DiskDriver.NTFSPartitionFS partitionFS, NTFSDirectory.DirEntry dirEntry, NTFSDirectory ntfsDir) throws IOException {
        this.partitionFS = partitionFS;
        this.dirEntry = dirEntry;
        this.ntfsDir = ntfsDir;
        this.clusterSize = this.partitionFS.getClusterSize();
        this.filesize = 0;
        this.lastCluster = 0;
        this.outOfMemory = false;
        this.dirEntry.filesize = 0;
        diskRunOutOfMemory();
    }
    

    @Override
    public int getClusterSize() {
        return this.clusterSize;
    }

    @Override
    public void writeCluster(byte[] clusterData) throws IOException {
        if (this.outOfMemory)  {
            diskRunOutOfMemory();
        }
        long cluster;
        // A cluster number below 2 from the free-cluster search is taken as no space left.
        if (this.lastCluster == 0) {
            cluster = this.partitionFS.findNextFreeCluster();
            if (cluster < 2) {
                diskRunOutOfMemory();
            }
            // The new cluster is marked as the chain end before any previous cluster links to it.
            this.partitionFS.writeNTFSEntry(cluster, -1);
        } else {
            cluster = this.partitionFS.findNextFreeCluster(this.lastCluster);
            if (cluster < 2) {
                diskRunOutOfMemory();
            }
            this.partitionFS.writeNTFSEntry(cluster, -1);
            this.partitionFS.writeNTFSEntry(this.lastCluster, cluster);
        }
        this.partitionFS.writeCluster(cluster, clusterData);
        this.lastCluster = cluster;
        // Full clusters count as clusterSize bytes; only writeLastCluster adds a partial length.
        this.filesize += this.clusterSize;
    }

    @Override
    public void writeLastCluster(byte[] clusterData, int len) throws IOException {
        if (this.outOfMemory)  {
            diskRunOutOfMemory();
        }
        long cluster;
        if (this.lastCluster == 0) {
            cluster = this.partitionFS.findNextFreeCluster();
            if (cluster < 2) {
                diskRunOutOfMemory();
            }
            this.partitionFS.writeNTFSEntry(cluster, -1);
        } else {
            cluster = this.partitionFS.findNextFreeCluster(this.lastCluster);
            if (cluster < 2) {
                diskRunOutOfMemory();
            }
            this.partitionFS.writeNTFSEntry(cluster, -1);
            this.partitionFS.writeNTFSEntry(this.lastCluster, cluster);
        }
        this.partitionFS.writeCluster(cluster, clusterData);
        this.lastCluster = cluster;
        // len is the count of valid bytes in this final cluster, so filesize becomes the exact
        // file length.
        this.filesize += len;
    }

    /**
     * Rolls back all pending table changes and throws. The flag is set first so that further calls
     * fail the same way.
     */
    private void diskRunOutOfMemory() throws IOException {
        this.outOfMemory = true;
        this.partitionFS.rollbackNTFSChanges();
        throw new IOException("out of disk space");
    }

    @Override
    public void close() throws IOException {
        try {
            if (this.outOfMemory) {
                diskRunOutOfMemory();
            }
            try {
                this.dirEntry.filesize = this.filesize;
                this.ntfsDir.createDirEntry(this.dirEntry);
                this.partitionFS.commitNTFSChanges();
            } catch (IOException e) {
                diskRunOutOfMemory();
            }
        } finally {            
            this.partitionFS = null;
            this.clusterSize = 0;
            this.filesize = 0;
            this.lastCluster = 0;
            this.dirEntry = null;
        }
    }

}
