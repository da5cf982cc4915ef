/*
 * Reads a compressed NTFS file cluster by cluster for a ClusterInput consumer. Non-resident data
 * is handled in compression units of clustersPerCompressionUnit clusters. readCluster maps a
 * cluster index to its unit, ensureUnitLoaded fills buffer with that unit's plain bytes, and the
 * result is a slice of buffer. Only one unit is held at a time, so a slice stays valid until a
 * cluster from another unit is read. Resident data is served directly from the bytes in the MFT
 * record.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;
import java.util.Arrays;

public class NTFSCompressedClusterInputImpl implements ClusterInput {
    
    private DiskDriver.NTFSPartitionFS partitionFS;
    private int clusterSize;
    private byte[] buffer;
    private byte[] compressedBuffer;
    private long[] clusterChain;
    private long len;
    private byte[] data;
    private int clustersPerCompressionUnit;
    private int loadedUnit;
    
    public NTFSCompressedClusterInputImpl(DiskDriver.NTFSPartitionFS partitionFS, long iNodeRef, long len) throws IOException {
        this.partitionFS = partitionFS;
        this.clusterSize = this.partitionFS.getClusterSize();
        this.len = len;
        NTFSMasterFileTable.DataRun dataRun = this.partitionFS.getDataRun(fileRef2MFTRecordNum(iNodeRef));
        if (dataRun == null) {
            this.data = this.partitionFS.getResidentDataBytes(fileRef2MFTRecordNum(iNodeRef));
            if (data == null) {
                throw new RuntimeException("No DATA Stream found for mft record #"+fileRef2MFTRecordNum(iNodeRef));
            }
            this.len = data.length;
        } else {
            // Both buffers hold exactly one unit; compressedBuffer also serves as the one-cluster
            // scratch for raw reads.
            this.clustersPerCompressionUnit = dataRun.getClustersPerCompressionUnit();
            this.clusterChain = this.partitionFS.getClusterChain(fileRef2MFTRecordNum(iNodeRef));
            this.buffer = new byte[this.clustersPerCompressionUnit * this.clusterSize];
            this.compressedBuffer = new byte[this.clustersPerCompressionUnit * this.clusterSize];
            // -1 means no unit is loaded yet.
            this.loadedUnit = -1;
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
        // Example with 16 clusters per unit: idx 37 is in unit 2 at position 37 - 32 = 5, so the
        // slice starts at 5 * clusterSize in buffer.
        int compressionUnit = (int)(idx / this.clustersPerCompressionUnit);
        ensureUnitLoaded(compressionUnit);
        int readLen = this.clusterSize;
        if ((idx + 1)*this.clusterSize > this.len) {
            readLen = (int)(this.len - idx*this.clusterSize);
        }
        if (readLen < 0) {
            throw new IOException("read over end of file");
        }
        int startPos = (int)(idx - compressionUnit * this.clustersPerCompressionUnit);
        return new ReadResult(this.buffer, startPos * this.clusterSize, readLen);
    }

    /**
     * Chooses how to load from the unit's chain entries, where -1 marks a sparse cluster. A sparse
     * first cluster gives a zeroed unit, and a chain that ends inside the unit gives a raw copy of
     * what is left. A sparse last cluster marks compressed data; otherwise the unit is copied raw.
     */
    private void ensureUnitLoaded(int compressionUnit) {
        if (this.loadedUnit == compressionUnit) {
            return;
        }
        int baseIdx = compressionUnit * this.clustersPerCompressionUnit;
        if (baseIdx > this.clusterChain.length) {
            return;
        }
        if (clusterChain[baseIdx] == -1) {
            // sparse unit
            Arrays.fill(this.buffer, (byte)0); 
            this.loadedUnit = compressionUnit;
            return;
        }
        if (clusterChain.length < baseIdx + this.clustersPerCompressionUnit) {
            // some part is missing, so we have less then a full unit
            readRawUnit(this.buffer, this.compressedBuffer, baseIdx, this.clusterChain.length - baseIdx);
            this.loadedUnit = compressionUnit;
            return;
        }
        if (clusterChain[baseIdx + this.clustersPerCompressionUnit-1] == -1) {
            // trailing sparse clusters mark a compressed unit
            int firstSparseIdx=baseIdx+1;
            while (clusterChain[firstSparseIdx] != -1) {
                firstSparseIdx += 1;
            }
            // Here compressedBuffer is the destination and buffer the scratch; decompress then
            // writes the plain bytes from compressedBuffer into buffer.
            readRawUnit(this.compressedBuffer, this.buffer, baseIdx, firstSparseIdx-baseIdx);
            this.decompress(this.buffer, this.compressedBuffer);
            this.loadedUnit = compressionUnit;
            return;
        }
        // nothing is sparse
        readRawUnit(this.buffer, this.compressedBuffer, baseIdx, this.clustersPerCompressionUnit);
        this.loadedUnit = compressionUnit;
    }

    /**
     * Reads len chain clusters from baseIdx one at a time into the scratch array and copies each
     * to offset i * clusterSize of the destination. The first parameter is the destination, the
     * second the scratch.
     */
    private void readRawUnit(byte[] buffer, byte[] compressedBuffer, int baseIdx, int len) {
        for (int i=0; i<len; i++) {
            this.partitionFS.readCluster(this.clusterChain[baseIdx+i], compressedBuffer);
            System.arraycopy(compressedBuffer, 0, buffer, i * this.clusterSize, this.clusterSize);
        }
    }

    @Override
    public void close() throws IOException {
        this.partitionFS = null;
        this.buffer =  null;
        this.compressedBuffer = null;
        this.clusterChain = null;
        this.data = null;
        this.clusterSize = 0;
        this.len = 0;
        this.clustersPerCompressionUnit = 0;
        this.loadedUnit = -1;
    }

    private void decompress(byte[] buffer, byte[] compressedBuffer) {
        NTFSDecompressor decompressor = new NTFSDecompressor(buffer,compressedBuffer, this.clusterSize);
        decompressor.decompress();
    }

    /**
     * Nothing to reset: no read-ahead state is kept, only the loaded unit.
     */
    @Override
    public void reset() {
    }

    private long fileRef2MFTRecordNum(long fileRef) {
        return fileRef & 0x0000FFFFFFFFFFFFl;
    }

}
