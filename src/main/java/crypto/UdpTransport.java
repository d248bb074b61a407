/*
 * Wraps a DatagramSocket so that settings are kept in fields while the transport is closed and are
 * pushed into the live socket once it is open. setRunning(true) calls open() to build the socket
 * through the engine helpers, then starts a ReceiveThread. That thread loops on receive with a 100
 * ms timeout and passes each datagram to handleReceived. setRunning(false), abort() and receive
 * failures all end in close(). Nearly all reads and writes of shared state synchronize on the
 * inherited lock, which is also the monitor the receive loop waits on while receiving is false.
 */
package crypto;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/*************************************************************************/
/*                          UdpTransport                                 */
/*             User datagram (UDP) transport over a socket               */
/*************************************************************************/

public class UdpTransport extends LogWriter {
  // 1 = closed, 2 = socket open
  public int state = 1;
  /**
   * Null while closed and replaced on each open(). The receive thread works from its own
   * reference, taken when it starts or after it reopens the socket.
   */
  public DatagramSocket socket = null;
  /**
   * Reused outgoing packet addressed to remoteHost:remotePort. send() swaps in new data each time,
   * and setRemoteHost/setRemotePort retarget it while the transport is open.
   */
  public DatagramPacket packet;
  public ReceiveThread receiveThread;
  public String remoteHost = "";
  public int remotePort = 0;
  public String localHost = "";
  public int localPort = 0;
  /**
   * Also sizes the receive thread's packet. A larger value makes the thread allocate a new array;
   * a smaller value only shortens the usable length.
   */
  public int receiveBufferSize = 2048;
  public int sendBufferSize = 2048;
  /**
   * When false, the receive thread holds each datagram it has read and polls every 100 ms until
   * this becomes true or the thread is stopped.
   */
  public boolean receiving = true;
  public boolean broadcast = false;
  public int maxPacketSize = 2048;
  public int timeToLive = 1;
  public boolean reuseAddress = false;
  public boolean hexMode = false;


  public UdpTransport(Object param, Object engine) {
    super(engine);
    if (param instanceof Tagged2) {
      Tagged2 t = (Tagged2) param;
    }
  }


