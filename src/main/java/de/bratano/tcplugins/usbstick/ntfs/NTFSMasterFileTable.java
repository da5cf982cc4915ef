package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.DiskDriver.Struct;
import de.bratano.tcplugins.usbstick.Dump;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The MFT of an NTFS partition: its records are read through the runs of $MFT's own $DATA
 * attribute, so a fragmented MFT is followed.
 */
public class NTFSMasterFileTable {

    private static final String TAG = "TCUSBPLUGIN.NTFS";

    public static final int ATTR_ATTRIBUTE_LIST = 0x20;
    public static final int ATTR_VOLUME_NAME = 0x60;
    public static final int ATTR_DATA = 0x80;
    public static final int ATTR_INDEX_ROOT = 0x90;
    public static final int ATTR_INDEX_ALLOCATION = 0xA0;

    private DiskDriver.NTFSPartitionFS partitionFS;
    private int recordSize;
    private RandomAccessNtfsStream mftStream;

    /** Record 0 ($MFT) is read at the cluster the boot sector names; it maps all others. */
    public NTFSMasterFileTable(DiskDriver.NTFSPartitionFS partitionFS, long mftCluster, int recordSize) {
        this.partitionFS = partitionFS;
        this.recordSize = recordSize;
        int clusterSize = partitionFS.getClusterSize();
        byte[] buf = new byte[Math.max(recordSize, clusterSize)];
        partitionFS.readClusters(mftCluster, buf, buf.length / clusterSize);
        MFTRecord mft = new MFTRecord(buf, recordSize);
        this.mftStream = new RandomAccessNtfsStream(partitionFS, new DataRun(mft.findAttribute(ATTR_DATA, -1)));
    }

    public MFTRecord readRecord(long num) {
        byte[] buf = new byte[recordSize];
        mftStream.read(buf, num * recordSize, recordSize);
        MFTRecord rec = new MFTRecord(buf, recordSize);
        extDbgLog("MFT RECORD " + num, rec);
        return rec;
    }

    /**
     * The parts of a record's attribute of that type (unnamed for $DATA) in VCN order; more than
     * one only where $ATTRIBUTE_LIST spreads it over extension records. Empty where missing.
     */
    public List<Attribute> findAttribute(long num, int type) {
        MFTRecord rec = readRecord(num);
        List<Attribute> parts = new ArrayList<>();
        Attribute list = rec.findAttribute(ATTR_ATTRIBUTE_LIST, -1);
        if (list == null) {
            Attribute attr = rec.findAttribute(type, -1);
            if (attr != null)
                parts.add(attr);
            return parts;
        }
        byte[] v = list.isResident() ? list.getValue() : new byte[(int) list.getU64(0x30)];
        if (!list.isResident())
            new RandomAccessNtfsStream(partitionFS, new DataRun(list)).read(v, 0, v.length);
        Struct entries = new Struct(v, 0, v.length);
        // entry: type, length, name length, name offset, first VCN, record (0x10), attribute id (0x18)
        for (int pos = 0; pos + 0x1A <= v.length && entries.getU16(pos + 4) > 0; pos += entries.getU16(pos + 4)) {
            if (entries.getU32(pos) == type && (type != ATTR_DATA || entries.getU8(pos + 6) == 0)) {
                long ref = entries.getU64(pos + 0x10) & 0x0000FFFFFFFFFFFFL;
                Attribute attr = (ref == num ? rec : readRecord(ref)).findAttribute(type, entries.getU16(pos + 0x18));
                if (attr != null)
                    parts.add(attr);
            }
        }
        return parts;
    }

    /** The unnamed $DATA's runs; null where it is resident or missing. */
    public DataRun getDataRun(long num) {
        List<Attribute> data = findAttribute(num, ATTR_DATA);
        return data.isEmpty() || data.get(0).isResident() ? null : new DataRun(data.toArray(new Attribute[0]));
    }

    /** The resident $DATA's bytes; null where it is non-resident or missing. */
    public byte[] getResidentData(long num) {
        List<Attribute> data = findAttribute(num, ATTR_DATA);
        return data.isEmpty() || !data.get(0).isResident() ? null : data.get(0).getValue();
    }

    /** $Volume's label, null where it has none. */
    public String getVolumeName() {
        List<Attribute> name = findAttribute(3, ATTR_VOLUME_NAME);
        return name.isEmpty() || name.get(0).getU32(0x10) == 0 ? null : new String(name.get(0).getValue(), StandardCharsets.UTF_16LE);
    }

