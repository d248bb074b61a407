/*
 * Supplies datagram sockets and random access files through the standard java.net and java.io
 * classes.
 */
package crypto;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DefaultSocketFactory extends SocketFactoryImpl implements NetworkAccess {
	@Override
	public boolean isDatagramBound(DatagramSocket ds) {
		// Reports the socket's address-reuse setting; any failure while reading it yields false.
		boolean res = false;
		try {
			res = ds.getReuseAddress();
		} catch(Throwable e) {
		}
		return res;
	}

	@Override
	public DatagramSocket createDatagramSocket(InetAddress localAddr, int localPort, boolean reuseAddr) throws IOException {
		DatagramSocket sock = null;
		try {
			sock = new DatagramSocket(null);
			// Reuse must be set on the unbound socket before bind; if any step fails, a plain
			// socket bound to the same address and port is made without the reuse setting.
			sock.setReuseAddress(reuseAddr);
			sock.bind(new InetSocketAddress(localAddr, localPort));
		} catch(Throwable u) {
			sock = new DatagramSocket(localPort, localAddr);
		}
		return sock;
	}

	@Override
	public RandomAccessFile openRandomAccessFile(String path, long length) throws IOException {
		// Opens for read and write, creating the file if absent, then sets its size to exactly
		// length bytes, truncating or extending, with the file pointer left at that length.
		RandomAccessFile r = new RandomAccessFile(path, "rw");
		r.seek(length);
		r.setLength(length);
		return r;
	}
}
