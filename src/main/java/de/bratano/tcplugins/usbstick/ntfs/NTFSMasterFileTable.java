package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver.Struct;

import java.util.ArrayList;
import java.util.List;

/** SKELETON. */
public class NTFSMasterFileTable {

    public static void extDbgLog(String msg) { }

    public static void extDbgLog(String msg, Struct struct) { }

    public static class DirectoryEntry {
        public long fileRef;
        public String name;
        public boolean isCompressed;
        public long filesize;
        public long time;
    }

    public static class DirectoryInfo {
        public List<DirectoryEntry> dirEntries = new ArrayList<>();
        public List<DirectoryEntry> fileEntries = new ArrayList<>();
        public void addEntry(DirectoryEntry entry) { throw new UnsupportedOperationException(); }
        public DirectoryEntry parseIndexEntry(IndexEntry entry) { throw new UnsupportedOperationException(); }
    }

    public static class IndexEntry extends Struct {
        public IndexEntry(byte[] buf, int offset, int size) { super(buf, offset, size); }
        public IndexEntry nextIndexEntry() { throw new UnsupportedOperationException(); }
        public boolean hasSubnodeVCN() { throw new UnsupportedOperationException(); }
        public long getSubnodeVCN() { throw new UnsupportedOperationException(); }
    }

    public static class IndexHeader extends Struct {
        public IndexHeader(byte[] buf) { super(buf, 0, buf.length); }
        public IndexEntry getIndexEntry() { throw new UnsupportedOperationException(); }
    }

    public static class RootIndexHeader extends Struct {
        public RootIndexHeader(byte[] buf, int offset, int size) { super(buf, offset, size); }
        public IndexEntry getIndexEntry() { throw new UnsupportedOperationException(); }
    }

    public static class IndexRoot extends Struct {
        public IndexRoot(byte[] buf, int offset, int size) { super(buf, offset, size); }
        public int getClustersPerIndexRecord() { throw new UnsupportedOperationException(); }
        public RootIndexHeader getRootIndexHeader() { throw new UnsupportedOperationException(); }
    }

    public static class RandomAccessNtfsStream {
        public void read(byte[] buf, long pos, int len) { throw new UnsupportedOperationException(); }
    }

    public static class DataRun {
        public int getClustersPerCompressionUnit() { throw new UnsupportedOperationException(); }
    }
}
