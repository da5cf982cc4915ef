/*
 * Implements FileInterface for one path on an exFAT volume. It works through ExFATDirectory
 * objects that readDir resolves and keeps in the partition's dirCache, keyed by up-cased path.
 * Queries read the DirEntry looked up at construction. delete, mkdir, setLastModified and renameTo
 * change the entry sets of the parent folder, and cluster changes go through the manager, which
 * commits them on success and rolls them back when delete or mkdir fails. Streams wrap
 * ExFATClusterInputImpl and ExFATClusterOutputImpl, and a new file's entry is written only when
 * its output closes.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.exfat.ExFATDirectory.DirEntry;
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
 * A file or directory on an exFAT partition, located by parent path and name. dirEntry is looked
 * up once at construction and is null when nothing exists at that path.
 */
public class ExFATFileImpl implements FileInterface {

	private static final String TAG = "TCUSBPLUGIN.ExFATFileImpl";
	private DiskDriver.ExFATPartitionFS partitionFS;
	private ExFATManager manager;
	private String parentPath;
	private String name;
	/**
	 * Null when nothing is at the path or after delete. An output stream sets it before the entry
	 * exists on disk.
	 */
	private DirEntry dirEntry;

	public ExFATFileImpl(DiskDriver.ExFATPartitionFS partitionFS, String path) {
		DbgLog.d(TAG, "NEWFILE: " + path);
		path = FATFileImpl.normalize(path);
		this.partitionFS = partitionFS;
		this.manager = partitionFS.getManager();
		this.parentPath = FATFileImpl.getParent(path);
		this.name = FATFileImpl.getName(path);
		if (this.parentPath == null) {
			// The root has no entry in any parent directory.
			this.dirEntry = new DirEntry("/", true, 0, partitionFS.getRootDirectoryCluster(), false, new Date());
		} else {
			ExFATDirectory dir = readDir(this.parentPath);
			// A missing or non-folder parent leaves dirEntry null, so exists() is false.
			this.dirEntry = dir == null ? null : dir.getDirEntry(this.name);
		}
	}

	public ExFATFileImpl(DiskDriver.ExFATPartitionFS partitionFS, String parentPath, DirEntry dirEntry) {
		this.partitionFS = partitionFS;
		this.manager = partitionFS.getManager();
		this.parentPath = parentPath;
		this.name = dirEntry.name;
		this.dirEntry = dirEntry;
	}

	public boolean isFile() {
		return this.dirEntry != null && !this.dirEntry.isDir;
	}

	public boolean isDirectory() {
		return this.dirEntry != null && this.dirEntry.isDir;
	}

	public boolean exists() {
		return this.dirEntry != null;
	}

	/** A file, or an empty folder other than the root. */
	public boolean delete() {
		if (!exists() || parentPath == null)
			return false;
		// A folder that still has any entry is refused, since freeing its clusters would drop
		// those entries too.
		if (isDirectory() && !getDir().getDirEntries().isEmpty())
			return false;
		try {
			freeClusters();
			readDir(this.parentPath).removeDirEntry(this.dirEntry);
			// Cached folders at or under this path would otherwise still be returned by readDir.
			if (isDirectory())
				partitionFS.dirCache.clear();
			this.dirEntry = null;
			return true;
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			manager.rollbackFATChanges();
			return false;
		}
	}

	private void freeClusters() throws IOException {
		int cs = partitionFS.getClusterSize();
		// A chainless file spans its size rounded up to whole clusters, e.g. 5000 bytes with
		// 4096-byte clusters gives 2. With a FAT chain, -1 lets the chain decide its length, as
		// the root directory read does.
		long count = dirEntry.noFatChain ? (dirEntry.filesize + cs - 1) / cs : -1;
		for (long c : partitionFS.getClusterChain(dirEntry.firstCluster, count, dirEntry.noFatChain)) {
			manager.freeCluster(c);
			// Chainless clusters have no FAT entries to clear, only their bitmap bits.
			if (!dirEntry.noFatChain)
				manager.writeFATEntry(c, 0);
		}
		manager.commitFATChanges();
	}

	/** A new folder gets one zeroed cluster, which needs no FAT chain. */
	public boolean mkdir() {
		if (exists())
			return isDirectory();
		ExFATDirectory dir = readDir(this.parentPath);
		if (dir == null)
			return false;
		long cluster = manager.findNextFreeCluster();
		// A value below 2 means no free cluster was found.
		if (cluster < 2)
			return false;
		manager.allocateCluster(cluster);
		// A zeroed cluster starts with the end marker, so the new folder reads back empty.
		partitionFS.writeCluster(cluster, new byte[partitionFS.getClusterSize()]);
		// A folder's size is its allocated space: one cluster, which ExFATDirectory reads back as
		// filesize / cluster size = 1.
		DirEntry e = new DirEntry(this.name, true, partitionFS.getClusterSize(), cluster, true, new Date());
		try {
			dir.createDirEntry(e);
			// createDirEntry may grow the parent, and grow commits any pending changes itself,
			// including this allocation.
			manager.commitFATChanges();
			this.dirEntry = e;
			return true;
		} catch (IOException ex) {
			DbgLog.i(TAG, ex.getMessage(), ex);
			manager.rollbackFATChanges();
			return false;
		}
	}

