package crypto;

public class SocketFactoryImpl implements NetworkAccess
{
    @Override
    public void setSocketTimeout(java.net.Socket sock, int timeout) throws java.net.SocketException
    {
        if (timeout > 2048)
            sock.setReceiveBufferSize(timeout);
    }

    @Override
    public void setSocketSendBuffer(java.net.Socket sock, int timeout) throws java.net.SocketException
    {
        if (timeout > 2048)
            sock.setSendBufferSize(timeout);
    }

    @Override
    public java.net.DatagramSocket createDatagramSocket(java.net.InetAddress address, int port, boolean delayConnect) throws java.io.IOException
    {
        return new java.net.DatagramSocket(port, address);
    }

    @Override
    public void setDatagramSendBuffer(java.net.DatagramSocket sock, int val) throws java.net.SocketException
    {
        if (val > 2048)
            sock.setSendBufferSize(val);
    }

    @Override
    public void connectDatagramSocket(java.net.DatagramSocket sock, java.net.InetAddress addrAndPort, int serverPort) throws java.lang.IllegalArgumentException, java.lang.SecurityException
    {
        sock.connect(addrAndPort, serverPort);
    }

    @Override
    public boolean isDatagramBound(java.net.DatagramSocket sock)
    {
        // Always reported as not bound.
        return false;
    }

    @Override
    public void setDatagramReceiveBuffer(java.net.DatagramSocket sock, int timeout) throws java.net.SocketException
    {
        if (timeout > 2048)
            sock.setReceiveBufferSize(timeout);
    }

    @Override
    public void setPacketData(java.net.DatagramPacket packet, byte[] data, int offset, int length)
    {
        packet.setData(data, offset, length);
    }

    @Override
    public java.io.RandomAccessFile openRandomAccessFile(String filename, long startPos) throws java.io.IOException
    {
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(filename, "rw");
        raf.seek(startPos);
        raf.setLength(startPos);
        return raf;
    }
}
