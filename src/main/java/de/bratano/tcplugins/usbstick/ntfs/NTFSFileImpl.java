/*
 * Resolves a path on an NTFS partition to a directory entry by reading the parent directory
 * through the partition's directory cache, then answers queries from that entry. Reading picks a
 * compressed or a plain cluster reader by the entry's flag and wraps it in a ClusterInputStream.
 * Listing builds one instance per entry without resolving it again. Paths are normalized and split
 * with FATFileImpl's helpers, and a null parent path marks the root.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.fat.FATFileImpl;
import de.bratano.tcplugins.usbstick.genimpl.ClusterInputStream;
import de.bratano.tcplugins.usbstick.genimpl.ClusterOutputStream;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * A file or directory on an NTFS partition, located by parent path and name; dirEntry is null
 * when nothing exists at that path. NTFS is read only: every change answers false, and
 * createOutputStream fails with NTFSClusterOutputImpl's IOException.
 */
public class NTFSFileImpl implements FileInterface {

    private static final String TAG = "TCUSBPLUGIN.NTFSFileImpl";
    /**
     * Record 5 is the NTFS root directory; the root has no parent entry, so it is opened from this
     * number directly.
     */
    private static final long ROOT_MFT_RECORD = 5;
    /**
     * The minimum read buffer for bulk reads is 262144 bytes; normal streams use one cluster.
     */
    private static final int MAX_SPEED_READ_BUFFER = 256 * 1024;
    private DiskDriver.NTFSPartitionFS partitionFS;
    private String parentPath;
    private String name;
    /**
     * length, lastModified and the stream methods dereference this entry, so they need a path that
     * exists.
     */
    private NTFSDirectory.DirEntry dirEntry;

    public NTFSFileImpl(DiskDriver.NTFSPartitionFS partitionFS, String path) {
        DbgLog.d(TAG, "NEWFILE: " + path);
        path = FATFileImpl.normalize(path);
        this.partitionFS = partitionFS;
        this.parentPath = FATFileImpl.getParent(path);
        this.name = FATFileImpl.getName(path);
        if (this.parentPath == null) {
            // The root gets a made-up entry: a directory, not compressed, size 0, with the time
            // this object was built as its timestamp.
            this.dirEntry = new NTFSDirectory.DirEntry(ROOT_MFT_RECORD, "/", true, false, 0, new Date());
        } else {
            // A missing parent, or one that is not a directory, makes readDir return null, so
            // dirEntry stays null.
            NTFSDirectory dir = readDir(this.parentPath);
            this.dirEntry = dir == null ? null : dir.getDirEntry(this.name);
        }
    }

    /**
     * Used by listFiles: the entry is already known, so no lookup or normalization takes place.
     */
    private NTFSFileImpl(DiskDriver.NTFSPartitionFS partitionFS, String parentPath, NTFSDirectory.DirEntry dirEntry) {
        this.partitionFS = partitionFS;
        this.parentPath = parentPath;
        this.name = dirEntry.name;
        this.dirEntry = dirEntry;
    }

    public InputStream createInputStream() throws IOException {
        return createInputStream(this.partitionFS.getClusterSize());
    }

    public InputStream createInputStreamForMaxSpeed() throws IOException {
        return createInputStream(MAX_SPEED_READ_BUFFER);
    }

    private InputStream createInputStream(int minReadBufferSize) throws IOException {
        // Compressed files do not use the buffer size; only the plain reader takes it.
        if (this.dirEntry.isCompressed) {
            return new ClusterInputStream(
                    new NTFSCompressedClusterInputImpl(partitionFS, dirEntry.fileRef, dirEntry.filesize));
        }
        return new ClusterInputStream(
                new NTFSClusterInputImpl(partitionFS, dirEntry.fileRef, dirEntry.filesize, minReadBufferSize));
    }

    public OutputStream createOutputStream() throws IOException {
        return createOutputStream(new Date());
    }

    /** A fresh entry, so that the refusing output leaves the listed one as it is. */
    public OutputStream createOutputStream(Date timestamp) throws IOException {
        NTFSDirectory.DirEntry newEntry = new NTFSDirectory.DirEntry(-1, this.name, false, false, 0, timestamp);
        // readDir returns null for a missing parent, and that null is passed on to the output as
        // it is.
        return new ClusterOutputStream(new NTFSClusterOutputImpl(partitionFS, newEntry, readDir(this.parentPath)));
    }

    public boolean delete() {
        return false;
    }

    public boolean mkdir() {
        return false;
    }

    public boolean renameTo(FileInterface dest) {
        return false;
    }

    public boolean setLastModified(long time) {
        return false;
    }

    public boolean exists() {
        return this.dirEntry != null;
    }

    public boolean isDirectory() {
        return this.dirEntry != null && this.dirEntry.isDir;
    }

    public boolean isFile() {
        return this.dirEntry != null && !this.dirEntry.isDir;
    }

    public String getName() {
        // Prefers the name stored in the directory over the name taken from the path as given.
        return this.dirEntry != null ? this.dirEntry.name : this.name;
    }

    public long length() {
        return this.dirEntry.filesize;
    }

    public long lastModified() {
        return this.dirEntry.timestamp.getTime();
    }

    public String getCanonicalPath() throws IOException {
        return getPath();
    }

    public FileInterface[] listFiles() {
        // A file or a missing path gives null, as java.io.File.listFiles does.
        NTFSDirectory dir = readDir(getPath());
        if (dir == null) {
            return null;
        }
        List<NTFSDirectory.DirEntry> dirEntries = dir.getDirEntries();
        FileInterface[] fis = new FileInterface[dirEntries.size()];
        for (int i = 0; i < fis.length; i++) {
            // Children take dir.getPath() as their parent path, the same key the cache uses.
            fis[i] = new NTFSFileImpl(partitionFS, dir.getPath(), dirEntries.get(i));
        }
        return fis;
    }

    private String getPath() {
        if (parentPath == null) {
            return "/";
        }
        // Avoids a double slash under the root: parent "/" with name "a" gives "/a", and parent
        // "/a" with name "b" gives "/a/b".
        return parentPath.equals("/") ? "/" + this.name : parentPath + "/" + this.name;
    }

    /**
     * Resolves a path through the cache, recursing up to the root (MFT record 5); null if any
     * part is missing or no directory.
     */
    private NTFSDirectory readDir(String path) {
        NTFSDirectoryCache cache = partitionFS.getDirCache();
        // Resolved directories are cached by path, so the recursion below stops at the first
        // cached ancestor.
        NTFSDirectory dir = cache.getDir(path);
        if (dir != null) {
            return dir;
        }
        // For "/a/b" with an empty cache, "/" is built from record 5 and cached, then "a" is
        // looked up in it and cached, and finally "b" is looked up in "/a".
        String parent = FATFileImpl.getParent(path);
        if (parent == null) {
            dir = new NTFSDirectory(partitionFS, path, ROOT_MFT_RECORD);
        } else {
            NTFSDirectory parentDir = readDir(parent);
            NTFSDirectory.DirEntry entry = parentDir == null ? null : parentDir.getDirEntry(FATFileImpl.getName(path));
            // A missing name, or a file in the middle of the path, ends the lookup without caching
            // anything.
            if (entry == null || !entry.isDir) {
                return null;
            }
            dir = new NTFSDirectory(partitionFS, path, entry.fileRef);
        }
        // Only directories that resolved successfully are added, and each ancestor was added by
        // its own recursive call.
        cache.addDir(dir);
        return dir;
    }

    public String toString() {
        return getPath();
    }
}
