/*
 * Represents one file or directory on a FAT partition by its parent path, its name and the
 * directory entry found for it, which is looked up once when the object is built from a normalized
 * path. Directory lookups go through readDir, which resolves a path parent by parent and stores
 * each FATDirectory it builds in the partition's directory cache, so later lookups of the same
 * path reuse it. Deleting and creating directories change the allocation table through the
 * partition object and commit it, then add or remove an entry in the parent FATDirectory. Renaming
 * and timestamp changes only remove and re-add entries. File contents are read and written through
 * cluster streams that start at the entry's first cluster.
 */
package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.DiskDriver.DirectoryEntry;
import de.bratano.tcplugins.usbstick.fat.FATDirectory.DirEntry;
import de.bratano.tcplugins.usbstick.genimpl.ClusterInputStream;
import de.bratano.tcplugins.usbstick.genimpl.ClusterOutputStream;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FATFileImpl implements FileInterface {
			
	private static final String TAG = "TCUSBPLUGIN.FATFileImpl";
	private DiskDriver.FATPartitionFS partitionFS;
	private String parentPath;
	private String name;
	/**
	 * Null when nothing exists at the path. exists, isFile and isDirectory test for null, but
	 * getName, lastModified, length and createInputStream dereference it directly.
	 */
	private FATDirectory.DirEntry dirEntry;
	
	/**
	 * The path is normalized first so that getParent and getName can split it at its last slash.
	 * For example, "docs/a.txt" becomes "/docs/a.txt", with parent "/docs" and name "a.txt". For
	 * "/", parentPath is null and getDirEntry builds the root entry.
	 */
	public FATFileImpl(DiskDriver.FATPartitionFS partitionFS, String path) {
		DbgLog.d(TAG, "NEWFILE: "+path);
		path = normalize(path);
		this.partitionFS = partitionFS;
		this.parentPath = getParent(path);
		this.name = getName(path);
		this.dirEntry = getDirEntry();
	}
	
	/**
	 * Used by listFiles: the given entry is taken as is, with no directory lookup.
	 */
	public FATFileImpl(DiskDriver.FATPartitionFS partitionFS, String parentPath, FATDirectory.DirEntry dirEntry) {
		DbgLog.d(TAG, "NEWFILE: "+parentPath+" - "+dirEntry.name);
		this.partitionFS = partitionFS;
		this.parentPath = parentPath;
		this.name = dirEntry.name;
		this.dirEntry = dirEntry;
	}

	/**
	 * The root has no entry in any directory, so one is built here that points at the partition's
	 * first root cluster. For any other path, null means either the parent could not be read or it
	 * has no entry with this name.
	 */
	private DirEntry getDirEntry() {
		if (this.parentPath == null) {
			return new DirEntry(-1, -1, "/", "/",  true, 0, partitionFS.getFirstRootDirCluster(), new Date());
		} else {
			FATDirectory dir = readDir(this.parentPath);
			if (dir == null) {
				return null;
			} else {
				return dir.getDirEntry(this.name);
			}
		}
	}

	public boolean isFile() {
		return this.dirEntry!=null && !this.dirEntry.isDir;
	}

	public boolean delete() {
		if ( ! exists() ) {
			return false;
		}
		if ( isFile() ) {
			return deleteFile();
		} else {
			return deleteDir();
		}
	}

	/**
	 * Only an empty directory can be deleted, and the root is always refused.
	 */
	private boolean deleteDir() {
		List<FATDirectory.DirEntry> dirEntries = getDir().getDirEntries();
		if ( dirEntries!=null && dirEntries.size()>0 ) {
			return false;
		}
		if ( getPath().equals("/") ) { 
			return false;
		}
		FATDirectory dir = readDir(this.parentPath);
		
		// freeClusterChain commits the FAT before the entry is removed from the parent.
		freeClusterChain(dirEntry.firstCluster);
		try {
			dir.removeDirEntry(this.dirEntry);
			return true;
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Follows the chain from its first cluster and zeroes each entry. The loop stops at any value
	 * below 2, which covers -1 (end), -2 (bad) and 0 (free). The visited set also ends a chain
	 * that loops back on itself. For example, with 5→6→end, it reads 6 and zeroes 5, then reads -1
	 * and zeroes 6, then stops. The FAT is committed once, after all the writes.
	 */
	private void freeClusterChain(long cluster) {
		Set<Long> visited = new HashSet<Long>();
		while(cluster>=2 && visited.add(cluster)) {
			long nextCluster = partitionFS.readFATEntry(cluster);
			partitionFS.writeFATEntry(cluster, 0);
			cluster = nextCluster;
		}
		partitionFS.commitFATChanges();
	}

	private boolean deleteFile() {
		FATDirectory dir = readDir(this.parentPath);
		
		freeClusterChain(dirEntry.firstCluster);
		try {
			dir.removeDirEntry(this.dirEntry);
			return true;
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			return false;
		}
	}

	public boolean isDirectory() {
		return this.dirEntry!=null && this.dirEntry.isDir;
	}

	/**
	 * If something already exists with this name, the result is true only when it is a directory.
	 * The new cluster is marked end-of-chain (-1, which writeFATEntry maps to eof) and committed
	 * before anything else, so a later findNextFreeCluster cannot hand it out again. If the parent
	 * entry cannot be created, the cluster is set back to free.
	 */
	public boolean mkdir() {
		if ( exists() ) {
			return isDirectory();
		}
		
		
		FATDirectory dir = readDir(this.parentPath);
		if ( dir==null ) {
			return false;
		}
		
		long freeCluster = partitionFS.findNextFreeCluster();
		if ( freeCluster==-1 ) {
			return false;
		}
		partitionFS.writeFATEntry(freeCluster, -1);
		partitionFS.commitFATChanges();

		byte[] data = createNewDirCluster(freeCluster, dir.getStartCluster());
		partitionFS.writeCluster(freeCluster, data);
		
		DirEntry direntry = new DirEntry(-1, -1, this.name, null, true, 0, freeCluster, new Date());
		try {
			dir.createDirEntry(direntry);
			return true;
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			partitionFS.writeFATEntry(freeCluster, 0);
			partitionFS.commitFATChanges();
			return false;
		}
	}

	/**
	 * Builds a zeroed cluster that holds two 32-byte entries: "." at offset 0 pointing to the new
	 * cluster itself, and ".." at offset 32 pointing to the parent's start cluster. Attribute 0x10
	 * marks each one as a directory. The names are padded to the 11-byte name field.
	 */
	private byte[] createNewDirCluster(long cluster, long pcluster) {
		byte[] bytes = new byte[partitionFS.getClusterSize()];
		DirectoryEntry diren = new DirectoryEntry(bytes, 0);
		diren.setDIR_Name(".          ");
		diren.setDIR_NTRes(0x00);
		diren.setDIR_Attr(0x10);
		diren.setDIR_FileSize(0);
		diren.setFstClus(cluster);
		diren.setWrtDateTime(new Date());
		diren.setDIR_CrtTimeTenth(0);
		diren.setDIR_CrtDate(diren.getDIR_WrtDate());
		diren.setDIR_CrtTime(diren.getDIR_WrtTime());
		diren.setDIR_LastAccDate(diren.getDIR_WrtDate());
		
		diren = new DirectoryEntry(bytes, 32);
		diren.setDIR_Name("..         ");
		diren.setDIR_NTRes(0x00);
		diren.setDIR_Attr(0x10);
		diren.setDIR_FileSize(0);
		diren.setFstClus(pcluster);
		diren.setWrtDateTime(new Date());
		diren.setDIR_CrtTimeTenth(0);
		diren.setDIR_CrtDate(diren.getDIR_WrtDate());
		diren.setDIR_CrtTime(diren.getDIR_WrtTime());
		diren.setDIR_LastAccDate(diren.getDIR_WrtDate());
		
		return bytes;
	}
	
	/**
	 * Returns null when this path is not a readable directory. Each child is built with the
	 * entry-taking constructor, so no further lookups happen.
	 */
	public FileInterface[] listFiles() {
		FATDirectory dir = getDir();
		if (dir ==null) {
			return null;
		}
		List<FATDirectory.DirEntry> dirEntries = dir.getDirEntries();
		FileInterface[] fis = new FileInterface[dirEntries.size()];
		for (int i=0; i<fis.length; i++) {
			DirEntry diren = dirEntries.get(i);
			fis[i] = new FATFileImpl(partitionFS, dir.getPath(), diren);
		}
		return fis;
	}

	public String getName() {
		return this.dirEntry.name;
	}

	public long lastModified() {
		return this.dirEntry.timestamp.getTime();
	}

	public long length() {
		return this.dirEntry.filesize;
	}

	public boolean exists() {
		return this.dirEntry!=null;
	}

	public String getCanonicalPath() throws IOException {
		return normalize(getPath());
	}

	/**
	 * The timestamp is changed by removing the entry and creating it again, not by editing it in
	 * place.
	 */
	public boolean setLastModified(long lastModified) {
		if ( ! exists() ) {
			return false;
		}
		FATDirectory dir = readDir(this.parentPath);
		try {
			dir.removeDirEntry(this.dirEntry);
			this.dirEntry.timestamp = new Date(lastModified);
			dir.createDirEntry(this.dirEntry);
			return true;
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Moves only the directory entry: it is removed from the source directory, renamed, and
	 * created in the target directory. The clusters stay where they are, so this also works across
	 * directories. A target of any other FileInterface type ends in notyetimplemented, which
	 * throws RawDiskError.
	 */
	public boolean renameTo(FileInterface newFile) {
		if (newFile instanceof FATFileImpl) {
			FATFileImpl target = (FATFileImpl) newFile;
			FATDirectory targetDir = readDir(target.parentPath);
			FATDirectory sourceDir = readDir(this.parentPath);
			if ( targetDir==null ) {
				return false;
			}
			try {
				sourceDir.removeDirEntry(this.dirEntry);
				this.dirEntry.name = target.name;
				targetDir.createDirEntry(this.dirEntry);
				return true;
			} catch (IOException e) {
				DbgLog.i(TAG, e.getMessage(), e);
				return false;
			}
		}
		notyetimplemented();
		return false;
	}

	public InputStream createInputStreamForMaxSpeed() throws IOException {
		return createInputStream();
	}

	/**
	 * Reads exactly filesize bytes, starting at the entry's first cluster.
	 */
	public InputStream createInputStream() throws IOException {
		return new ClusterInputStream(
				new FATClusterInputImpl(partitionFS, dirEntry.firstCluster, dirEntry.filesize));
	}

	public OutputStream createOutputStream() throws IOException {
		return createOutputStream(new Date());
	}

	/**
	 * Throws IOException if the parent directory cannot be read. Otherwise it replaces this
	 * object's entry with a new one of size 0 with first cluster 0, and hands that entry and the
	 * parent directory to the output implementation.
	 */
	public OutputStream createOutputStream(Date timestamp) throws IOException {
		FATDirectory dir = readDir(this.parentPath);
		if ( dir==null ) {
			throw new IOException("no folder " + this.parentPath);
		}
		this.dirEntry = new DirEntry(-1, -1, this.name, null, false, 0, 0, timestamp);
		return new ClusterOutputStream( 
					new FATClusterOutputImpl(partitionFS, this.dirEntry, dir));
	}

	/**
	 * A child of the root gets a single leading slash ("/a"), not "//a".
	 */
	private String getPath() {
		if (parentPath == null) {
			return "/";
		} else if (parentPath.equals("/")) {
			return "/" +this.name;
		} else {
			return parentPath +"/" +this.name;
		}
	}

	private FATDirectory getDir() {
		return readDir(getPath());
	}

	/**
	 * The cache is checked first. Only "/" has a null parent, and it is loaded through getRootDir.
	 * Any other path resolves its parent recursively, then looks up its own name there. The result
	 * is null if that name is missing or is not a directory. For example, "/a/b" with an empty
	 * cache loads and caches "/", then "/a", then "/a/b".
	 */
	private FATDirectory readDir(String path) {
		FATDirectory dir = partitionFS.getCachedDir(path);
		if (dir != null) { return dir; }
		String parent = getParent(path);
		String name = getName(path);
		if (parent == null) {
			dir = partitionFS.getCachedDir("/");
			if (dir != null) { return dir; }
			dir = partitionFS.getRootDir();
			partitionFS.addDirToCache(dir);
			return dir;
		}
		
		FATDirectory parentDir = readDir(parent);
		if (parentDir == null) { return null; }
		DirEntry dirEntry = parentDir.getDirEntry(name);
		if (dirEntry == null || dirEntry.isDir == false) { 
			return null;
		}
		
		dir = new FATDirectory(partitionFS, path, dirEntry.firstCluster);

		partitionFS.addDirToCache(dir);
		
		return dir;
	}
	
	/**
	 * For example, "/a" gives "/", "/a/b" gives "/a", and "/" gives null.
	 */
	public static String getParent(String path) {
		if (path.equals("/")) {
			return null;
		}
		int p = path.lastIndexOf('/');
		if (p==-1) { 
			// never happens, path is normalized by us
			return null;
		}
		if (p==0) {
			return "/";
		}
		return path.substring(0, p);
	}

	/**
	 * For example, "/a/b" gives "b", and "/" gives an empty string.
	 */
	public static String getName(String path) {
		int p = path.lastIndexOf('/');
		if (p==-1) {
			// never happens, path is normalized by us
			return path;
		}
		return path.substring(p+1);
	}

	public static String normalize(String path) {
		if (path.equals("/")) {
			return path;
		}
		// For example, "a/./b/../c" becomes "/a/./b/../c/", then "/a/b/../c/", then "/a/c/".
		// Stripping the trailing slash gives "/a/c". The passes repeat until nothing changes, as
		// in "a/b/../../c" or "a/././b".
		path = "/"+path+"/";
		for (String before = null; !path.equals(before); ) {
			before = path;
			path = path.replaceAll("/[.]/", "/").replaceAll("/[^/]+/[.][.]/", "/");
		}
		// Doubled slashes are collapsed only after the dot passes. Input "/x" first becomes
		// "//x/", then "/x/", and is returned as "/x".
		path = path.replaceAll("//+", "/");
		return path.substring(0, path.length()-1);
	}

	public String toString() {
		return parentPath + "/" + name;
	}

	private void notyetimplemented() {
		throw new DiskDriver.RawDiskError("not yet implemented!");
	}

}
