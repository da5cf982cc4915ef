package de.bratano.tcplugins.usbstick.ntfs;

import android.hardware.usb.UsbDeviceConnection;

import de.bratano.tcplugins.usbstick.DbgLog;
import de.bratano.tcplugins.usbstick.DiskDriver;
import de.bratano.tcplugins.usbstick.exfat.ExFATPartitionSelector;
import de.bratano.tcplugins.usbstick.interfaces.FileFactory;
import de.bratano.tcplugins.usbstick.interfaces.FileInterface;
import de.bratano.tcplugins.usbstick.usbdriver.MassStorageLunReader;

import java.util.ArrayList;
import java.util.List;

/**
 * The FileFactory of every opened stick, whatever its file systems. One partition is shown at
 * "/"; with several, "/" lists one folder per partition (its volume name, made unique) and
 * "/NAME/..." lies inside partition NAME.
 */
public class NTFSFileFactoryImpl implements FileFactory {

    private UsbDeviceConnection conn;
    private MassStorageLunReader mslr;
    private List<DiskDriver.PartitionFS> partitions;
    private List<String> names = new ArrayList<String>();
    private boolean ejected;

    public NTFSFileFactoryImpl(UsbDeviceConnection conn, MassStorageLunReader mslr, List<DiskDriver.PartitionFS> partitions) {
        this.conn = conn;
        this.mslr = mslr;
        this.partitions = partitions;
        for (int i = 0; i < partitions.size(); i++) {
            String vn = partitions.get(i).getVolumeName();
            String base = vn == null || vn.trim().length() == 0 ? "PARTITION" + (i + 1) : vn.trim();
            String name = base;
            for (int n = 2; names.contains(name); n++)
                name = base + "_" + n;
            names.add(name);
        }
    }

    public FileInterface getFile(String path) {
        if (partitions.size() == 1)
            return partitions.get(0).getFile(path);
        if (path.equals("/"))
            return new ExFATPartitionSelector(path, names);
        DiskDriver.PartitionFS p = getPartition(path);
        if (p == null)
            return null;
        int slash = path.indexOf('/', 1);
        return p.getFile(slash < 0 ? "/" : path.substring(slash));
    }

    /** The partition that holds the path ("/NAME/..." with several partitions). */
    public DiskDriver.PartitionFS getPartition(String path) {
        if (partitions.size() == 1)
            return partitions.get(0);
        int slash = path.indexOf('/', 1);
        int i = names.indexOf(slash < 0 ? path.substring(1) : path.substring(1, slash));
        return i < 0 ? null : partitions.get(i);
    }

    /** Whether the path is the root of a partition. */
    public boolean isPartitionRoot(String path) {
        return partitions.size() == 1 ? path.equals("/") : path.lastIndexOf('/') == 0 && getPartition(path) != null;
    }

    /** Stops the stick (START STOP UNIT) and closes the connection. */
    public void eject() {
        ejected = true;
        try {
            mslr.eject();
        } catch (DiskDriver.RawDiskError e) {
            DbgLog.setException(e);
        }
        conn.close();
    }

    public void close() {
        conn.close();
    }

    public boolean isEjected() {
        return ejected;
    }
}