	public FileInterface[] listFiles() {
		ExFATDirectory dir = getDir();
		if (dir == null)
			return null;
		List<DirEntry> dirEntries = dir.getDirEntries();
		FileInterface[] fis = new FileInterface[dirEntries.size()];
		for (int i = 0; i < fis.length; i++)
			fis[i] = new ExFATFileImpl(partitionFS, dir.getPath(), dirEntries.get(i));
		return fis;
	}

	public String getName() {
		return this.dirEntry != null ? this.dirEntry.name : this.name;
	}

	public long lastModified() {
		return this.dirEntry.timestamp.getTime();
	}

	public long length() {
		return this.dirEntry.filesize;
	}

	public String getCanonicalPath() throws IOException {
		return FATFileImpl.normalize(getPath());
	}

	public boolean setLastModified(long lastModified) {
		if (!exists() || parentPath == null)
			return false;
		try {
			this.dirEntry.timestamp = new Date(lastModified);
			// The modified time in the entry set is rebuilt from the new timestamp, while creation
			// time and attributes come from the kept file entry.
			readDir(this.parentPath).updateDirEntry(this.dirEntry);
			return true;
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			return false;
		}
	}

	/** Only the name and parent directory change; the clusters stay. */
	public boolean renameTo(FileInterface newFile) {
		if (!(newFile instanceof ExFATFileImpl) || !exists() || parentPath == null)
			return false;
		ExFATFileImpl target = (ExFATFileImpl) newFile;
		ExFATDirectory targetDir = readDir(target.parentPath);
		ExFATDirectory sourceDir = readDir(this.parentPath);
		if (targetDir == null)
			return false;
		try {
			// The set is removed first, so within the same folder its freed slots can take the new
			// name. The entry keeps its primary bytes, so attributes and creation time move with
			// it.
			sourceDir.removeDirEntry(this.dirEntry);
			this.dirEntry.name = target.name;
			targetDir.createDirEntry(this.dirEntry);
			// Paths under a moved folder change, so every cached folder is dropped.
			if (isDirectory())
				partitionFS.dirCache.clear();
			return true;
		} catch (IOException e) {
			DbgLog.i(TAG, e.getMessage(), e);
			return false;
		}
	}

	public InputStream createInputStreamForMaxSpeed() throws IOException {
		return createInputStream();
	}

	public InputStream createInputStream() throws IOException {
		return new ClusterInputStream(
				new ExFATClusterInputImpl(partitionFS, dirEntry.firstCluster, dirEntry.filesize, dirEntry.noFatChain));
	}

	public OutputStream createOutputStream() throws IOException {
		return createOutputStream(new Date());
	}

	/** An existing file of that name is deleted first. */
	public OutputStream createOutputStream(Date timestamp) throws IOException {
		if (isFile() && !delete())
			throw new IOException("cannot replace " + getPath());
		ExFATDirectory dir = readDir(this.parentPath);
		if (dir == null)
			throw new IOException("no folder " + this.parentPath);
		// The set is written by ExFATClusterOutputImpl.close(), with the size and clusters it
		// recorded.
		this.dirEntry = new DirEntry(this.name, false, 0, 0, true, timestamp);
		return new ClusterOutputStream(new ExFATClusterOutputImpl(partitionFS, this.dirEntry, dir));
	}

	private String getPath() {
		if (parentPath == null)
			return "/";
		// For example, parent "/" and name "a" give "/a", and parent "/x" gives "/x/a".
		return parentPath.equals("/") ? "/" + this.name : parentPath + "/" + this.name;
	}

	private ExFATDirectory getDir() {
		return isDirectory() ? readDir(getPath()) : null;
	}

	/**
	 * Resolves a path through the cache, recursing up to the root; null if any part is missing or
	 * is not a directory.
	 */
	private ExFATDirectory readDir(String path) {
		// The key is up-cased through the volume's table, so paths that differ only in case share
		// one cached folder.
		String key = manager.toUpCaseName(path);
		ExFATDirectory dir = partitionFS.dirCache.get(key);
		if (dir != null)
			return dir;
		String parent = FATFileImpl.getParent(path);
		if (parent == null) {
			dir = new ExFATDirectory(partitionFS, path, null, null);
		} else {
			ExFATDirectory parentDir = readDir(parent);
			DirEntry e = parentDir == null ? null : parentDir.getDirEntry(FATFileImpl.getName(path));
			if (e == null || !e.isDir)
				return null;
			dir = new ExFATDirectory(partitionFS, path, parentDir, e);
		}
		// Only successful lookups are cached, so a null result is tried again next time.
		partitionFS.dirCache.put(key, dir);
		return dir;
	}

	public String toString() {
		return getPath();
	}
}
