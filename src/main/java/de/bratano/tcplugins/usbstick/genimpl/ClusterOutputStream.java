package de.bratano.tcplugins.usbstick.genimpl;

import de.bratano.tcplugins.usbstick.interfaces.ClusterOutput;

import java.io.IOException;
import java.io.OutputStream;

public class ClusterOutputStream extends OutputStream {

	private ClusterOutput output;
	private byte[] cluster;
	private int len;

	public ClusterOutputStream(ClusterOutput output) {
		this.output = output;
		this.cluster = new byte[output.getClusterSize()];
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	/** A full cluster is written only when more bytes follow, so close always has a last part. */
	@Override
	public void write(byte[] b, int off, int n) throws IOException {
		while (n > 0) {
			if (len == cluster.length) {
				output.writeCluster(cluster);
				cluster = new byte[cluster.length];
				len = 0;
			}
			int k = Math.min(n, cluster.length - len);
			System.arraycopy(b, off, cluster, len, k);
			len += k;
			off += k;
			n -= k;
		}
	}

	/** Writes the last part (none for an empty file) and closes the output. */
	@Override
	public void close() throws IOException {
		if (output == null)
			return;
		try {
			if (len > 0)
				output.writeLastCluster(cluster, len);
			output.close();
		} finally {
			output = null;
		}
	}
}
