/*
 * Reads a file's data cluster by cluster for a ClusterInput consumer. Non-resident data is found
 * through the cluster chain of the file's MFT record. It is read from the partition into a
 * read-ahead buffer that holds one run of physically contiguous clusters. Resident data is served
 * straight from the bytes kept in the record. The read-ahead width starts at one cluster and grows
 * by one per buffer miss up to maxClustersPerBlock; reset() brings it back to one.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;

public class NTFSClusterInputImpl implements ClusterInput {
    
    private DiskDriver.NTFSPartitionFS partitionFS;
    private int clusterSize;
    private byte[] buffer;
    private int minReadBufferSize;
    private int maxClustersPerBlock;
    private int bufferSize;
    private long bufferStartCluster;
    private long bufferEndCluster;
    private long len;
    private long[] clusterChain;
    private byte[] data;
    private int readsSinceReset;
    
    public NTFSClusterInputImpl(DiskDriver.NTFSPartitionFS partitionFS, long iNodeRef, long len, int minReadBufferSize) throws IOException {
        this.minReadBufferSize = minReadBufferSize;
        this.partitionFS = partitionFS;
        this.clusterSize = this.partitionFS.getClusterSize();
        // At least one cluster per block; for example, a 65536-byte minimum with 4096-byte
        // clusters allows 16 clusters per read.
        this.maxClustersPerBlock = minReadBufferSize / this.clusterSize;
        if (maxClustersPerBlock == 0)
            maxClustersPerBlock = 1;
        this.bufferSize = this.clusterSize * maxClustersPerBlock; 
        this.buffer = new byte[bufferSize];
        this.bufferStartCluster = -1;
        this.bufferEndCluster = -1;
        this.len = len;
        this.readsSinceReset = 0;
        this.clusterChain = this.partitionFS.getClusterChain(fileRef2MFTRecordNum(iNodeRef));
        // A null chain means the data is resident, and the length then comes from the resident
        // bytes rather than from len.
        if (clusterChain == null) {
            this.data = this.partitionFS.getResidentDataBytes(fileRef2MFTRecordNum(iNodeRef));
            if (data == null) {
                throw new RuntimeException("No DATA Stream found for mft record #"+fileRef2MFTRecordNum(iNodeRef));
            }
            this.len = data.length;
        }
    }

    @Override
    public long getLength() {
        return this.len;
    }

    @Override
    public int getClusterSize() {
        return this.clusterSize;
    }

    @Override
    public ReadResult readCluster(long idx) throws IOException {
        // Resident case: idx picks a clusterSize slice of data. The last slice is shorter, and an
        // idx at or past the end throws.
        if (this.clusterChain == null) {
            int startPos = ((int)idx * this.clusterSize); 
            int readLen = Math.min(this.clusterSize, (int)(this.len - startPos));
            if (readLen <= 0) {
                throw new IOException("read over end of file");
            }
            return new ReadResult(this.data, startPos, readLen);
        }
        long cluster = clusterChain[(int)idx];
        // A hit is decided by physical cluster number. Because the buffer holds one contiguous
        // run, the offset is (cluster - bufferStartCluster) * clusterSize. The result points into
        // buffer and stays valid until the next miss refills it.
        if ((cluster >= this.bufferStartCluster) && (cluster <= this.bufferEndCluster)) {
            int readLen = this.clusterSize;
            // Trims the last cluster: len 10000 with 4096-byte clusters and idx 2 gives 10000 -
            // 8192 = 1808 bytes.
            if ((idx + 1)*this.clusterSize > this.len) {
                readLen = (int)(this.len - idx*this.clusterSize);
            }
            return new ReadResult(this.buffer, (int)(cluster - this.bufferStartCluster) * this.clusterSize, readLen);
        }
        this.bufferStartCluster = cluster;
        this.bufferEndCluster = cluster;
        // Extends the run while the next chain entries are consecutive clusters, but by at most
        // readsSinceReset extra clusters, and this miss then raises that limit by one. So the
        // first miss reads 1 cluster, the second up to 2, and so on.
        for (long i=1; i<this.maxClustersPerBlock; i++) {
            if (i > this.readsSinceReset) {
                this.readsSinceReset += 1;
                break;
            }
            if (idx + i >= this.clusterChain.length) {
                break;
            }
            long nextCluster = this.clusterChain[(int)(idx + i)]; 
            if (nextCluster !=  this.bufferEndCluster+1) {
                break;
            }
            this.bufferEndCluster = nextCluster;
        }
        this.partitionFS.readClusters(bufferStartCluster, this.buffer, (int)(this.bufferEndCluster - this.bufferStartCluster + 1));
        int readLen = this.clusterSize;
        if ((idx + 1)*this.clusterSize > this.len) {
            readLen = (int)(this.len - idx*this.clusterSize);
        }
        if (readLen < 0) {
            throw new IOException("read over end of file");
        }
        // The requested cluster is the first one loaded, so its data starts at offset 0.
        return new ReadResult(this.buffer, 0, readLen);
    }
    
    @Override
    public void close() throws IOException {
        this.partitionFS = null;
        this.buffer = null;
        this.clusterChain = null;
        this.data = null;
        this.clusterSize = 0;
        this.len = 0;
    }

    @Override
    public void reset() {
        this.readsSinceReset = 0;
    }

    /**
     * Drops the top 16 bits of the file reference, keeping the 48-bit MFT record number.
     */
    private long fileRef2MFTRecordNum(long fileRef) {
        return fileRef & 0x0000FFFFFFFFFFFFl;
    }


}
