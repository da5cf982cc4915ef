package de.bratano.tcplugins.usbstick.ntfs;

import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;

/** SKELETON: the FileFactory of every opened stick. */
public class NTFSFileFactoryImpl implements FileFactory {
    public FileInterface getFile(String path) { throw new UnsupportedOperationException(); }
    public void eject() { throw new UnsupportedOperationException(); }
}
