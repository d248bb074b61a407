/*
 * Groups file, datagram-socket and socket operations as methods that take the java.io and java.net
 * objects they act on. They cover opening a random-access file; creating, connecting and checking
 * datagram sockets; setting packet data and buffer sizes; and setting a socket timeout in
 * milliseconds. The interface holds no state and fixes no call order.
 */
package crypto;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public interface NetworkAccess{
	
	public RandomAccessFile openRandomAccessFile(String location, long length)
			throws IOException;
	
	public DatagramSocket createDatagramSocket(InetAddress address, 
			int port, boolean flag) throws IOException;
	
	public void setPacketData(DatagramPacket packet, 
			byte[] data, int offset, int length);
	
	public void setDatagramReceiveBuffer(DatagramSocket socket, int size)
			throws SocketException;

	public void connectDatagramSocket(DatagramSocket socket, 
			InetAddress address, int port) throws IllegalArgumentException,
			SecurityException;
	
	public void setSocketTimeout(Socket socket, int milliSecs)
			throws SocketException;
	
	public boolean isDatagramBound(DatagramSocket socket);
	
	public void setDatagramSendBuffer(DatagramSocket socket, int size)
			throws SocketException;
	
	public void setSocketSendBuffer(Socket socket, int size)
			throws SocketException;
}
