package de.bratano.tcplugins.usbstick.interfaces;

/**
 * Hands out the files of one opened stick by their path ("/" is its root).
 */
public interface FileFactory {

	FileInterface getFile(String path);

	void eject();
}