  /**
   * While open, the size is applied to the socket first, so a SocketException leaves the stored
   * value unchanged.
   */
  public void setSendBufferSize(int size) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        try {
          engine.setDatagramSendBuffer(socket, size);
        }
        catch (SocketException ex) {
          throw new ValidationException(ex);
        }
      }
      sendBufferSize = size;
    }
  }


  /**
   * While open this reports the port actually bound, so a configured localPort of 0 yields the
   * port the system picked.
   */
  public int getLocalPort() {
    synchronized (lock) {
      if (state == 2) {
        return socket.getLocalPort();
      }
      else {
        return localPort;
      }
    }
  }


  /**
   * The inherited level is mapped onto the time-to-live value; setLevel writes it without taking
   * the lock.
   */
  @Override
  public int getLevel() {
    return timeToLive;
  }


  @Override
  public void setLevel(int timeToLive) {
    this.timeToLive = timeToLive;
  }


  /**
   * Only allowed while closed, because open() uses this value when it creates the socket.
   */
  public void setReuseAddress(boolean reuse) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        throw new ValidationException(113, Directory.decode(492, 64, 114));
      }
      reuseAddress = reuse;
    }
  }


  /**
   * While open this returns the textual address of the bound interface; while closed it returns
   * the configured string.
   */
  public String getLocalHost() {
    synchronized (lock) {
      if (state == 2) {
        return socket.getLocalAddress().getHostAddress();
      }
      else {
        return localHost;
      }
    }
  }


  public void setReceiveBufferSize(int size) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        try {
          engine.setDatagramReceiveBuffer(socket, size);
        }
        catch (SocketException ex) {
          throw new ValidationException(ex);
        }
      }
      receiveBufferSize = size;
    }
  }


  public void setMaxPacketSize(int size) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        throw new ValidationException(112, Directory.decode(394, 56, 101));
      }
      maxPacketSize = size;
    }
  }


  /**
   * Despite its name, this stores the local port to use on the next open(); it is refused while
   * open.
   */
  public void setLocalHost(int port) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        throw new ValidationException(106, Directory.decode(608, 52, 43));
      }
      localPort = port;
    }
  }


  /**
   * In broadcast mode open() connects the socket to the remote endpoint, so retargeting the live
   * packet is refused then.
   */
  public void setRemotePort(int port) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        if (broadcast) {
          throw new ValidationException(115, Directory.decode(712, 56, 26));
        }
        packet.setPort(port);
      }
      remotePort = port;
    }
  }


  /**
   * A null host is stored as "". While open, the host is resolved first, so an unknown host throws
   * and the previous target stays in place.
   */
  public void setRemoteHost(String host) throws ValidationException {
    synchronized (lock) {
      if (host == null) {
        host = "";
      }
      if (state == 2) {
        if (broadcast) {
          throw new ValidationException(114, Directory.decode(660, 52, 98));
        }
        try {
          packet.setAddress(InetAddress.getByName(host));
        }
        catch (UnknownHostException ex) {
          throw new ValidationException(ex);
        }
      }
      remoteHost = host;
    }
  }


  /**
   * notifyAll wakes a receive thread waiting on lock, so it rechecks the flag without sitting out
   * its full 100 ms wait.
   */
  public void setReceiving(boolean isReceiving) {
    synchronized (lock) {
      receiving = isReceiving;
      lock.notifyAll();
    }
  }


  public void setBroadcast(boolean broadcast) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        throw new ValidationException(117, Directory.decode(342, 52, 77));
      }
      this.broadcast = broadcast;
    }
  }


  public void setLocalHost(String address) throws ValidationException {
    synchronized (lock) {
      if (state == 2) {
        throw new ValidationException(107, Directory.decode(556, 52, 80));
      }
      localHost = address == null ? "" : address;
    }
  }


  /**
   * The order is open, start the thread, then set state to 2. The thread's run() needs lock, which
   * is held here, so it cannot read socket until this method returns. If open() fails, close()
   * undoes the partial setup. The inherited autoFlush flag decides whether the thread is a daemon.
   */
  public void setRunning(boolean b) throws ValidationException {
    synchronized (lock) {
      if (b) {
        if (state == 2) {
          throw new ValidationException(104, Directory.decode(247, 26, 127));
        }
        try {
          open();
          receiveThread = new ReceiveThread(autoFlush);
          receiveThread.start();
          state = 2;
        }
        catch (IOException ex) {
          close();
          throw new ValidationException(ex);
        }
      }
      else if (state == 2) {
        close();
      }
    }
  }


  /**
   * Any leftover socket is closed first. An empty localHost passes a null address, which binds to
   * the wildcard address. reuseAddress is then overwritten with whatever engine.isDatagramBound
   * reports for the new socket.
   */
  public final void open() throws IOException {
    InetAddress localAddress;
    InetAddress remoteAddress;

    if (socket != null) {
      socket.close();
      socket = null;
    }
    localAddress = (localHost.length() == 0) ? null :
        InetAddress.getByName(localHost);
    remoteAddress = InetAddress.getByName(remoteHost);
    socket = engine.createDatagramSocket(localAddress, localPort, reuseAddress);
    reuseAddress = engine.isDatagramBound(socket);
    // The 100 ms timeout makes receive() return regularly with a SocketTimeoutException, so the
    // loop can pick up buffer size changes.
    socket.setSoTimeout(100);
    if (broadcast) {
      if (remotePort == 0) {
        throw new ValidationException(116, Directory.decode(273, 69, 76));
      }
      engine.connectDatagramSocket(socket, remoteAddress, remotePort);
    }
    engine.setDatagramSendBuffer(socket, sendBufferSize);
    engine.setDatagramReceiveBuffer(socket, receiveBufferSize);
    // The packet starts with no data; send() fills it for each call.
    packet = new DatagramPacket(CipherSettings.EMPTY_BYTES, 0,
                                remoteAddress, remotePort);
  }


  /**
   * Callers must hold lock, because notifyAll throws IllegalMonitorStateException otherwise.
   * Closing the socket makes a blocked receive() fail with an IOException; the thread's catch then
   * sees running is false and returns.
   */
  public final void close() {
    state = 1;
    if (receiveThread != null) {
      receiveThread.running = false;
      lock.notifyAll();
      receiveThread = null;
    }
    if (socket != null) {
      socket.close();
    }
    socket = null;
    packet = null;
  }


  /**
   * The ValidationException from setRunning(false) is ignored, so abort always completes the
   * inherited abort first.
   */
  @Override
  public void abort() {
    synchronized (lock) {
      super.abort();
      try {
        setRunning(false);
      }
      catch (ValidationException ex) {}
    }
  }


  public void send(byte[] b, int offset, int bytesToSend) throws ValidationException {
    // A null buffer or a zero length returns silently before the state check, so it raises no
    // error even while closed.
    if ((b == null) || (bytesToSend == 0)) {
      return;
    }
    synchronized (lock) {
      if (state != 2) {
        throw new ValidationException(109, Directory.decode(450, 42, 63));
      }
      try {
        engine.setPacketData(packet, b, offset, bytesToSend);
        socket.send(packet);
        flushIfIdle();
      }
      catch (IOException ex) {
        throw new ValidationException(ex);
      }
    }
  }


  /**
   * A flag-only item is a query and returns the current value as text; otherwise the value is
   * applied and "" is returned. Branches without their own return fall through to the final return
   * "". Names that are not matched here are passed to the superclass.
   */
  @Override
  public String applyArgument(ErrorCode2 item) throws ValidationException {
    byte[] data;

    if (item.matchesName(Directory.decode(0, 8, 104))) {
      if (item.flagOnly) {
        return Integer.toString(0);
      }
      item.asInt();
      throw new ValidationException(702, Directory.decode(215, 32, 89));
    }
    else if (item.matchesName(Directory.decode(8, 14, 13))) {
      if (item.flagOnly) {
        return Boolean.toString(reuseAddress);
      }
      setReuseAddress(item.asBoolean());
      return "";
    }
    else if (item.matchesName(Directory.decode(22, 13, 127))) {
      if (item.flagOnly) {
        return Boolean.toString(broadcast);
      }
      setBroadcast(item.asBoolean());
      return "";
    }
    else if (item.matchesName(Directory.decode(35, 13, 55))) {
      if (item.flagOnly) {
        return Integer.toString(maxPacketSize);
      }
      setMaxPacketSize(item.asInt());
      return "";
    }
    else if (item.matchesName(Directory.decode(48, 12, 75))) {
      if (item.flagOnly) {
        return Integer.toString(receiveBufferSize);
      }
      setReceiveBufferSize(item.asInt());
      return "";
    }
    else if (item.matchesName(Directory.decode(60, 13, 32))) {
      if (item.flagOnly) {
        return Integer.toString(sendBufferSize);
      }
      setSendBufferSize(item.asInt());
      return "";
    }
    else if (item.matchesName(Directory.decode(73, 15, 82))) {
      return "";
    }
    else if (item.matchesName(Directory.decode(88, 12, 62))) {
      if (item.flagOnly) {
        // String.valueOf gives "null" while the transport is closed.
        return String.valueOf(socket);
      }
      socket = (DatagramSocket) (Object) item.value;
      return "";
    }
    else if (item.matchesName(Directory.decode(100, 10, 121))) {
      if (item.flagOnly) {
        return Integer.toString(0);
      }
      item.asInt();
      throw new ValidationException(702, Directory.decode(181, 34, 104));
    }
    else if (item.matchesName(Directory.decode(110, 16, 98))) {
      if (item.flagOnly) {
        // Reports hexMode as one of two fixed strings rather than through Boolean.toString.
        return hexMode ? Directory.decode(126, 4, 33) : Directory.decode(130, 5, 31);
      }
      hexMode = item.asBoolean();
      return "";
    }
    else if (item.matchesName(Directory.decode(135, 9, 51))) {
      if (item.flagOnly) {
        return getLocalHost();
      }
      setLocalHost(item.value);
    }
    else if (item.matchesName(Directory.decode(144, 9, 7))) {
      if (item.flagOnly) {
        return Integer.toString(getLocalPort());
      }
      setLocalHost(item.asInt());
    }
    else if (item.matchesName(Directory.decode(153, 8, 52))) {
      if (item.flagOnly) {
        return Integer.toString(timeToLive);
      }
      timeToLive = item.asInt();
    }
    else if (item.matchesName(Directory.decode(161, 10, 15))) {
      if (item.flagOnly) {
        return Boolean.toString(receiving);
      }
      setReceiving(item.asBoolean());
    }
    else if (item.matchesName(Directory.decode(171, 10, 18))) {
      // A query is answered by the superclass. A value is decoded from Base64 and sent; a null or
      // empty result is skipped.
      if (item.flagOnly) {
        return super.applyArgument(item);
      }
      data = Base64Utils.decodeText(item.value);
      if ( (data != null) && (data.length != 0)) {
        send(data, 0, data.length);
      }
    }
    else {
      return super.applyArgument(item);
    }
    return "";
  }


  @Override
  public void report(int info, String message) {
    throw null;
  }


  /**
   * Called by the receive thread while it holds lock, once per datagram, with a private copy of
   * the payload and the sender's textual address and port.
   */
  public void handleReceived(byte[] data, String sHost, int impacketPort) {
    throw null;
  }


  public class ReceiveThread extends Thread {

    public boolean running = true;

    /**
     * The daemon setting must come before start(), so it is set here in the constructor.
     */
    public ReceiveThread(boolean daemon) {
      setDaemon(daemon);
    }


    @Override
    public void run() {
      int bufferSize;
      DatagramPacket receivePacket;
      DatagramSocket receiveSocket;
      ValidationException vex;
      boolean gotUnknownError = false;

      // If close() ran before the thread got the lock, running is already false and the thread
      // ends without touching the socket.
      synchronized (lock) {
        if (!running) {
          return;
        }
        bufferSize = receiveBufferSize;
        receivePacket = new DatagramPacket(new byte[receiveBufferSize],
                                           receiveBufferSize);
        receiveSocket = socket;
      }
      for (; ; ) {
        try {
          synchronized (lock) {
            // Example: if bufferSize is 2048 and receiveBufferSize drops to 1024, the 2048-byte
            // array is kept with length 1024. If receiveBufferSize rises to 4096, a new 4096-byte
            // array replaces it and bufferSize becomes 4096.
            if (receiveBufferSize < bufferSize) {
              receivePacket.setLength(receiveBufferSize);
            }
            else if (receiveBufferSize > bufferSize) {
              bufferSize = receiveBufferSize;
              receivePacket.setData(new byte[receiveBufferSize]);
            }
          }
          receiveSocket.receive(receivePacket);
          // The packet's array is reused on the next receive, so the payload is copied out before
          // it is handed on.
          byte[] b = new byte[receivePacket.getLength()];
          System.arraycopy(receivePacket.getData(), 0,
                           b, 0, b.length);
          flushIfIdle();
          // receive() shrinks the packet length to the datagram's size. Without this reset, a
          // 100-byte datagram would cap every later receive at 100 bytes.
          receivePacket.setLength(receiveBufferSize);
          synchronized (lock) {
            for (; running && !receiving; ) {
              try {
                lock.wait(100);
              }
              catch (InterruptedException ex) {
              }
            }
            handleReceived(b, receivePacket.getAddress().getHostAddress(),
                           receivePacket.getPort());
            // The handler or another thread may have stopped the transport while lock was held;
            // this check ends the loop then.
            if (!running) {
              return;
            }
          }
        }
        catch (InterruptedIOException expected) {
        }
        catch (IOException ex) {
          // A failure caused by close() is expected, so the thread returns quietly. Any other
          // failure is reported with its code and message.
          synchronized (lock) {
            if (!running) {
              return;
            }
            vex = new ValidationException(ex);
            report(vex.code, vex.getMessage());
            // The socket is reopened only with hexMode on, code 700 and a message equal to a fixed
            // text, ignoring case. Otherwise the loop keeps receiving on the same socket.
            gotUnknownError = (hexMode && (vex.code == 700) &&
                               vex.getMessage().equalsIgnoreCase(Directory.decode(768, 27, 54)));
            // reopen the socket and keep receiving on the new one
            if (gotUnknownError) try {
              // Failure to reopen closes the transport and ends this thread.
              open();
              // open() replaced the socket field, so the thread's local reference must follow it.
              // state stays 2 throughout.
              receiveSocket = socket;
            }
            catch (IOException ix) {
              close();
              return;
            }
          }
        }
      }
    }
  }
}
/*************************************************************************/
/*                   end of class UdpTransport                           */
/*************************************************************************/
