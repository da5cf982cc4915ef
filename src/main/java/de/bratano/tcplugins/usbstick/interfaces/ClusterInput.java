package de.bratano.tcplugins.usbstick.interfaces;

import java.io.IOException;

/**
 * A file's content read cluster by cluster.
 */
public interface ClusterInput {

	/** len bytes of the cluster stand in data from offset on. */
	class ReadResult {
		public final byte[] data;
		public final int offset;
		public final int len;

		public ReadResult(byte[] data, int offset, int len) {
			this.data = data;
			this.offset = offset;
			this.len = len;
		}
	}

	void reset();

	long getLength();

	int getClusterSize();

	ReadResult readCluster(long idx) throws IOException;

	void close() throws IOException;
}
