/*
 * Presents a list of partition names as a read-only virtual directory. Its name and canonical path
 * are the given path, and length reports the number of partitions rather than bytes. listFiles
 * turns each name into a DummyFileImpl under "/". Every stream method returns null, and every
 * change such as delete, mkdir, rename or setting the time reports failure.
 */
package de.bratano.tcplugins.usbstick.exfat;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.dummyimpl.DummyFileImpl;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class ExFATPartitionSelector implements FileInterface {

	private static final String TAG = "TCUSBPLUGIN.exFATPartitionSelector";

	private String path;
	private List<String> partitionNames;

	public ExFATPartitionSelector(String path, List<String> partitionNames) {
		DbgLog.d(TAG, "NEWPARTITIONSELECTOR: "+path+" #"+partitionNames.size());
		this.path = path;
		this.partitionNames = partitionNames;
	}

	@Override
	public InputStream createInputStream() throws IOException {
		return null;
	}

	@Override
	public OutputStream createOutputStream() throws IOException {
		return null;
	}

	@Override
	public OutputStream createOutputStream(Date d) throws IOException {
		return null;
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean exists() {
		return true;
	}

	@Override
	public String getName() {
		return path;
	}

	@Override
	public long length() {
		// Counts entries rather than bytes, e.g. three partitions give a length of 3.
		return partitionNames.size();
	}

	@Override
	public boolean isDirectory() {
		return true;
	}

	@Override
	public boolean isFile() {
		return false;
	}

	@Override
	public FileInterface[] listFiles() {
		// A null or empty list gives null, not an empty array.
		if (partitionNames == null || partitionNames.size() == 0)
			return null;
		FileInterface[] fis = new FileInterface[partitionNames.size()];
		int i = 0;
		for (String name : partitionNames) {
			// Each child gets a null first argument, the path "/" and true, whatever this
			// selector's own path is.
			fis[i] = new DummyFileImpl(null, "/", name, true);
			i += 1;
		}
		return fis;
	}

	@Override
	public boolean mkdir() {
		return false;
	}

	@Override
	public boolean renameTo(FileInterface dest) {
		return false;
	}

	@Override
	public boolean setLastModified(long time) {
		return false;
	}

	@Override
	public long lastModified() {
		return 0;
	}

	@Override
	public String getCanonicalPath() throws IOException {
		return path;
	}

	@Override
	public InputStream createInputStreamForMaxSpeed() throws IOException {
		// Returns null just like createInputStream, because this directory has no content to
		// stream.
		return createInputStream();
	}

	@Override
	public String toString() {
		return path;
	}

}
