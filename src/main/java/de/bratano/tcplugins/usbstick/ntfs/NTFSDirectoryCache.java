package de.bratano.tcplugins.usbstick.ntfs;

public class NTFSDirectoryCache {

    public void addDir(NTFSDirectory newDir) {
    }

    public NTFSDirectory getDir(String parentPath) {
        return null;
    }

}
