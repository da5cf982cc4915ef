/*
 * Holds a factory, a parent path and a name that are fixed at construction. getCanonicalPath joins
 * the last two, and both toString and listFiles use that path. So listing shows what the factory's
 * file at that path lists. exists is always true, and length and lastModified are always 0.
 */
package de.bratano.tcplugins.usbstick.dummyimpl;

import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A named entry with no content of its own, such as a partition's folder in a selector's list.
 * Listing it asks the factory for the folder at its path; every change answers false or null.
 */
public class DummyFileImpl implements FileInterface {

	private FileFactory fileFactory;
	private String parentPath;
	private String name;
	private boolean isDir;

	public DummyFileImpl(FileFactory fileFactory, String parentPath, String name, boolean isDir) {
		this.fileFactory = fileFactory;
		this.parentPath = parentPath;
		this.name = name;
		this.isDir = isDir;
	}

	public InputStream createInputStream() throws IOException {
		return null;
	}

	public InputStream createInputStreamForMaxSpeed() throws IOException {
		return null;
	}

	public OutputStream createOutputStream() throws IOException {
		return null;
	}

	public OutputStream createOutputStream(Date timestamp) throws IOException {
		return null;
	}

	public boolean delete() {
		return false;
	}

	public boolean exists() {
		return true;
	}

	public String getName() {
		return name;
	}

	public long length() {
		return 0;
	}

	public boolean isDirectory() {
		return isDir;
	}

	public boolean isFile() {
		return !isDir;
	}

	public FileInterface[] listFiles() {
		// File entries and entries built without a factory have nothing to list.
		if (fileFactory == null || !isDir)
			return null;
		return fileFactory.getFile(getCanonicalPath()).listFiles();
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

	public long lastModified() {
		return 0;
	}

	public String getCanonicalPath() {
		// A parent "/" and name "p1" give "/p1", and a parent "/a" gives "/a/p1", so no double
		// slash appears.
		return parentPath.endsWith("/") ? parentPath + name : parentPath + "/" + name;
	}

	public String toString() {
		return getCanonicalPath();
	}
}
