/*
 * Declares the per-file operations a file system provides: content streams for reading and
 * writing, java.io.File-style queries, and changes that report success as a boolean.
 */
package de.bratano.tcplugins.usbstick.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * A file or folder on a partition of a stick, in the manner of java.io.File.
 */
public interface FileInterface {

	InputStream createInputStream() throws IOException;

	/**
	 * A variant for bulk reading; the NTFS implementation gives it a larger read buffer.
	 */
	InputStream createInputStreamForMaxSpeed() throws IOException;

	OutputStream createOutputStream() throws IOException;

	OutputStream createOutputStream(Date timestamp) throws IOException;

	boolean delete();

	boolean exists();

	String getName();

	long length();

	boolean isDirectory();

	boolean isFile();

	FileInterface[] listFiles();

	boolean mkdir();

	boolean renameTo(FileInterface dest);

	boolean setLastModified(long time);

	long lastModified();

	String getCanonicalPath() throws IOException;
}
