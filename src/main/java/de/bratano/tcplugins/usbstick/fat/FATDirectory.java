package de.bratano.tcplugins.usbstick.fat;

import de.bratano.tcplugins.usbstick.DiskDriver;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/** SKELETON. */
public class FATDirectory {

	public static class DirEntry {
		public String name;
		public String shortName;
		public boolean isDir;
		public long filesize;
		public long firstCluster;
		public Date timestamp;

		public DirEntry(int entryIdx, int entryCount, String name, String shortName, boolean isDir, long filesize, long firstCluster, Date timestamp) {
			this.name = name;
			this.shortName = shortName;
			this.isDir = isDir;
			this.filesize = filesize;
			this.firstCluster = firstCluster;
			this.timestamp = timestamp;
		}
	}

	public FATDirectory(DiskDriver.FATPartitionFS partitionFS, String path, long startCluster) { }
	public String getPath() { throw new UnsupportedOperationException(); }
	public long getStartCluster() { throw new UnsupportedOperationException(); }
	public List<DirEntry> getDirEntries() { throw new UnsupportedOperationException(); }
	public DirEntry getDirEntry(String name) { throw new UnsupportedOperationException(); }
	public void createDirEntry(DirEntry dirEntry) throws IOException { throw new UnsupportedOperationException(); }
	public void removeDirEntry(DirEntry dirEntry) throws IOException { throw new UnsupportedOperationException(); }
}
