package com.android.tcplugins.FileSystem;

// The calls the host file manager makes on a bound plug-in. Paths start with "/".
interface IPluginFunctions {
    List<String> getDirectory(String path);
    boolean getFile(String path, String localPath);
    boolean putFile(String localPath, String path);
    boolean deleteFile(String path);
    boolean createFolder(String path);
    boolean renameFile(String fromPath, String toPath);
    boolean setTime(String path, long time);
    String getProperties(String path);
    byte[] getThumbnail(String path);
}
