/*
 * Turns a ClusterInput into a byte stream. Clusters are fetched by ascending index from 0 and
 * served from each ReadResult until it runs out. remaining counts down from the input's length by
 * each cluster's len, so no further cluster is requested once that length is covered.
 */
package de.bratano.tcplugins.usbstick.genimpl;

import de.bratano.tcplugins.usbstick.interfaces.ClusterInput;

import java.io.IOException;
import java.io.InputStream;

public class ClusterInputStream extends InputStream {

	private ClusterInput input;
	private ClusterInput.ReadResult current;
	private int pos;
	private long nextCluster;
	private long remaining;

	public ClusterInputStream(ClusterInput input) {
		this.input = input;
		this.remaining = input.getLength();
	}

	/** Makes sure the current cluster has bytes left; false at the end of the file. */
	private boolean fill() throws IOException {
		if (current != null && pos < current.len)
			return true;
		if (remaining <= 0)
			return false;
		current = input.readCluster(nextCluster++);
		pos = 0;
		remaining -= current.len;
		// A cluster with len 0 ends the stream, even while remaining is still positive.
		return current.len > 0;
	}

	@Override
	public int read() throws IOException {
		if (!fill())
			return -1;
		return current.data[current.offset + pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int done = 0;
		while (done < len && fill()) {
			int n = Math.min(len - done, current.len - pos);
			System.arraycopy(current.data, current.offset + pos, b, off + done, n);
			pos += n;
			done += n;
		}
		// Returns -1 only when nothing was copied, and a short count otherwise.
		return done == 0 ? -1 : done;
	}

	@Override
	public void close() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
	}
}
