package de.bratano.tcplugins.usbstick.ntfs;

import java.util.HashMap;
import java.util.Map;

/** Directories already read, by path; NTFS is read only, so they never go stale. */
public class NTFSDirectoryCache {

    private Map<String, NTFSDirectory> dirs = new HashMap<>();

    public void addDir(NTFSDirectory newDir) {
        dirs.put(newDir.getPath(), newDir);
    }

    public NTFSDirectory getDir(String parentPath) {
        return dirs.get(parentPath);
    }

}
