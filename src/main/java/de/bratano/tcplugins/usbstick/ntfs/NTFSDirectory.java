/*
 * Represents one NTFS directory and lists its contents on demand. The first call to getDirEntries
 * or getDirEntry reads the directory through the MFT record for fileRef. It turns every
 * subdirectory and file entry into a DirEntry, and later calls return that kept list.
 */
package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NTFSDirectory {
    
    /**
     * Listing entry for one file or subdirectory; filesize is 0 for directories.
     */
    public static class DirEntry {
        
        public long fileRef;
        public String name;
        public boolean isDir;
        public boolean isCompressed;
        public long filesize;
        public Date timestamp;
        
        DirEntry(long fileRef, String name, boolean isDir, boolean isCompressed,
            long size, Date timestamp) {
            this.fileRef = fileRef;
            this.name = name;
            this.isDir = isDir;
            this.isCompressed = isCompressed;
            this.filesize = size;
            this.timestamp = timestamp;
        }
    }

    private DiskDriver.NTFSPartitionFS partitionFS;
    private String path;
    private List<DirEntry> direntries;
    /**
     * NTFS file reference; only its low 48 bits are used as the MFT record number.
     */
    private long fileRef;

    public NTFSDirectory(DiskDriver.NTFSPartitionFS partitionFS, String path, long fileRef) {
        this.partitionFS = partitionFS;
        this.path = path;
        this.fileRef = fileRef;
        this.direntries = null;
    }
    
    /**
     * Linear search with exact, case-sensitive name comparison; returns null when no entry
     * matches.
     */
    public DirEntry getDirEntry(String name) {
        List<DirEntry> direntries = getDirEntries();
        for (DirEntry direntry : direntries) {
            if (direntry.name.equals(name)) {
                return direntry;
            }
        }
        return null;
    }
    
    public List<DirEntry> getDirEntries() {
        if (this.direntries == null) {
            parseDir();
        }
        return this.direntries;
    }
    
    /**
     * Subdirectories are listed before files. If readDir returns null, the kept list is empty and
     * the directory is not read again. Times are passed to Date as milliseconds since the epoch.
     */
    private void parseDir() {
        List<DirEntry> direntries = new ArrayList<DirEntry>();
        NTFSMasterFileTable.DirectoryInfo dirInfo = this.partitionFS.readDir(fileRef2MFTRecordNum(this.fileRef));
        if (dirInfo != null) {
            for (NTFSMasterFileTable.DirectoryEntry dirEntry : dirInfo.dirEntries) {
                direntries.add(new DirEntry(dirEntry.fileRef, dirEntry.name, true, dirEntry.isCompressed, 0, new Date(dirEntry.time)));
            }
            for (NTFSMasterFileTable.DirectoryEntry fileEntry : dirInfo.fileEntries) {
                direntries.add(new DirEntry(fileEntry.fileRef, fileEntry.name, false, fileEntry.isCompressed, fileEntry.filesize, new Date(fileEntry.time)));
            }
        }
        this.direntries = direntries;
    }

    public String getPath() {
        return this.path;
    }
    
    private long fileRef2MFTRecordNum(long fileRef) {
        return fileRef & 0x0000FFFFFFFFFFFFl;
    }

    public void createDirEntry(DirEntry dirEntry) throws IOException {
    }

    public void removeDirEntry(DirEntry dirEntry) throws IOException {
    }

}
