package de.bratano.tcplugins.usbstick.interfaces;

import java.io.IOException;

/**
 * A new file's content written cluster by cluster; close makes it permanent.
 */
public interface ClusterOutput {

	int getClusterSize();

	void writeCluster(byte[] cluster) throws IOException;

	void writeLastCluster(byte[] cluster, int len) throws IOException;

	void close() throws IOException;
}