    /** The entries of a directory's $I30 index ($INDEX_ROOT and $INDEX_ALLOCATION); null for a file. */
    public DirectoryInfo readDir(long num) {
        List<Attribute> root = findAttribute(num, ATTR_INDEX_ROOT);
        if (root.isEmpty())
            return null;
        List<Attribute> alloc = findAttribute(num, ATTR_INDEX_ALLOCATION);
        Attribute r = root.get(0);
        IndexRoot indexRoot = new IndexRoot(r.buf, r.offset + r.getU16(0x14), (int) r.getU32(0x10));
        DirectoryInfo dirInfo = new DirectoryInfo();
        RandomAccessNtfsStream allocStream = alloc.isEmpty() ? null
                : new RandomAccessNtfsStream(partitionFS, new DataRun(alloc.toArray(new Attribute[0])));
        new NTFSBTreeParser(indexRoot, allocStream, partitionFS.getClusterSize()).fillDirectory(dirInfo);
        return dirInfo;
    }

    public static void extDbgLog(String msg) {
        if (DbgLog.extendedDebuggingIsActive())
            DbgLog.d(TAG, msg);
    }

    public static void extDbgLog(String msg, Struct struct) {
        if (DbgLog.extendedDebuggingIsActive())
            Dump.dump(msg, struct);
    }

    /**
     * Multi-sector records ("FILE", "INDX") keep the last two bytes of every 512-byte block in
     * the update sequence array and hold the update sequence number there instead.
     */
    static void applyFixups(Struct s) {
        int usaOffset = s.getU16(4);
        int usaCount = s.getU16(6);
        for (int i = 1; i < usaCount && i * 512 <= s.size; i++)
            s.setU16(i * 512 - 2, s.getU16(usaOffset + 2 * i));
    }

    static long ntfsTimeToMillis(long t) {
        return t / 10000 - 11644473600000L;
    }

    /** An MFT record (FILE), fixups applied. */
    public static class MFTRecord extends Struct {
        public MFTRecord(byte[] buf, int size) {
            super(buf, 0, size);
            applyFixups(this);
        }

        /** The first attribute of that type (no name, for $DATA) and id (-1: any), or null. */
        public Attribute findAttribute(int type, int id) {
            int pos = getU16(0x14);
            while (pos + 8 <= size && getU32(pos) != 0xFFFFFFFFL) {
                Attribute attr = new Attribute(buf, offset + pos, (int) getU32(pos + 4));
                if (attr.size == 0)
                    break;
                if (attr.getType() == type && (type != ATTR_DATA || attr.getU8(9) == 0) && (id == -1 || attr.getU16(0x0E) == id))
                    return attr;
                pos += attr.size;
            }
            return null;
        }
    }

    /** An attribute's header and, when resident, its value. */
    public static class Attribute extends Struct {
        public Attribute(byte[] buf, int offset, int size) {
            super(buf, offset, size);
        }

        public int getType() {
            return (int) getU32(0);
        }

        public boolean isResident() {
            return getU8(8) == 0;
        }

        public byte[] getValue() {
            byte[] v = new byte[(int) getU32(0x10)];
            System.arraycopy(buf, offset + getU16(0x14), v, 0, v.length);
            return v;
        }
    }

    /**
     * The runs of a non-resident attribute (of its parts, in VCN order), each (first cluster,
     * count); sparse runs have cluster -1. The compression unit is the first part's.
     */
    public static class DataRun {
        private List<long[]> runs = new ArrayList<>();
        private int compressionUnit;
        private long clusterCount;

        public DataRun(Attribute... parts) {
            compressionUnit = parts[0].getU16(0x22);
            for (Attribute attr : parts) {
                int pos = attr.getU16(0x20);
                long lcn = 0;
                int header;
                while (pos < attr.size && (header = attr.getU8(pos)) != 0) {
                    int lenSize = header & 0x0F;
                    int offSize = header >> 4;
                    long len = readInt(attr, pos + 1, lenSize, false);
                    lcn += readInt(attr, pos + 1 + lenSize, offSize, true);
                    runs.add(new long[] { offSize == 0 ? -1 : lcn, len });
                    clusterCount += len;
                    pos += 1 + lenSize + offSize;
                }
            }
        }

