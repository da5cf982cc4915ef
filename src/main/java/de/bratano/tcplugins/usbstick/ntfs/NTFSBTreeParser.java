/*
 * Lists an NTFS directory by walking its index B-tree. The walk starts at the root header that
 * indexRoot supplies and follows each entry's subnode VCN into index records read from
 * indexAllocation. All entries of one node are parsed first. Then each entry's subtree is visited
 * before that entry is added, so dirInfo receives entries in B-tree order. Index records are read
 * one at a time into a single buffer that every read reuses.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver.Struct;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.DirectoryEntry;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.DirectoryInfo;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.IndexEntry;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.IndexHeader;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.IndexRoot;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.RandomAccessNtfsStream;
import de.bratano.tcplugins.usbstick.ntfs.NTFSMasterFileTable.RootIndexHeader;

import java.util.ArrayList;
import java.util.List;

public class NTFSBTreeParser {

    private IndexRoot                    indexRoot;
    private RandomAccessNtfsStream indexAllocation;
    int                                  bytesPerCluster;
    private int                          bytesPerIndexRecord;
    private byte[]                       indexRecordBuffer;
    
    public NTFSBTreeParser(IndexRoot indexRoot, RandomAccessNtfsStream indexAllocation, int bytesPerCluster) {
        this.indexRoot = indexRoot;
        this.indexAllocation = indexAllocation;
        this.bytesPerCluster = bytesPerCluster;
        // A positive clusters-per-record value counts clusters; a non-positive one is a
        // power-of-two exponent of bytes. So -10 gives 1 << 10 = 1024 bytes, while 1 with
        // 4096-byte clusters gives 4096.
        if (indexRoot.getClustersPerIndexRecord() > 0)
            this.bytesPerIndexRecord = indexRoot.getClustersPerIndexRecord() * bytesPerCluster;
        else
            this.bytesPerIndexRecord = (1 << (-indexRoot.getClustersPerIndexRecord()));
        // Allocated on the first readIndexRecord and reused for every record after that.
        this.indexRecordBuffer = null;
    }
    
    public void fillDirectory(DirectoryInfo dirInfo) {
        RootIndexHeader ridxHeader = getRootIndexRecord();
        extDbgLog("FILLDIR ridxHeader="+ridxHeader);
        fillDirectory(dirInfo, ridxHeader.getIndexEntry());
    }


    private void extDbgLog(String msg) {
        NTFSMasterFileTable.extDbgLog(msg);
    }

    private void extDbgLog(String msg, Struct struct) {
        NTFSMasterFileTable.extDbgLog(msg, struct);
    }

    /**
     * -1 is the no-subnode marker set by parseIndexEntry. Only the low 48 bits of the stored value
     * are used as the VCN.
     */
    private void fillDirectory(DirectoryInfo dirInfo, long subnodeVCN) {
        if (subnodeVCN == -1)
            return;
        long vcn = subnodeVCN & 0x0000FFFFFFFFFFFFl;
        extDbgLog("FILLDIR SUBNODEVCN "+Long.toHexString(vcn)+" ("+Long.toHexString(subnodeVCN)+")");
        IndexHeader idxHeader = readIndexRecord(vcn);
        fillDirectory(dirInfo, idxHeader.getIndexEntry());
    }
    
    /**
     * The first loop parses every entry of this node before the second loop recurses, so all
     * parsing is done before a child read refills indexRecordBuffer. Each subnode is visited
     * before its own entry is added, which keeps B-tree order. An entry whose parsed dirEntry is
     * null still has its subnode walked.
     */
    private void fillDirectory(DirectoryInfo dirInfo, IndexEntry idxEntry) {
        List<EntryInfo> entries = new ArrayList<>();
        while (idxEntry != null) {
            extDbgLog("FILLDIR idxEntry="+idxEntry);
            entries.add(parseIndexEntry(dirInfo, idxEntry));
            idxEntry = idxEntry.nextIndexEntry();
        }
        for (EntryInfo entry : entries) {
            fillDirectory(dirInfo, entry.subnodeVCN);
            if (entry.dirEntry != null)
                dirInfo.addEntry(entry.dirEntry);
        }
    }

    private EntryInfo parseIndexEntry(DirectoryInfo dirInfo, IndexEntry idxEntry) {
        DirectoryEntry dirEntry = dirInfo.parseIndexEntry(idxEntry);
        long subnodeVCN = idxEntry.hasSubnodeVCN() ? idxEntry.getSubnodeVCN() : -1;
        return new EntryInfo(dirEntry, subnodeVCN);
    }

    public RootIndexHeader getRootIndexRecord() {
        RootIndexHeader ridxh = indexRoot.getRootIndexHeader();
        DbgLog.d("", ridxh.toString());
        return ridxh;
    }

    /**
     * Example: with 4096-byte records and 4096-byte clusters, VCN 3 reads at byte 12288; with
     * 1024-byte records and 4096-byte clusters, VCN 3 reads at 3 * 512 = 1536. The returned header
     * is constructed from indexRecordBuffer, which the next call refills.
     */
    public IndexHeader readIndexRecord(long vcn) {
        if (indexRecordBuffer == null) {
            indexRecordBuffer = new byte[bytesPerIndexRecord];
        }
        // the VCN counts clusters, or 512-byte blocks where an index record is smaller than a cluster
        indexAllocation.read(indexRecordBuffer, vcn * (bytesPerIndexRecord >= bytesPerCluster ? bytesPerCluster : 512), bytesPerIndexRecord);
        IndexHeader idxHeader = new IndexHeader(indexRecordBuffer);
        DbgLog.d("", "INDX("+vcn+")"+idxHeader.toString());
        extDbgLog("READINDEXRECORD("+vcn+")", idxHeader);
        return idxHeader;
    }

    /**
     * Pairs a parsed entry with its subnode VCN, or with -1 when the entry has no subnode.
     */
    private static class EntryInfo {
        public EntryInfo(DirectoryEntry dirEntry, long subnodeVCN) {
            this.dirEntry = dirEntry;
            this.subnodeVCN = subnodeVCN;
        }

        public DirectoryEntry dirEntry;
        public long subnodeVCN;
    }
}