        private static long readInt(Struct s, int pos, int n, boolean signed) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--)
                v = (v << 8) | s.getU8(pos + i);
            if (signed && n > 0 && n < 8 && (s.getU8(pos + n - 1) & 0x80) != 0)
                v -= 1L << (8 * n);
            return v;
        }

        public int getClustersPerCompressionUnit() {
            return compressionUnit == 0 ? 0 : 1 << compressionUnit;
        }

        /** The cluster of each virtual cluster, -1 where sparse. */
        public long[] getClusterChain() {
            long[] chain = new long[(int) clusterCount];
            int i = 0;
            for (long[] run : runs)
                for (long k = 0; k < run[1]; k++)
                    chain[i++] = run[0] == -1 ? -1 : run[0] + k;
            return chain;
        }

        public long getCluster(long vcn) {
            for (long[] run : runs) {
                if (vcn < run[1])
                    return run[0] == -1 ? -1 : run[0] + vcn;
                vcn -= run[1];
            }
            return -1;
        }
    }

    /** Reads byte ranges of a non-resident attribute. */
    public static class RandomAccessNtfsStream {
        private DiskDriver.NTFSPartitionFS partitionFS;
        private DataRun dataRun;
        private byte[] cluster;

        public RandomAccessNtfsStream(DiskDriver.NTFSPartitionFS partitionFS, DataRun dataRun) {
            this.partitionFS = partitionFS;
            this.dataRun = dataRun;
            this.cluster = new byte[partitionFS.getClusterSize()];
        }

        public void read(byte[] buf, long pos, int len) {
            int cs = cluster.length;
            int done = 0;
            while (done < len) {
                int off = (int) (pos % cs);
                int n = Math.min(len - done, cs - off);
                partitionFS.readCluster(dataRun.getCluster(pos / cs), cluster);
                System.arraycopy(cluster, off, buf, done, n);
                done += n;
                pos += n;
            }
        }
    }

    /** An $INDEX_ROOT value: the index's parameters, then its root node. */
    public static class IndexRoot extends Struct {
        public IndexRoot(byte[] buf, int offset, int size) {
            super(buf, offset, size);
        }

        /** Negative: the index record is 2^-n bytes. */
        public int getClustersPerIndexRecord() {
            return (byte) getU8(12);
        }

        public RootIndexHeader getRootIndexHeader() {
            return new RootIndexHeader(buf, offset + 16, size - 16);
        }
    }

    /** A node header: entries start at the offset in its first field. */
    public static class RootIndexHeader extends Struct {
        public RootIndexHeader(byte[] buf, int offset, int size) {
            super(buf, offset, size);
        }

        public IndexEntry getIndexEntry() {
            return IndexEntry.at(buf, offset + (int) getU32(0));
        }

        public String toString() {
            return "IndexNode(entries@" + getU32(0) + ", used=" + getU32(4) + ", flags=" + getU32(12) + ")";
        }
    }

    /** An index record (INDX) of $INDEX_ALLOCATION, fixups applied; its node header at 0x18. */
    public static class IndexHeader extends Struct {
        public IndexHeader(byte[] buf) {
            super(buf, 0, buf.length);
            applyFixups(this);
        }

        public IndexEntry getIndexEntry() {
            return new RootIndexHeader(buf, 0x18, size - 0x18).getIndexEntry();
        }

        public String toString() {
            return "INDX(vcn=" + getU64(0x10) + ")";
        }
    }

    /** An index entry: file reference, length, flags (1 subnode, 2 last); key = $FILE_NAME. */
    public static class IndexEntry extends Struct {
        public IndexEntry(byte[] buf, int offset, int size) {
            super(buf, offset, size);
        }

        static IndexEntry at(byte[] buf, int offset) {
            return new IndexEntry(buf, offset, (buf[offset + 8] & 0xFF) | (buf[offset + 9] & 0xFF) << 8);
        }

        public boolean isLast() {
            return (getU16(12) & 2) != 0;
        }

        public IndexEntry nextIndexEntry() {
            return isLast() ? null : at(buf, offset + size);
        }

        public boolean hasSubnodeVCN() {
            return (getU16(12) & 1) != 0;
        }

        public long getSubnodeVCN() {
            return getU64(size - 8);
        }

        public String toString() {
            return "IndexEntry(ref=" + hex16(getU64(0)) + ", len=" + size + ", flags=" + getU16(12) + ")";
        }
    }

    public static class DirectoryEntry {
        public long fileRef;
        public String name;
        public boolean isDir;
        public boolean isCompressed;
        public long filesize;
        public long time;
    }

    /** A directory's entries, folders and files apart, in index order. */
    public static class DirectoryInfo {
        public List<DirectoryEntry> dirEntries = new ArrayList<>();
        public List<DirectoryEntry> fileEntries = new ArrayList<>();

        public void addEntry(DirectoryEntry entry) {
            (entry.isDir ? dirEntries : fileEntries).add(entry);
        }

        /**
         * The entry's $FILE_NAME; null for the last entry, for the system files of records 0-15
         * ($MFT ... and the root's own "." entry) and for DOS-only names (namespace 2).
         */
        public DirectoryEntry parseIndexEntry(IndexEntry entry) {
            if (entry.isLast() || (entry.getU64(0) & 0x0000FFFFFFFFFFFFL) < 16 || entry.getU8(0x10 + 0x41) == 2)
                return null;
            DirectoryEntry de = new DirectoryEntry();
            de.fileRef = entry.getU64(0);
            long flags = entry.getU32(0x10 + 0x38);
            de.isDir = (flags & 0x10000000L) != 0;
            de.isCompressed = (flags & 0x800) != 0;
            de.filesize = entry.getU64(0x10 + 0x30);
            de.time = ntfsTimeToMillis(entry.getU64(0x10 + 0x10));
            de.name = new String(entry.buf, entry.offset + 0x10 + 0x42, 2 * entry.getU8(0x10 + 0x40), StandardCharsets.UTF_16LE);
            return de;
        }
    }
}
