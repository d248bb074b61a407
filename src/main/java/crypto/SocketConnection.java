/*
 * Runs one TCP connection on up to three worker threads that share the inherited lock and the int
 * state codes below. changeState hands a socket, or none, to a ConnectionThread, which connects if
 * needed, configures the socket, starts a WriterThread and then cuts incoming bytes in a ring
 * buffer into line, terminator-delimited or fixed-size chunks for onBytes. Outgoing bytes go
 * through writeRange into the writer's double buffer, and the WriterThread sends them with
 * optional rate throttling. When that buffer is full, writeSegment waits until the writer drains
 * and calls onConnected. While a TlsHandshake filter is attached, a ReaderThread polls the input
 * and feeds the filter as the connection thread stays paused, and filter output can be queued in
 * outputBuffer.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

public class SocketConnection
  extends CipherSettings
  implements ConnectionListener {
  /**
   * Codes used both for the connection's own state and for each worker thread's state field.
   * Threads wait as PAUSED, are handed work as CONNECTED, run as ACTIVE and leave their loops at
   * DEAD. The writer is set to DISCONNECTING by stopWriting.
   */
  private static final int STATE_IDLE = 0;
  private static final int STATE_CONNECTED = 1;
  private static final int STATE_ACTIVE = 2;
  private static final int STATE_DISCONNECTING = 3;
  private static final int STATE_PAUSED = 4;
  private static final int STATE_DEAD = 5;
  /**
   * IDLE until changeState(true, ...) sets CONNECTED, and ACTIVE once the connection thread has
   * connected. disconnect or reset(true) set DISCONNECTING, and it returns to IDLE when a running
   * writer closes its socket or a connect error is handled.
   */
  public int state = STATE_IDLE;
  // 0 idle, 1 done, 2 blocked on a full buffer, 3 writing, 4 cancelled
  public int writeState = 0;
  /**
   * 1 when changeState was called without waiting. The caller then is not blocked, handleError
   * reports through onConnectResult instead of owner.setException, and closeSocket skips
   * owner.setException.
   */
  public int quiet = 0;
  public Socket socket = null;
  public ConnectionThread connectionThread = null;
  public WriterThread writerThread = null;
  public String remoteHost = "";
  public int remotePort = 0;
  public String localHost = "";
  public int localPort = 0;
  public int sendBufferSize = 1048576;
  public int receiveBufferSize = 262144;
  public boolean lineMode = false;
  /**
   * Byte sequence that ends an input chunk. When empty, terminator splitting is off and buffered
   * bytes are delivered as soon as they arrive.
   */
  public byte[] terminator = EMPTY_BYTES;
  /**
   * Upper bound for a delivered chunk and one input to the ring size. setMaxChunkSize ignores
   * values of zero or less.
   */
  public int maxChunkSize = 2048;
  /**
   * Optional tighter cap on chunk size, where 0 means none. setChunkLimit stores at most the
   * maxChunkSize of that moment.
   */
  public int chunkLimit = 0;
  /**
   * When false, deliverData holds the current chunk and waits on the lock until
   * setInputEnabled(true) wakes it.
   */
  public boolean inputEnabled = true;
  public boolean lingerEnabled = true;
  public int lingerTime = 0;
  public boolean tcpNoDelay = false;
  public boolean keepAlive2 = false;
  public int idleTimeout = 0;
  public int flushThreshold = 0;
  public boolean writeBlocked = false;
  /**
   * Bytes sent by the last writeSegment, set only if no other write was refused meanwhile.
   * flushOutput(true) removes this many bytes from outputBuffer.
   */
  public int lastWriteCount = 0;
  /**
   * How long, in milliseconds, an idle worker waits for new work before ending, and the
   * ReaderThread poll period. With the default of 1, an unused thread ends almost at once and a
   * new one is started when needed.
   */
  public int pollIntervalMs = 1;
  public SecureProxyClient owner = null;
  /**
   * Throttle bookkeeping for WriterThread.throttleDelay: bytes sent since rateWindowStart, with
   * the window restarted after 60 seconds without a write. A maxBytesPerSecond of 0 turns
   * throttling off.
   */
  public long bytesSentWindow = 0L;
  public long maxBytesPerSecond = 0L;
  public long rateWindowStart = 0L;
  public long lastWriteTime = 0L;
  public boolean randomLocalPort = false;
  public TlsHandshake streamFilter = null;
  public ReaderThread readerThread = null;
  /**
   * Holds bytes that did not fit the writer's buffer while writingThroughFilter was set. Later
   * flushOutput calls send them before any new data.
   */
  public ByteArrayBuilder outputBuffer = null;
  /**
   * True only while writeRange is inside streamFilter.sendPacket on the owner.limit 0 path. It
   * makes writeAndRecord queue into outputBuffer instead of waiting in writeSegment.
   */
  public boolean writingThroughFilter = false;
  public boolean reuseAddress = false;
  public boolean preferIPv6 = false;
  /**
   * Filter attributes saved whenever the filter is dropped, so getOptions can still return them.
   */
  public Hashtable savedOptions = null;

  /**
   * The socket may be null. changeState hands whatever is set here to the connection thread, which
   * opens its own socket when it gets null.
   */
  public SocketConnection(SecureProxyClient owner, Socket socket, Object config) {
    super(config);
    this.owner = owner;
    this.socket = socket;
  }

  public static void notifyConnected(SocketConnection connection) {
    connection.onConnected();
  }

  public static Socket getSocket(SocketConnection connection) {
    return connection.socket;
  }

  /**
   * True when the owner uses a proxy. connectSocket then builds its sockets with Proxy.NO_PROXY,
   * so the connection is made directly.
   */
  public static boolean isEngineBusy(SocketConnection connection) {
    return connection.owner.usesProxy();
  }

  public static int getReceiveBufferSize(SocketConnection connection) {
    return connection.receiveBufferSize;
  }

  /**
   * Called from the writer after an overflowed buffer drains and from connectSocket after
   * connecting. A writeSegment blocked at writeState 2 moves to 3 to retry its remaining bytes,
   * and otherwise onIdle is signalled. The caller must hold lock, as notifyAll requires it.
   */
  public final void onConnected() {
    if (this.writeState == 2) {
      this.writeState = 3;
    } else
      {
        onIdle();
      }
    this.lock.notifyAll();
  }

  public void onIdle() {
    throw null;
  }

  public void onBufferFull() {
    throw null;
  }

  public void onEvent() {
  }

  @Override
  public void report(int code, String message) {
  }

  public void onConnectResult(ValidationException error) {
    throw null;
  }

  public void onData(int length, byte[] data) {
    throw null;
  }

  public void onBytes(byte[] data, boolean terminated) {
    throw null;
  }

  public void onError(ValidationException error) {
    throw null;
  }

  public void onException(ValidationException error) {
    throw null;
  }

  /**
   * The host, port and local-address setters share one rule: they only take effect while IDLE or
   * DISCONNECTING, because the connection thread reads these fields when it connects, and
   * otherwise they throw. A null host is stored as an empty string, which connectSocket rejects
   * with code 102.
   */
  public void setRemoteHost(String host) throws ValidationException {
    synchronized (this.lock) {
      if ((this.state == STATE_IDLE) || (this.state == STATE_DISCONNECTING)) {
        this.remoteHost = (host == null ? "" : host);
        return;
      }
      throw new ValidationException(101, StringLookup.buildLabel(307, 71, 90));
    }
  }

  public void setLocalHost(String host) throws ValidationException {
    synchronized (this.lock) {
      if ((this.state == STATE_IDLE) || (this.state == STATE_DISCONNECTING)) {
        this.localHost = (host == null ? "" : host);
        return;
      }
      throw new ValidationException(107, StringLookup.buildLabel(167, 70, 62));
    }
  }

  public void setRemotePort(int port) throws ValidationException {
    synchronized (this.lock) {
      if ((this.state == STATE_IDLE) || (this.state == STATE_DISCONNECTING)) {
        this.remotePort = port;
        return;
      }
      throw new ValidationException(100, StringLookup.buildLabel(378, 71, 69));
    }
  }

  public void setLocalPort(int port) throws ValidationException {
    synchronized (this.lock) {
      if ((this.state == STATE_IDLE) || (this.state == STATE_DISCONNECTING)) {
        this.localPort = port;
        return;
      }
      throw new ValidationException(106, StringLookup.buildLabel(237, 70, 93));
    }
  }

  /**
   * While ACTIVE the bound port comes from the live socket, which differs from localPort when that
   * was 0 and the system picked one. Otherwise the configured value is returned.
   */
  public int getLocalPort() {
    synchronized (this.lock) {
      if (this.state == STATE_ACTIVE) {
        return this.socket.getLocalPort();
      }
      return this.localPort;
    }
  }

  public String getLocalAddress() {
    synchronized (this.lock) {
      if (this.state == STATE_ACTIVE) {
        return this.socket.getLocalAddress().getHostAddress();
      }
      return this.localHost;
    }
  }

  public String getRemoteAddress() {
    synchronized (this.lock) {
      if (this.state == STATE_ACTIVE) {
        return this.socket.getInetAddress().getHostAddress();
      }
      return this.remoteHost;
    }
  }

  public void setLineMode(boolean enabled) {
    synchronized (this.lock) {
      this.lineMode = enabled;
    }
  }

  /**
   * On a live connection, clearing readEnabled makes processInput rewind parsePos to consumePos
   * and rescan every unconsumed byte with the new terminator. notifyAll wakes a deliverData that
   * is waiting, so it sees the change.
   */
  public void setTerminator(byte[] bytes) {
    synchronized (this.lock) {
      this.terminator = Base64Utils.copyBytes(bytes);
      if (this.state == STATE_ACTIVE) {
        ConnectionThread.setReadEnabled(this.connectionThread, false);
        this.lock.notifyAll();
      }
    }
  }

  /**
   * Example: with maxChunkSize 2048, a limit of 4096 is stored as 2048. A live connection rescans
   * its buffered bytes under the new limit, as setTerminator does.
   */
  public void setChunkLimit(int limit) {
    synchronized (this.lock) {
      this.chunkLimit = (limit > this.maxChunkSize ? this.maxChunkSize : limit);
      if (this.state == STATE_ACTIVE) {
        ConnectionThread.setReadEnabled(this.connectionThread, false);
        this.lock.notifyAll();
      }
    }
  }

  /**
   * Does not resize the ring, which initializeBuffers sizes only when a connection starts.
   */
  public void setMaxChunkSize(int size) {
    synchronized (this.lock) {
      if (size <= 0) {
        return;
      }
      this.maxChunkSize = size;
      if (this.state == STATE_ACTIVE) {
        this.lock.notifyAll();
      }
    }
  }

  public void setFlushThreshold(int threshold) throws ValidationException {
    synchronized (this.lock) {
      this.flushThreshold = threshold;
    }
  }

  /**
   * The flag is stored first and a live connection is then refused with code 212. The new value
   * reaches a socket only through configureSocket at the next connect.
   */
  public void setTcpNoDelay(boolean enabled) throws ValidationException {
    synchronized (this.lock) {
      this.tcpNoDelay = enabled;
      if (this.state == STATE_ACTIVE) {
        throw new ValidationException(212, StringLookup.buildLabel(127, 40, 47));
      }
    }
  }

  /**
   * Applies SO_LINGER to a live socket the same way configureSocket does. Enabled with lingerTime
   * 0 turns linger off for a normal close, enabled with a time lingers that many seconds, and
   * disabled sets linger on with 0, so a close resets the connection.
   */
  public void setLingerEnabled(boolean enabled) throws ValidationException {
    synchronized (this.lock) {
      this.lingerEnabled = enabled;
      if (this.state == STATE_ACTIVE) {
        try {
          if (enabled) {
            if (this.lingerTime == 0) {
              this.socket.setSoLinger(false, 0);
            } else
              this.socket.setSoLinger(true, this.lingerTime);
          } else
            this.socket.setSoLinger(true, 0);

        } catch (IOException e) {
          throw new ValidationException(700, StringLookup.buildLabel(91, 14, 97) + e.getMessage());
        }
      }
    }
  }

  /**
   * On a live connection the size goes to LogWriter.engine.setSocketTimeout, and resizeNeeded
   * makes writeLoop reallocate its three buffers at this size before its next send.
   */
  public void setReceiveBufferSize(int size) throws ValidationException {
    synchronized (this.lock) {
      this.receiveBufferSize = size;
      if (this.state == STATE_ACTIVE) {
        try {
          LogWriter.engine.setSocketTimeout(this.socket, size);
          this.writerThread.resizeNeeded = true;
        } catch (SocketException e) {
          throw new ValidationException(e);
        }
      }
    }
  }

  public void setSendBufferSize(int size) throws ValidationException {
    synchronized (this.lock) {
      this.sendBufferSize = size;
      if (this.state == STATE_ACTIVE)
        try {
          LogWriter.engine.setSocketSendBuffer(this.socket, size);
        } catch (SocketException e) {
          throw new ValidationException(e);
        }
    }
  }

  public void setKeepAlive(boolean enabled) throws ValidationException {
    synchronized (this.lock) {
      this.keepAlive2 = enabled;
      if (this.state == STATE_ACTIVE)
        try {
          this.socket.setKeepAlive(enabled);
        } catch (SocketException e) {
          throw new ValidationException(e);
        }
    }
  }

  public void setIdleTimeout(int timeout) throws ValidationException {
    synchronized (this.lock) {
      this.idleTimeout = timeout;
    }
  }

  /**
   * Only enabling needs a wake-up, because deliverData waits on the lock while input is disabled.
   */
  public void setInputEnabled(boolean enabled) {
    synchronized (this.lock) {
      this.inputEnabled = enabled;
      if ((this.state == STATE_ACTIVE) && (enabled)) {
        this.lock.notifyAll();
      }
    }
  }

  /**
   * Reads the live filter's attributes when one is attached, otherwise the set saved when the
   * filter was dropped. The result is null if no filter has ever been dropped or attached.
   */
  public Hashtable getOptions() {
    if (this.streamFilter != null) {
      this.savedOptions = this.streamFilter.attributes;
    }
    return this.savedOptions;
  }

  /**
   * Called by the ReaderThread when its loop ends. If that reader has stopped, the filter is
   * dropped and owner.finishSocket is called. In every case the reader is detached and the
   * connection thread is unpaused, so it takes over reading.
   */
  public void stopReader() {
    ReaderThread reader = this.readerThread;
    if (reader != null) {
      boolean stopped = reader.stopped;
      this.readerThread = null;
      if (stopped) {
        synchronized (this.lock) {
          reset(false);
          this.owner.finishSocket(null, this.socket, null);
        }
      }
      setThreadPaused(false);
    }
  }

  /**
   * Unpausing is skipped while a ReaderThread is attached and still running, since both would read
   * the same input stream. Pausing always goes through, and connectionThread must be set.
   */
  public void setThreadPaused(boolean paused) throws ValidationException {
    if (!paused) {
      ReaderThread reader = this.readerThread;
      if ((reader != null) && (!reader.stopped)) {
        return;
      }
    }
    this.connectionThread.setPaused(paused);
  }

  /**
   * Any queued outputBuffer bytes are sent through writeSegment before the buffer is dropped. The
   * filter's attributes are saved before it is removed.
   */
  public void reset(boolean disconnecting) {
    synchronized (this.lock) {
      if (disconnecting) {
        this.state = STATE_DISCONNECTING;
      }

      if (this.streamFilter != null) {
        this.savedOptions = this.streamFilter.attributes;
        this.streamFilter = null;
      }

      flushOutput(true);

      this.outputBuffer = null;
      this.lock.notifyAll();
    }
  }

  /**
   * The filter field is set before the lock is taken. Both threads then refresh their streams from
   * the current socket, and a missing or closed socket starts a disconnect.
   */
  public void setFilter(TlsHandshake handshake) {
    this.streamFilter = handshake;

    synchronized (this.lock) {
      if (this.connectionThread != null) {
        ConnectionThread.initStream(this.connectionThread);
      }

      if (this.writerThread != null) {
        WriterThread.updateSocket(this.writerThread);
      }

      if ((this.socket == null) || (this.socket.isClosed())) {
        disconnect();
      }
    }

    if (handshake != null) {
      if (this.readerThread == null) {
        this.readerThread = new ReaderThread((this.owner != null) && this.owner.autoFlush, this.socket, this);

        // The connection thread is paused before the reader starts, so the two never read the
        // input at once.
        setThreadPaused(true);
        this.readerThread.start();
      }

      // The filter is bound to this transport with its state fields cleared. If it is open it
      // starts its handshake, and otherwise it gets handshakeState 2.
      TlsHandshake filter = this.streamFilter;
      filter.transport = this;
      try {
        filter.pendingState = null;
        filter.connectionState = null;
        filter.allowedNames = "";
        if (filter.open)
          filter.startHandshake();
        else
          filter.handshakeState = 2;
      }
      catch (Exception e) {
        // A failure goes to the filter's own handleException and is then rethrown wrapped, while
        // the reader stays started.
        filter.handleException(e);

        throw new ValidationException(e);
      }
    }
  }

  /**
   * Sends what outputBuffer holds and removes only the bytes that went out, so unsent bytes stay
   * at the front. With throughSegments true it waits in writeSegment and removes lastWriteCount
   * bytes. With false it makes one writeBytes call, removes what fit and still throws code 135 on
   * overflow. Example: 5000 queued bytes with 3000 free leaves 2000 queued.
   */
  public void flushOutput(boolean throughSegments) throws ValidationException
  {
    if ((this.outputBuffer != null) && (this.outputBuffer.count > 0)) {
      if (throughSegments)
        try {
          writeSegment(this.outputBuffer.buffer, 0, this.outputBuffer.count, 1);
        }
        finally {
          this.outputBuffer.deleteRange(0, this.lastWriteCount);

          this.lastWriteCount = 0;
        }
      else
        try {
          writeBytes(this.outputBuffer.buffer, 0, this.outputBuffer.count, 1);
        }
        finally {
          this.outputBuffer.deleteRange(0, this.writerThread.lastWriteLength);

          this.lastWriteCount = 0;
        }
    }
  }

  /**
   * Swaps in a new socket under the lock and refreshes both threads' streams from it. A null or
   * closed socket starts a disconnect instead.
   */
  public void attachSocket(Socket newSocket) {
    synchronized (this.lock) {
      this.socket = newSocket;

      if (this.connectionThread != null) {
        ConnectionThread.initStream(this.connectionThread);
      }

      if (this.writerThread != null) {
        WriterThread.updateSocket(this.writerThread);
      }

      if ((newSocket == null) || (newSocket.isClosed()))
        disconnect();
    }
  }

  /**
   * With defaults true it restores fixed values: 65535 for both engine buffer calls, linger off,
   * Nagle on, keep-alive off and no read timeout. With false it applies this connection's
   * settings. Each option is set on its own and failures are ignored, so one rejected option does
   * not stop the rest.
   */
  public void configureSocket(Socket target, boolean defaults) {
    if (defaults == true)
    {
      try {
        LogWriter.engine.setSocketTimeout(target, 65535);
      }
      catch (SocketException e)
      {
      }try {
        LogWriter.engine.setSocketSendBuffer(target, 65535);
      }
      catch (SocketException e)
      {
      }

      try {
        target.setSoLinger(false, 0);
      } catch (SocketException e) {
      }
      try {
        target.setTcpNoDelay(false);
      }
      catch (SocketException e)
      {
      }try {
        target.setKeepAlive(false);
      }
      catch (SocketException e)
      {
      }try {
        target.setSoTimeout(0);
      }
      catch (SocketException e)
      {
      }
    }
    else
    {
      try {
        LogWriter.engine.setSocketTimeout(target, this.receiveBufferSize);
      }
      catch (SocketException e)
      {
      }try {
        LogWriter.engine.setSocketSendBuffer(target, this.sendBufferSize);
      }
      catch (SocketException e)
      {
      }if (this.lingerEnabled) {
        int linger = this.lingerTime;
        try {
          if (linger == 0)
            target.setSoLinger(false, 0);
          else
            target.setSoLinger(true, linger);
        }
        catch (SocketException e)
        {
        }
      }
      else
        try {
          target.setSoLinger(true, 0);
        } catch (SocketException e) {
        }
      // Only a true value is applied here and for keep-alive below, so a false setting leaves the
      // socket's current value.
      if (this.tcpNoDelay) {
        try {
          target.setTcpNoDelay(this.tcpNoDelay);
        }
        catch (SocketException e)
        {
        }
      }
      if (this.keepAlive2) {
        try {
          target.setKeepAlive(true);
        }
        catch (SocketException e)
        {
        }
      }

      try
      {
        // A 100 ms read timeout makes blocking reads in the connection thread end with
        // InterruptedIOException. readChunk treats that as no data, so its loop keeps rechecking
        // state and pause requests.
        target.setSoTimeout(100);
      }
      catch (SocketException e)
      {
      }
    }
  }

  /**
   * State is set before the lock is taken. A connection thread that is not DEAD goes to PAUSED,
   * which makes processInput return and waitForIdle wait for a new connect. The writer is told to
   * stop, which closes its socket at once when linger is disabled. Only this object's socket
   * reference is cleared, and the writer keeps its own until closeSocket.
   */
  public final void disconnect() {
    this.state = STATE_DISCONNECTING;

    synchronized (this.lock) {
      if ((this.connectionThread != null) && (this.connectionThread.state != STATE_DEAD)) {
        this.connectionThread.state = STATE_PAUSED;
        this.connectionThread.outer().lock.notifyAll();
      }
      if (this.writerThread != null)
        WriterThread.stopWriting(this.writerThread);
    }
    this.socket = null;
  }

  /**
   * Starts (connect true) or stops a connection. A segment write in progress is first cancelled
   * with writeState 4, and with wait true the caller blocks on the lock until writeSegment resets
   * it. With wait true it then loops on owner.waitForDrain until state differs from its value at
   * entry, and if that wait throws it disconnects and rethrows. The caller must hold lock for
   * these waits and notifications.
   */
  public void changeState(boolean connect, boolean wait) throws ValidationException {
    if ((this.writeState == 3) || (this.writeState == 2)) {
      this.writeState = 4;
      while ((this.writeState == 4) && (wait))
        try {
          this.lock.wait();
        }
        catch (InterruptedException e)
        {
        }
    }
    this.quiet = (!wait ? 1 : 0);
    int previous = this.state;
    if (connect) {
      this.state = STATE_CONNECTED;
      this.writeState = 0;

      // A thread that has died, is still connecting or is marked DEAD is replaced, and a usable
      // one is reused and woken with the new socket.
      if ((this.connectionThread != null) && (!ConnectionThread.isActive(this.connectionThread))) {
        this.connectionThread.state = STATE_DEAD;
        this.connectionThread = null;
      }
      if (this.connectionThread == null) {
        this.connectionThread = new ConnectionThread((this.owner != null) && this.owner.autoFlush);

        this.connectionThread.start();
      }
      // running false keeps the old writer's closeSocket from touching this connection's state.
      // connectSocket later installs a writer through startWriter.
      if (this.writerThread != null) {
        this.writerThread.running = false;
        WriterThread.stopWriting(this.writerThread);
      }
      this.connectionThread.socket = this.socket;
      this.connectionThread.state = STATE_CONNECTED;
      this.connectionThread.outer().lock.notifyAll();
    } else {
      // Stopping an idle connection does nothing and skips the wait below.
      if (previous == STATE_IDLE) {
        return;
      }

      disconnect();
    }
    if (this.quiet == 0) {
      while (previous == this.state)
        try {
          this.owner.waitForDrain();
        }
        catch (ValidationException e) {
          disconnect();

          throw e;
        }
    }
  }

  public void write(byte[] data) throws ValidationException {
    if (data == null)
      return;
    writeRange(data, 0, data.length);
  }

  /**
   * Only one write may be in flight. While a segment write is writing, blocked or being cancelled,
   * another call flags writeBlocked and fails with code 135. With owner.limit 0, queued
   * outputBuffer bytes are flushed first so order is kept, then data goes through the filter or
   * one writeBytes call. Otherwise it goes through the filter or writeSegment, which waits for
   * room.
   */
  public void writeRange(byte[] data, int offset, int length) throws ValidationException {
    synchronized (this.lock) {
      if ((this.writeState == 3) || (this.writeState == 2) || (this.writeState == 4)) {
        this.writeBlocked = true;
        onBufferFull();
        throw new ValidationException(135, StringLookup.buildLabel(31, 22, 113));
      }

      if (data == null) {
        return;
      }

      if (this.owner.limit == 0)
        try {
          flushOutput(false);
          if (this.streamFilter != null)
            try {
              this.writingThroughFilter = true;
              this.streamFilter.sendPacket(data, offset, length, 1);
            }
            finally
            {
              this.writingThroughFilter = false;
            }
          else
            writeBytes(data, offset, length, 1);
        }
        finally
        {
          // With no timeout (owner limit 0) the write finishes in a single call and always leaves
          // writeState at 1, even on failure.
          this.writeState = 1;
        }
      else if (this.streamFilter != null)
        this.streamFilter.sendPacket(data, offset, length, 1);
      else
        writeSegment(data, offset, length, 1);
    }
  }

  /**
   * Requires an ACTIVE connection, else code 1117. It copies as much as fits into the writer's
   * current buffer, and copyIntoBuffer throws code 135 on overflow with lastWriteLength holding
   * the accepted count. copyMode 1 skips onData, 2 passes a copy of the accepted bytes and any
   * other value passes an empty array. The caller must hold lock, since notifyAll here wakes
   * writeLoop.
   */
  public void writeBytes(byte[] data, int offset, int length, int copyMode)
    throws ValidationException
  {
    if (this.state != STATE_ACTIVE) {
      throw new ValidationException(1117, StringLookup.buildLabel(53, 38, 75));
    }

    this.owner.writeEntry(0, data, offset, length);
    try
    {
      WriterThread.copyIntoBuffer(this.writerThread, data, offset, length);
    } finally {
      int written = this.writerThread.lastWriteLength;
      this.owner.flushIfIdle();

      if (copyMode != 1) {
        byte[] copy = EMPTY_BYTES;
        if (copyMode == 2) {
          copy = new byte[written];
          System.arraycopy(data, offset, copy, 0, written);
        }
        onData(written, copy);
      }

      this.lock.notifyAll();
    }
  }

  /**
   * Writes all of data, waiting for room as needed. On each overflow (code 135) the accepted bytes
   * are skipped, writeState becomes 2 and owner.waitForDrain is called until onConnected sets 3
   * for a retry or changeState sets 4 to cancel. Example: 1000 bytes with 600 free sends 600,
   * waits, then sends the last 400, and lastWriteCount ends at 1000.
   */
  public void writeSegment(byte[] data, int offset, int length, int copyMode) throws ValidationException
  {
    this.lastWriteCount = 0;
    this.writeBlocked = false;

    this.writeState = 3;
    int total = 0;

    try {
      while (true) {
        try {
          if (this.writeState == 3) {
            writeBytes(data, offset, length, copyMode);
            total += this.writerThread.lastWriteLength;
            return;
          }
          if (this.writeState == 4) {
            return;
          }
        }
        catch (ValidationException e)
        {
          // Any other failure, such as the connection no longer being ACTIVE, ends the write and
          // propagates.
          if (e.code != 135) {
            throw e;
          }
          int written = this.writerThread.lastWriteLength;
          offset += written;
          length -= written;
          total += written;
          this.writeState = 2;
        }

        this.owner.waitForDrain();
      }
    } finally {
      // writeState always returns to 0, which releases writeRange and a changeState waiting on a
      // cancel. lastWriteCount stays 0 if a write was refused meanwhile.
      this.writeState = 0;

      if (!this.writeBlocked)
        this.lastWriteCount = total;
    }
  }

  /**
   * Marks the connection IDLE after a failed connect. When the caller waits (quiet 0), the error
   * goes to owner.setException and waiters are woken, and otherwise it is reported through
   * onConnectResult. Callers hold lock.
   */
  public static void handleError(SocketConnection connection, ValidationException error) {
    connection.state = STATE_IDLE;
    if (connection.quiet == 0) {
      connection.owner.setException((Exception) error);
      connection.lock.notifyAll();
    } else {
      connection.onConnectResult(error);
    }
  }

  /**
   * Called with lock held from connectSocket, so a newly started writer cannot enter waitForData
   * before these fields are set. A writer not idle in waitForData is marked DEAD and replaced. The
   * chosen writer gets the socket, fresh buffers and CONNECTED, which waitForData turns into
   * ACTIVE only if output is set. A failed getOutputStream leaves output null, ending the writer,
   * and calls onException.
   */
  public static void startWriter(SocketConnection connection, Socket newSocket)
  {
    connection.socket = newSocket;

    if ((connection.writerThread != null) && (!WriterThread.isWaiting(connection.writerThread))) {
      connection.writerThread.state = STATE_DEAD;
      connection.writerThread.running = false;
      connection.writerThread = null;
    }

    if (connection.writerThread == null) {
      connection.writerThread = connection.new WriterThread((connection.owner != null) && connection.owner.autoFlush);

      connection.writerThread.start();
    }

    WriterThread writer = connection.writerThread;
    writer.socket = newSocket;
    writer.state = STATE_CONNECTED;
    writer.lastWriteLength = 0;
    // two swap buffers plus one for the copy being sent
    writer.buffers = new byte[3][getReceiveBufferSize(writer.outer())];

    writer.currentBuffer = writer.buffers[writer.bufferIndex];
    writer.pendingCount = 0;
    writer.bufferIndex = 0;
    writer.overflowed = false;
    writer.resizeNeeded = false;
    writer.running = true;

    try
    {
      writer.output = newSocket.getOutputStream();
    }
    catch (IOException e) {
      writer.output = null;
      writer.outer().onException(new ValidationException(e));
    }
  }

  /**
   * If writingThroughFilter is set, data is queued in outputBuffer and flushed as far as the
   * writer's buffer allows, which throws 135 when not all fits. Otherwise earlier queued output
   * goes out first through writeSegment, followed by the new bytes. Either way lastWriteCount is
   * left at count.
   */
  public void writeAndRecord(byte[] data, int offset, int length, int copyMode, int count)
  {
    if (this.writingThroughFilter) {
      if (this.outputBuffer == null) {
        this.outputBuffer = new ByteArrayBuilder();
      }
      this.outputBuffer.appendRange(data, offset, length);
      this.lastWriteCount = count;

      flushOutput(false);
    } else {
      flushOutput(true);
      writeSegment(data, offset, length, copyMode);
      this.lastWriteCount = count;
    }

    this.lastWriteCount = count;
  }

  /**
   * Polling reader used while a TLS filter is attached. It reads only bytes already available,
   * feeds them to the filter under the lock, stops on the first exception and then calls
   * stopReader on the connection passed in.
   */
  public class ReaderThread extends Thread
  {
    public boolean stopped = false;
    public byte[] buffer = new byte[16384];
    public SocketConnection owner = null;
    public volatile InputStream input;

    /**
     * If the input stream cannot be obtained, input stays null and the first read attempt fails,
     * which stops the thread.
     */
    public ReaderThread(boolean daemon, Socket source, SocketConnection owner)
    {
      setDaemon(daemon);
      this.owner = owner;
      try {
        this.input = source.getInputStream();
      }
      catch (IOException e)
      {
      }
    }

    @Override
    public void run() {
      Thread.currentThread().setName(SocketConnection.this.owner.getClass() + StringLookup.buildLabel(809, 14, 50));
      while (!this.stopped) {
        waitInterval();
        readAvailable();
      }
      if (this.owner != null)
        this.owner.stopReader();
    }

    public final void readAvailable()
    {
      synchronized (SocketConnection.this.lock) {
        if (this.stopped) {
          return;
        }
        try
        {
          // Checking available() first keeps read from blocking while lock is held, which would
          // stall every other thread using the lock.
          if (this.input.available() == 0) {
            return;
          }
          int read = this.input.read(this.buffer, 0, this.buffer.length);
          if (read > 0) {
            SocketConnection.this.streamFilter.feedInput(this.buffer, 0, read);
          }
        }
        catch (Exception e)
        {
          this.stopped = true;
        }
      }
    }

    /**
     * Waits about pollIntervalMs on the lock and returns early on any notifyAll.
     */
    public final void waitInterval() {
      synchronized (SocketConnection.this.lock) {
        long start = System.currentTimeMillis();
        if (!this.stopped) {
          long remaining = start + SocketConnection.this.pollIntervalMs - System.currentTimeMillis();
          if (remaining > 0L)
            try {
              SocketConnection.this.lock.wait(remaining);
            }
            catch (InterruptedException e)
            {
            }
        }
      }
    }
  }

  /**
   * Sends outgoing bytes. Producers append to currentBuffer through copyIntoBuffer. writeLoop
   * copies the pending bytes into buffers[2], switches currentBuffer between buffers[0] and
   * buffers[1], and writes the copy outside the lock, so producers can keep filling during a slow
   * send.
   */
  public class WriterThread extends Thread
  {
    public int lastWriteLength;
    public byte[][] buffers;
    public byte[] currentBuffer;
    public volatile Socket socket;
    public volatile OutputStream output;
    public boolean overflowed;
    /**
     * 0 or 1: which of the first two buffers is currentBuffer.
     */
    public byte bufferIndex;
    public boolean resizeNeeded;
    /**
     * Bytes waiting in currentBuffer.
     */
    public int pendingCount;
    public int state = SocketConnection.STATE_PAUSED;
    /**
     * Cleared when this writer is being replaced, so its later close or write errors no longer
     * change the connection's state or reach onException.
     */
    public boolean running = true;

    public WriterThread(boolean daemon)
    {
      setDaemon(daemon);
    }

    /**
     * Refreshes socket and output from the connection's current socket. Any failure leaves output
     * null, so nothing more is written.
     */
    public static void updateSocket(WriterThread thread)
    {
      thread.socket = SocketConnection.getSocket(thread.outer());
      try {
        if (thread.socket != null)
          thread.output = thread.socket.getOutputStream();
        else
          thread.output = null;
      }
      catch (Exception e) {
        thread.output = null;
      }
    }

    public static boolean isWaiting(WriterThread thread) {
      return thread.state == SocketConnection.STATE_PAUSED;
    }

    /**
     * A DEAD writer is left alone. Otherwise DISCONNECTING makes writeLoop return once pending
     * bytes are sent, but with linger disabled the socket is closed at once without sending them.
     */
    public static void stopWriting(WriterThread thread) {
      if (thread.state != SocketConnection.STATE_DEAD) {
        thread.state = SocketConnection.STATE_DISCONNECTING;
        if ((!thread.outer().lingerEnabled) && (thread.socket != null)) {
          thread.closeSocket();
        }
        thread.outer().lock.notifyAll();
      }
    }

    /**
     * Each round waits for a socket, sends until told to stop, then closes the socket. The loop
     * ends when waitForData finds no new socket within pollIntervalMs.
     */
    @Override
    public void run() {
      Thread.currentThread().setName(SocketConnection.this.owner.getClass() + StringLookup.buildLabel(796, 7, 18));
      while (this.state != SocketConnection.STATE_DEAD) {
        waitForData();
        writeLoop();
        synchronized (SocketConnection.this.lock) {
          if (this.socket != null) {
            // With an SSL session on an initialized owner, the close waits in 20 ms steps until
            // the connection thread has exited.
            if ((SocketConnection.this.owner.sslSession != null) && (SocketConnection.this.owner.initialized2)) {
              while ((SocketConnection.this.connectionThread != null) && (SocketConnection.this.connectionThread.isAlive())) {
                try {
                  SocketConnection.this.lock.wait(20L);
                }
                catch (Exception e)
                {
                }
              }
            }
            closeSocket();
          }
        }
      }
    }

    /**
     * After a send, a writer that had overflowed clears the flag and calls onConnected, which lets
     * a blocked writeSegment retry. This is skipped once running is false.
     */
    public final void resumeAfterOverflow()
    {
      synchronized (SocketConnection.this.lock) {
        if ((this.running) && (this.overflowed)) {
          this.overflowed = false;
          SocketConnection.notifyConnected(SocketConnection.this);
        }
      }
    }

    /**
     * CONNECTED becomes ACTIVE if an output stream is set, or DEAD if not. Otherwise the thread
     * waits as PAUSED for at most pollIntervalMs, and a timeout marks it DEAD so run exits.
     */
    public final void waitForData() {
      synchronized (SocketConnection.this.lock) {
        long start = System.currentTimeMillis();
        while (true) {
          long remaining = start + SocketConnection.this.pollIntervalMs - System.currentTimeMillis();
          if (this.state == SocketConnection.STATE_CONNECTED) {
            this.state = (this.output != null ? SocketConnection.STATE_ACTIVE : SocketConnection.STATE_DEAD);

            return;
          }
          if (remaining <= 0L) {
            this.state = SocketConnection.STATE_DEAD;

            return;
          }

          this.state = SocketConnection.STATE_PAUSED;
          try {
            SocketConnection.this.lock.wait(remaining);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }

    // bytes per second sent in the current window, or -1 when unthrottled
    public final long throttleDelay() {
      synchronized (SocketConnection.this.lock) {
        long now = System.currentTimeMillis();

        // Because lastWriteTime starts at 0, the first call always opens a fresh window here.
        if (now - SocketConnection.this.lastWriteTime > 60000L) {
          SocketConnection.this.lastWriteTime = (SocketConnection.this.rateWindowStart = now);
          SocketConnection.this.bytesSentWindow = 0L;
        }
        if (SocketConnection.this.maxBytesPerSecond > 0L) {
          long elapsed = now - SocketConnection.this.rateWindowStart;

          // Zero elapsed time returns 0, so the first send in a fresh window is not delayed.
          if (elapsed <= 0L) {
            return 0L;
          }
          if (SocketConnection.this.bytesSentWindow < 0L) {
            SocketConnection.this.bytesSentWindow = 0L;
          }
          double seconds = elapsed / 1000.0D;

          // Average rate since the window start. Example: 500000 bytes over 2500 ms gives 200000.
          // With a 100000 limit, writeLoop keeps waiting until 5000 ms have passed and the rate is
          // no longer above it.
          return (long)(SocketConnection.this.bytesSentWindow / seconds);
        }
        return -1L;
      }
    }

    /**
     * Closes this writer's socket. For a live TLS connection it calls sendAlert(1, 0) and sets
     * handshakeState 20 unless that is already set, in which case it detaches the filter's
     * transport. The filter is then dropped with its attributes saved. If running, the close
     * result goes to owner.setException when quiet is 0, state becomes IDLE, and a close during
     * DISCONNECTING is reported through onError.
     */
    public final void closeSocket()
    {
      ValidationException error;

      if ((SocketConnection.this.streamFilter != null) &&
        (SocketConnection.this.state != SocketConnection.STATE_IDLE) &&
        (SocketConnection.this.state != SocketConnection.STATE_DISCONNECTING)) {
        if (SocketConnection.this.streamFilter.handshakeState != 20) {
          try
          {
            SocketConnection.this.streamFilter.sendAlert(1, 0);
          }
          catch (Exception e)
          {
          }

          SocketConnection.this.streamFilter.handshakeState = 20;
        }
        else {
          SocketConnection.this.streamFilter.transport = null;
        }
      }

      if (SocketConnection.this.streamFilter != null) {
        SocketConnection.this.savedOptions = SocketConnection.this.streamFilter.attributes;
        SocketConnection.this.streamFilter = null;
      }
      try
      {
        SocketConnection.this.owner.closeSockets(false, this.socket);
        error = null;
      } catch (IOException e) {
        error = new ValidationException(e);
      }
      this.socket = null;
      this.output = null;

      synchronized (SocketConnection.this.lock) {
        if (this.running) {
          // A writeSegment blocked on a full buffer is moved to retry. Its next writeBytes fails
          // because the state is no longer ACTIVE, which ends that write.
          if (SocketConnection.this.writeState == 2) {
            SocketConnection.this.writeState = 3;
          }

          if (SocketConnection.this.quiet == 0) {
            SocketConnection.this.owner.setException((Exception) error);
          }

          boolean wasDisconnecting = SocketConnection.this.state == SocketConnection.STATE_DISCONNECTING;

          SocketConnection.this.state = SocketConnection.STATE_IDLE;

          if (wasDisconnecting)
          {
            // onError gets owner.pendingError when the caller waits, or the close error itself
            // when quiet is set.
            SocketConnection.this.onError(SocketConnection.this.quiet == 0 ? SocketConnection.this.owner.pendingError : error);
          }

          SocketConnection.this.lock.notifyAll();
        }
      }
    }

    /**
     * Runs until no bytes are pending and the state is not ACTIVE, so a stop request still lets
     * queued bytes go out. It waits on the lock while idle, and writeBytes and stopWriting wake
     * it.
     */
    public final void writeLoop()
    {
      while (true) {
        synchronized (SocketConnection.this.lock) {
          if (this.pendingCount == 0) {
            if (this.state != SocketConnection.STATE_ACTIVE) {
              return;
            }
            try {
              SocketConnection.this.lock.wait();
            } catch (InterruptedException e) {
            }
          }
          if (this.resizeNeeded) {
            this.resizeNeeded = false;
            this.buffers = new byte[3][SocketConnection.this.receiveBufferSize];
          }
        }
        if (this.pendingCount > 0) {
          try {
            byte[] chunk;
            int count;
            synchronized (SocketConnection.this.lock) {
              chunk = this.buffers[2];
              count = this.pendingCount;
              System.arraycopy(this.currentBuffer, 0, chunk, 0, count);

              // Flipping bufferIndex with pendingCount 0 gives producers an empty buffer. The
              // bytes being sent sit in buffers[2], which copyIntoBuffer never writes.
              this.bufferIndex = (byte)(1 - this.bufferIndex);

              this.currentBuffer = this.buffers[this.bufferIndex];
              this.pendingCount = 0;
              // The throttle loop calls owner.waitForDrain while the lock is held, until the
              // average rate is no longer above maxBytesPerSecond.
              long rate = throttleDelay();
              if (rate >= 0L)
                while (rate > SocketConnection.this.maxBytesPerSecond) {
                  SocketConnection.this.owner.waitForDrain();

                  rate = throttleDelay();
                }
            }
            // Output is null after closeSocket, and then the copied bytes are not written.
            if (this.output != null) {
              this.output.write(chunk, 0, count);
              synchronized (SocketConnection.this.lock) {
                SocketConnection.this.lastWriteTime = System.currentTimeMillis();
                SocketConnection.this.bytesSentWindow += count;
              }
              resumeAfterOverflow();
            }
          } catch (IOException e) {
            // Write errors reach onException only while this writer is still running.
            synchronized (SocketConnection.this.lock) {
              if (this.running)
                SocketConnection.this.onException(new ValidationException(e));
            }
          }
        }
      }
    }

    /**
     * Copies as many bytes as fit after pendingCount and records that count in lastWriteLength
     * even on overflow, which writeBytes and writeSegment use to resume. Example: with a
     * 262144-byte buffer and pendingCount 262000, a 500-byte write copies 144, sets overflowed and
     * throws code 135.
     */
    public static void copyIntoBuffer(WriterThread thread, byte[] data, int offset, int length)
      throws ValidationException
    {
      thread.lastWriteLength = Math.min(thread.currentBuffer.length - thread.pendingCount, length);

      System.arraycopy(data, offset, thread.currentBuffer, thread.pendingCount, thread.lastWriteLength);

      thread.pendingCount += thread.lastWriteLength;

      if (thread.lastWriteLength < length) {
        thread.overflowed = true;
        thread.outer().onBufferFull();

        throw new ValidationException(135, StringLookup.buildLabel(774, 22, 11));
      }
    }

    private SocketConnection outer()
    {
      return SocketConnection.this;
    }
  }

  /**
   * Reads the socket and cuts input into chunks. Bytes sit in ringBuffer from consumePos up to
   * fillPos. processInput scans from parsePos for a chunk end and copies the chunk out, and
   * deliverData moves consumePos to parsePos once onBytes has taken it. With a filter attached,
   * reads go straight to the filter instead.
   */
  public class ConnectionThread extends Thread
  {
    // ring buffer positions: bytes are read in at fillPos, scanned at parsePos and handed out from consumePos
    public int fillPos;
    public volatile Socket socket;
    /**
     * Set after each read attempt, so setPaused knows when the read that was in progress has
     * finished.
     */
    public boolean readAck;
    public int parsePos;
    public volatile InputStream input;
    /**
     * Set when bytes arrive or a rescan is requested, and cleared when a scan finds nothing to
     * deliver, so scanning waits for more data.
     */
    public boolean hasData;
    public int consumePos;
    public byte[] ringBuffer;
    public int state = SocketConnection.STATE_PAUSED;
    /**
     * Set by hasUnread when bytes remain after the stream closed, forcing a rescan like a cleared
     * readEnabled.
     */
    public boolean resetRequested = false;
    /**
     * Cleared by setTerminator and setChunkLimit to request a rescan, and processInput sets it
     * back.
     */
    public boolean readEnabled = true;
    /**
     * False only while connectSocket is resolving and opening, and isActive treats such a thread
     * as unusable.
     */
    public boolean connectDone = true;
    /**
     * Set when end of stream arrives while the owner still has a socket. processInput then stops
     * reading and lets the owner shut down.
     */
    public boolean drained = false;
    public byte[] scratchBuffer = null;
    /**
     * The CR or LF that ended the last line in line mode, or -1.
     */
    public int pendingByte = -1;
    public boolean paused = false;
    public boolean reading = false;
    public byte[] readBuffer = null;

    public ConnectionThread(boolean daemon) {
      setDaemon(daemon);
    }

    public static boolean setReadEnabled(ConnectionThread conn, boolean value) {
      conn.readEnabled = value;
      return value;
    }

    public static boolean isActive(ConnectionThread conn)
    {
      return conn.isAlive() && conn.connectDone && (conn.state != SocketConnection.STATE_DEAD);
    }

    /**
     * Each round connects if the state is ACTIVE, processes input until it is not, then waits for
     * a new CONNECTED. The thread ends when none arrives within pollIntervalMs.
     */
    @Override
    public void run()
    {
      setName(SocketConnection.this.owner.getClass() + StringLookup.buildLabel(745, 7, 12));
      while (this.state != SocketConnection.STATE_DEAD) {
        connectSocket();
        processInput();
        waitForIdle();
      }
    }

    /**
     * Returns false only on end of stream in the first step, and a read timeout counts as still
     * open. It fills free ring space in up to two steps: from fillPos to the array end, then,
     * after a wrap, up to one byte short of consumePos, at most 2048 bytes.
     */
    public final boolean readChunk()
      throws IOException
    {
      if (SocketConnection.this.streamFilter != null) {
        return readIntoFilter();
      }

      // Example: in a 65537-byte ring with consumePos 0 and fillPos 0, up to 65536 bytes are read,
      // so fillPos never lands back on consumePos. With consumePos 100 and fillPos 65000, up to
      // 537 bytes wrap fillPos to 0, and the second step may add 99 more.
      if (this.fillPos >= this.consumePos) {
        int space = this.ringBuffer.length - this.fillPos;
        // keep one slot free so a full buffer never looks empty
        int toRead = this.consumePos == 0 ? space - 1 : space;
        int read;
        try
        {
          read = this.input.read(this.ringBuffer, this.fillPos, toRead);
          SocketConnection.this.owner.writeEntry(1, this.ringBuffer, this.fillPos, read);
        } catch (InterruptedIOException e) {
          return true;
        }
        if (read == -1) {
          return false;
        }
        this.fillPos = wrapIndex(this.fillPos, read);
        this.hasData = true;
      }

      if (this.fillPos < this.consumePos) {
        int space = this.consumePos - this.fillPos - 1;

        int toRead = space > 2048 ? 2048 : space;
        int read;
        try {
          read = this.input.read(this.ringBuffer, this.fillPos, toRead);

          SocketConnection.this.owner.writeEntry(1, this.ringBuffer, this.fillPos, read);
          if (read == -1)
          {
            return true;
          }
        }
        catch (InterruptedIOException e)
        {
          return true;
        }
        this.fillPos = wrapIndex(this.fillPos, read);
        this.hasData = true;
      }

      return true;
    }

    /**
     * With a filter attached, each read of up to 16384 bytes goes to feedInput under the lock, and
     * the ring buffer is not used.
     */
    public final boolean readIntoFilter() throws IOException {
      if (this.readBuffer == null) {
        this.readBuffer = new byte[16384];
      }
      try {
        int read = this.input.read(this.readBuffer, 0, this.readBuffer.length);
        if (read == -1) {
          return false;
        }

        synchronized (SocketConnection.this.lock) {
          SocketConnection.this.streamFilter.feedInput(this.readBuffer, 0, read);
          return true;
        }
      }
      catch (InterruptedIOException e)
      {
        return true;
      }
    }

    /**
     * Runs only while the thread is ACTIVE. With no socket handed in, it resolves remoteHost and
     * opens one, binding a local address when localHost, localPort or randomLocalPort asks for it.
     * A handed-in socket is used as given apart from its linger setting. After the writer is
     * started, a socket opened here is closed again if the state has changed.
     */
    public final void connectSocket() {
      synchronized (SocketConnection.this.lock) {
        if (this.state != SocketConnection.STATE_ACTIVE) {
          return;
        }
      }
      boolean preConnected = this.socket != null;
      try
      {
        if (!preConnected) {
          // An empty remoteHost fails with code 102, with a different message when a proxy is in
          // use.
          if (SocketConnection.this.remoteHost.length() == 0) {
            if (SocketConnection.this.owner.usesProxy()) {
              throw new ValidationException(102, StringLookup.buildLabel(449, 36, 121));
            }
            throw new ValidationException(102, StringLookup.buildLabel(485, 34, 21));
          }

          synchronized (SocketConnection.this.lock) {
            if (this.state != SocketConnection.STATE_ACTIVE) {
              return;
            }
            this.connectDone = false;
          }
          InetAddress remoteAddress = InetAddress.getByName(SocketConnection.this.remoteHost);
          // With preferIPv6, an IPv4 result is resolved again through
          // ChallengeUtil.resolveAddress(remoteHost, true).
          if ((SocketConnection.this.preferIPv6) && (remoteAddress.getClass() == Inet4Address.class)) {
            remoteAddress = ChallengeUtil.resolveAddress(SocketConnection.this.remoteHost, true);
          }
          // An empty localHost defaults to a StringLookup label for loopback targets and to this
          // machine's name otherwise. The first of its addresses with the same class as the remote
          // address is used, and none gives code 1118.
          if ((SocketConnection.this.localHost.length() > 0) || (SocketConnection.this.localPort != 0) || (SocketConnection.this.randomLocalPort)) {
            String host = SocketConnection.this.localHost;
            if ((host == null) || (host.length() == 0)) {
              host = StringLookup.buildLabel(519, 9, 91);
              if (!remoteAddress.isLoopbackAddress()) {
                host = InetAddress.getLocalHost().getHostName();
              }
            }
            InetAddress[] candidates = InetAddress.getAllByName(host);
            InetAddress localAddress = null;
            for (int k = 0; k < candidates.length; k++) {
              if (candidates[k].getClass() == remoteAddress.getClass()) {
                localAddress = candidates[k];
                host = localAddress.getHostAddress();
                break;
              }
            }
            if (localAddress == null) {
              throw new ValidationException(1118, StringLookup.buildLabel(528, 33, 9));
            }
            // An installed SecurityManager is asked through checkConnect about the local host and
            // port before each bind.
            SecurityManager securityManager = System.getSecurityManager();
            if (SocketConnection.this.localPort != 0) {
              if (securityManager != null) {
                securityManager.checkConnect(host, SocketConnection.this.localPort);
              }
              // SO_REUSEADDR must be set before bind, so this path builds an unbound socket first.
              if (SocketConnection.this.reuseAddress) {
                if (SocketConnection.isEngineBusy(SocketConnection.this)) {
                  this.socket = new Socket(Proxy.NO_PROXY);
                }
                else
                  this.socket = new Socket();

                this.socket.setReuseAddress(true);
                this.socket.bind(new InetSocketAddress(localAddress, SocketConnection.this.localPort));

                this.socket.connect(new InetSocketAddress(remoteAddress, SocketConnection.this.remotePort));
              }
              else if (SocketConnection.isEngineBusy(SocketConnection.this)) {
                this.socket = new Socket(Proxy.NO_PROXY);
                this.socket.bind(new InetSocketAddress(localAddress, SocketConnection.this.localPort));

                this.socket.connect(new InetSocketAddress(remoteAddress, SocketConnection.this.remotePort));
              }
              else
              {
                this.socket = new Socket(remoteAddress, SocketConnection.this.remotePort, localAddress, SocketConnection.this.localPort);
              }
            } else if (SocketConnection.this.randomLocalPort) {
              boolean bound = false;
              // Tries local ports upward from 512 plus the current time modulo 300, stopping
              // before 1000. Example: if currentTimeMillis % 300 is 123, the first port is 635 and
              // at most 365 are tried. A refused connection ends the search with code 10061, and
              // other socket errors move on to the next port.
              int port = 512 + (int)(System.currentTimeMillis() % 300L);
              while ((port < 1000) && (!bound)) {
                try {
                  if (securityManager != null) {
                    securityManager.checkConnect(host, port);
                  }
                  if (SocketConnection.isEngineBusy(SocketConnection.this)) {
                    this.socket = new Socket(Proxy.NO_PROXY);
                    this.socket.bind(new InetSocketAddress(localAddress, port));
                    this.socket.connect(new InetSocketAddress(remoteAddress, SocketConnection.this.remotePort));
                  }
                  else
                  {
                    this.socket = new Socket(remoteAddress, SocketConnection.this.remotePort, localAddress, port);
                  }

                  bound = true;
                }
                catch (ConnectException e) {
                  throw new ValidationException(e, 10061, StringLookup.buildLabel(561, 89, 54));
                }
                catch (SocketException e)
                {
                  SocketConnection.this.owner.flushIfIdle();
                }

                port++;
              }
              // When no port worked, the connection is disconnected and the error is reported
              // through handleError.
              if (!bound) {
                SocketConnection.this.disconnect();
                ValidationException error = new ValidationException(5001, StringLookup.buildLabel(650, 40, 81));

                synchronized (SocketConnection.this.lock) {
                  SocketConnection.handleError(SocketConnection.this, error);
                }

                return;
              }
            } else if (SocketConnection.isEngineBusy(SocketConnection.this)) {
              this.socket = new Socket(Proxy.NO_PROXY);
              this.socket.bind(new InetSocketAddress(localAddress, 0));

              this.socket.connect(new InetSocketAddress(remoteAddress, SocketConnection.this.remotePort));
            }
            else {
              this.socket = new Socket(remoteAddress, SocketConnection.this.remotePort, localAddress, 0);
            }
          }
          else if (SocketConnection.isEngineBusy(SocketConnection.this)) {
            this.socket = new Socket(Proxy.NO_PROXY);
            this.socket.connect(new InetSocketAddress(remoteAddress, SocketConnection.this.remotePort));
          }
          else {
            this.socket = new Socket(remoteAddress, SocketConnection.this.remotePort);
          }
          synchronized (SocketConnection.this.lock) {
            if (this.state != SocketConnection.STATE_ACTIVE) {
              return;
            }
          }
        }
        // A socket handed in by changeState gets SO_LINGER off, which configureSocket may then
        // replace.
        if (preConnected)
        {
          this.socket.setSoLinger(false, 0);
        }

        SocketConnection.this.configureSocket(this.socket, false);
        synchronized (SocketConnection.this.lock)
        {
          // The writer is started before the connection turns ACTIVE, so by the time writeBytes
          // accepts data writerThread is set.
          if (this.state == SocketConnection.STATE_ACTIVE) {
            this.input = this.socket.getInputStream();
            SocketConnection.startWriter(SocketConnection.this, this.socket);
          }

          if (this.state == SocketConnection.STATE_ACTIVE) {
            SocketConnection.this.state = SocketConnection.STATE_ACTIVE;
            SocketConnection.this.lock.notifyAll();

            SocketConnection.this.owner.flushIfIdle();

            SocketConnection.this.onConnectResult(null);
            SocketConnection.this.onConnected();
          }
          else if (!preConnected) {
            try {
              SocketConnection.this.owner.closeSockets(false, this.socket);
            }
            catch (IOException e)
            {
            }
          }
          this.connectDone = true;
        }
      } catch (Exception e) {
        // On any failure a socket opened here is closed, while a handed-in one is not. The error
        // is reported only if this thread was still ACTIVE, and the thread then drops to PAUSED.
        if ((!preConnected) && (this.socket != null)) {
          try {
            SocketConnection.this.owner.closeSockets(false, this.socket);
          }
          catch (IOException closeError)
          {
          }
        }
        synchronized (SocketConnection.this.lock) {
          if (this.state == SocketConnection.STATE_ACTIVE) {
            SocketConnection.handleError(SocketConnection.this, new ValidationException(e));

            this.state = SocketConnection.STATE_PAUSED;
          }
          this.connectDone = true;
        }
      }
      this.socket = null;
    }

    /**
     * Main input loop, run while the thread is ACTIVE. Each pass first delivers what the buffered
     * bytes allow, trying line mode, then the terminator, then the fixed-size rules, and only then
     * reads more. End of stream or a read error is handled once no unconsumed bytes remain, ending
     * in changeState(false, false).
     */
    public final void processInput()
    {
      ValidationException error = null;

      boolean open = true;
      readLoop:
      while (true) {
        synchronized (SocketConnection.this.lock) {
          if (this.state != SocketConnection.STATE_ACTIVE) {
            return;
          }

          // A rescan drops scan progress but no data: parsePos goes back to consumePos, so every
          // unconsumed byte is parsed again under the current settings.
          if ((!this.readEnabled) || (this.resetRequested)) {
            this.parsePos = this.consumePos;

            this.hasData = true;
            this.readEnabled = true;
            this.resetRequested = false;
          }
        }

        // A false hasData means the last scan found nothing, so scanning waits for new bytes.
        if ((this.hasData) && (this.parsePos != this.fillPos)) {
          // A line was just delivered, and this pass only looks at the byte after its end.
          if (this.pendingByte != -1) {
            // a CR directly followed by LF ends a single line
            if ((this.pendingByte == 13) && (this.ringBuffer[this.parsePos] == 10)) {
              this.consumePos = (this.parsePos = wrapIndex(this.parsePos, 1, 0));
            }

            this.pendingByte = -1;
            continue;
          }

          // Line mode scans one byte at a time from parsePos, and a CR or LF ends the chunk
          // without being part of it. Example: "ab" followed by CR LF from consumePos 0 finds CR
          // at 2, sets parsePos 3 and length 3 - 0 - 1 = 2, delivers "ab" and records the CR so
          // the LF at 3 is skipped next pass. With no line end, the scan falls through to the
          // rules below.
          if (SocketConnection.this.lineMode) {
            int step = 0;
            while (true) {
              int found = wrapIndex(this.parsePos, step, 1);
              byte[] chunk;
              if (found != -1) {
                this.parsePos = found;
                byte b = this.ringBuffer[found];
                if ((b != 13) && (b != 10))
                {
                  step = 1;
                  continue;
                }
                this.parsePos = wrapIndex(found, 1);

                int length = wrapIndex(this.parsePos, -this.consumePos) - 1;
                chunk = this.scratchBuffer;
                // When scratchBuffer is reused, its length is the whole ring, so the real byte
                // count goes to owner.byteLimit instead.
                if (chunk != null) {
                  SocketConnection.this.owner.byteLimit = length;
                } else {
                  chunk = new byte[length];
                }
                copyFromRing(chunk, length);

                this.pendingByte = b;
              } else {
                chunk = null;
              }
              if (chunk != null) {
                deliverData(chunk, true);
                continue readLoop;
              }
              break;
            }
          }

          // At each position that still has delimiterLength bytes, the delimiter is compared, and
          // a chunk is also cut after limit bytes without one. Example: terminator CR LF with "hi"
          // CR LF from 0: positions 0 and 1 fail, position 2 matches, scan ends at 4 and length 4
          // - 0 - 2 = 2, so "hi" goes out as terminated with parsePos 4.
          byte[] delimiter = SocketConnection.this.terminator;
          if (delimiter.length != 0) {
            boolean[] terminated = new boolean[] { false };

            int delimiterLength = delimiter.length;

            int limit = SocketConnection.this.maxChunkSize;
            int chunkLimit = SocketConnection.this.chunkLimit;
            if (chunkLimit > 0) {
              limit = Math.min(chunkLimit, limit);
            }
            int step = 0;
            while (true) {
              int found = wrapIndex(this.parsePos, step, delimiterLength);
              byte[] chunk;
              if (found != -1) {
                this.parsePos = found;

                // Reaching limit bytes from consumePos without a delimiter delivers exactly limit
                // bytes, not marked as terminated.
                if ((limit > 0) && (wrapIndex(found, -this.consumePos) == limit)) {
                  chunk = this.scratchBuffer;
                  if (chunk != null) {
                    SocketConnection.this.owner.byteLimit = limit;
                  } else {
                    chunk = new byte[limit];
                  }
                  copyFromRing(chunk, limit);
                }
                else
                {
                  int scan = this.parsePos;
                  int matched = 0;
                  for (; (matched < delimiterLength) && (this.ringBuffer[scan] == delimiter[matched]); matched++) {
                    scan = wrapIndex(scan, 1);
                  }
                  if (matched != delimiterLength) {
                    step = 1;
                    continue;
                  }
                  // The delimiter is consumed but left out of the chunk.
                  int length = wrapIndex(scan, -this.consumePos) - delimiterLength;
                  chunk = this.scratchBuffer;
                  if (chunk != null) {
                    SocketConnection.this.owner.byteLimit = length;
                  } else {
                    chunk = new byte[length];
                  }
                  copyFromRing(chunk, length);
                  this.parsePos = scan;

                  terminated[0] = true;
                }
              } else {
                chunk = null;
              }
              if (chunk != null) {
                deliverData(chunk, terminated[0]);
                continue readLoop;
              }
              break;
            }
          }

          int limit = SocketConnection.this.maxChunkSize;
          int chunkLimit = SocketConnection.this.chunkLimit;
          if (chunkLimit != 0) {
            limit = Math.min(chunkLimit, limit);
          }
          byte[] chunk;
          // Fixed-size chunks are handed out once limit bytes are buffered. With no terminator,
          // whatever is buffered goes out at once. With a terminator and fewer bytes, nothing is
          // delivered until the stream has ended.
          if (wrapIndex(this.fillPos, -this.consumePos) >= limit) {
            chunk = this.scratchBuffer;
            if (chunk != null) {
              SocketConnection.this.owner.byteLimit = limit;
            } else {
              chunk = new byte[limit];
            }
            copyFromRing(chunk, limit);
            // parsePos moves past the delivered bytes, and deliverData makes it the new
            // consumePos.
            this.parsePos = wrapIndex(this.consumePos, limit);
          }
          else if ((SocketConnection.this.terminator.length == 0) || (!open)) {
            int length = wrapIndex(this.fillPos, -this.consumePos);
            chunk = this.scratchBuffer;
            if (chunk != null) {
              SocketConnection.this.owner.byteLimit = length;
            } else {
              chunk = new byte[length];
            }
            copyFromRing(chunk, length);
            this.parsePos = this.fillPos;
          }
          else {
            chunk = null;
          }
          if (chunk != null) {
            deliverData(chunk, false);
            continue;
          }
          this.hasData = false;
        }

        synchronized (SocketConnection.this.lock) {
          // While paused the thread does no reads and checks again every 100 ms, though each pass
          // still scans buffered bytes first.
          if (this.paused) {
            try {
              SocketConnection.this.lock.wait(100L);
            }
            catch (InterruptedException e)
            {
            }
            continue;
          }
          // reading marks a read that may block outside the lock, and setPaused waits for readAck
          // only then.
          this.reading = true;
        }
        if ((open) && (!this.drained)) {
          try {
            open = readChunk();
            // End of stream while the owner still has a socket is treated as drained rather than
            // closed, so the owner can shut down first.
            if ((!open) && (SocketConnection.this.owner.hasSocket()))
            {
              this.drained = true;
              open = true;
            }
          } catch (Exception e) {
            error = new ValidationException(e);

            open = false;
          }
        }

        // Each finished read attempt acknowledges a waiting setPaused.
        synchronized (SocketConnection.this.lock) {
          if (!this.readAck) {
            this.readAck = true;
            SocketConnection.this.lock.notifyAll();
          }

          this.reading = false;
        }

        if (this.drained) {
          synchronized (SocketConnection.this.lock) {
            // While the connection is ACTIVE and owner.state is not 3, owner.shutdown is called
            // and the loop continues. Once the connection is DISCONNECTING the stream counts as
            // closed, and once it is IDLE the flag is just cleared.
            if ((SocketConnection.this.state == SocketConnection.STATE_ACTIVE) && (SocketConnection.this.owner.state != 3))
            {
              SocketConnection.this.owner.shutdown();
              continue;
            }
            if (SocketConnection.this.state == SocketConnection.STATE_DISCONNECTING) {
              this.drained = false;
              open = false;
            }
            else if (SocketConnection.this.state == SocketConnection.STATE_IDLE) {
              this.drained = false;
            }
          }
        }

        if (!open) {
          synchronized (SocketConnection.this.lock) {
            // Pending rescans and unconsumed bytes come before the close, so a last partial chunk
            // is delivered first, because the fixed-size rule hands out everything once the stream
            // is closed.
            if (!this.readEnabled) {
              continue;
            }
            if (hasUnread()) {
              continue;
            }
          }

          if (error != null) {
            reportError(error);
          }
          synchronized (SocketConnection.this.lock) {
            if (this.state == SocketConnection.STATE_ACTIVE) {
              try
              {
                // The error goes to owner.setException only for a live connection whose owner is
                // not closing. It is also skipped when owner.finished2 is set and the message
                // contains a certain StringLookup label.
                if ((SocketConnection.this.state == SocketConnection.STATE_ACTIVE) &&
                  (error != null) && (!SocketConnection.this.owner.closing) &&
                  ((!SocketConnection.this.owner.finished2) || (!error.getMessage().contains(StringLookup.buildLabel(690, 55, 95)))))
                {
                  SocketConnection.this.owner.setException((Exception) error);
                }

                SocketConnection.this.changeState(false, false);
              }
              catch (ValidationException e)
              {
              }
            }
          }
        }
      }
    }

    /**
     * Between connections the thread waits as PAUSED up to pollIntervalMs for changeState to set
     * CONNECTED, then resets its buffers and goes ACTIVE. Otherwise it marks itself DEAD so run
     * ends.
     */
    public final void waitForIdle()
    {
      synchronized (SocketConnection.this.lock) {
        long start = System.currentTimeMillis();
        while (true) {
          long remaining = start + SocketConnection.this.pollIntervalMs - System.currentTimeMillis();
          if (this.state == SocketConnection.STATE_CONNECTED) {
            initializeBuffers();

            return;
          }
          if (remaining <= 0L) {
            this.state = SocketConnection.STATE_DEAD;

            return;
          }

          this.state = SocketConnection.STATE_PAUSED;
          try {
            SocketConnection.this.lock.wait(remaining);
          }
          catch (InterruptedException e)
          {
          }
        }
      }
    }

    /**
     * Refreshes socket and input from the connection's current socket, with input null on any
     * failure. Clearing drained lets reading resume.
     */
    public static void initStream(ConnectionThread conn)
    {
      conn.socket = SocketConnection.getSocket(conn.outer());
      try {
        if (conn.socket != null)
          conn.input = conn.socket.getInputStream();
        else
          conn.input = null;
      }
      catch (Exception e) {
        conn.input = null;
      }
      conn.drained = false;
    }

    public final void initializeBuffers()
    {
      this.state = SocketConnection.STATE_ACTIVE;

      this.pendingByte = -1;

      SocketConnection.this.chunkLimit = SocketConnection.this.chunkLimit;

      this.resetRequested = false;

      // The ring length is max(maxChunkSize, min(65536, sendBufferSize)) + 1, which with the
      // defaults 2048 and 1048576 is 65537. The extra byte is the slot readChunk keeps free.
      this.ringBuffer = new byte[Math.max(SocketConnection.this.maxChunkSize, Math.min(65536, SocketConnection.this.sendBufferSize)) + 1];

      this.hasData = false;
      this.readEnabled = true;
      this.fillPos = (this.parsePos = this.consumePos = 0);
      // When the owner's limitBytes is set, one chunk array the size of the ring is reused for every
      // delivery instead of allocating per chunk.
      this.scratchBuffer = (SocketConnection.this.owner.limitBytes ? new byte[this.ringBuffer.length] : null);
    }

    /**
     * Sets the pause flag. If a read is in progress on another thread, it loops on
     * owner.waitForDrain until that read acknowledges, so on return no read is running. Called on
     * the connection thread itself it does not wait.
     */
    public void setPaused(boolean paused)
      throws ValidationException
    {
      synchronized (SocketConnection.this.lock) {
        this.paused = paused;
        if (!this.reading) {
          return;
        }

        for (this.readAck = false; (!this.readAck) && (this != Thread.currentThread()); ) {
          SocketConnection.this.owner.waitForDrain();
        }
      }
    }

    /**
     * Tells whether unconsumed bytes remain and, if so, requests a rescan of them.
     */
    public final boolean hasUnread()
    {
      this.resetRequested = (wrapIndex(this.fillPos, -this.consumePos) != 0);

      return this.resetRequested;
    }

    // advances a position and returns -1 if fewer than minAvailable bytes remain after it
    public final int wrapIndex(int position, int offset, int minAvailable)
    {
      // Example: in a 65537-byte ring with fillPos 10, position 8, offset 1 and minAvailable 1
      // give 9, since one byte remains at 9, while position 9 gives -1. A minAvailable of 0 never
      // yields -1.
      int moved = wrapIndex(position, offset);

      return wrapIndex(this.fillPos, -moved) < minAvailable ? -1 : moved;
    }

    /**
     * Copies length bytes starting at consumePos, in two pieces when they run past the ring's end.
     * Example: in a 65537-byte ring with consumePos 65530 and length 10, it copies 7 bytes from
     * the end and then 3 from index 0.
     */
    public final void copyFromRing(byte[] target, int length)
    {
      if (this.fillPos > this.consumePos)
        System.arraycopy(this.ringBuffer, this.consumePos, target, 0, length);
      else if (this.consumePos + length <= this.ringBuffer.length)
        System.arraycopy(this.ringBuffer, this.consumePos, target, 0, length);
      else {
        System.arraycopy(this.ringBuffer, this.consumePos, target, 0, this.ringBuffer.length - this.consumePos);

        System.arraycopy(this.ringBuffer, 0, target, this.ringBuffer.length - this.consumePos, length - (this.ringBuffer.length - this.consumePos));
      }
    }

    /**
     * Adds offset with a single wrap, so offset must stay within one ring length either way.
     * wrapIndex(fillPos, -consumePos) counts unconsumed bytes: fillPos 3 and consumePos 65530 in a
     * 65537-byte ring give 10.
     */
    public final int wrapIndex(int position, int offset) {
      position += offset;
      if (position < 0)
        position += this.ringBuffer.length;
      else if (position >= this.ringBuffer.length) {
        position -= this.ringBuffer.length;
      }
      return position;
    }

    /**
     * Hands one chunk to onBytes, waiting on the lock while inputEnabled is false. consumePos
     * moves to parsePos only after onBytes returns, which frees that ring space. If the thread
     * stops being ACTIVE or a rescan is requested while waiting, the chunk is not delivered and
     * scan progress is rolled back.
     */
    public final void deliverData(byte[] data, boolean terminated)
    {
      synchronized (SocketConnection.this.lock) {
        while ((this.state == SocketConnection.STATE_ACTIVE) && (this.readEnabled)) {
          if (SocketConnection.this.inputEnabled) {
            if (data == this.scratchBuffer) {
              int length = SocketConnection.this.owner.byteLimit;
            } else {
              int length = data.length;
            }
            SocketConnection.this.owner.flushIfIdle();

            SocketConnection.this.onBytes(data, terminated);

            this.consumePos = this.parsePos;

            SocketConnection.this.lock.notifyAll();
            return;
          }
          try
          {
            SocketConnection.this.lock.wait();
          }
          catch (InterruptedException e)
          {
          }
        }
        this.parsePos = this.consumePos;
        this.pendingByte = -1;
      }
    }

    /**
     * A read error reaches onException only while the thread is still ACTIVE.
     */
    public final void reportError(ValidationException error)
    {
      synchronized (SocketConnection.this.lock) {
        if (this.state == SocketConnection.STATE_ACTIVE)
          SocketConnection.this.onException(error);
      }
    }

    private SocketConnection outer()
    {
      return SocketConnection.this;
    }
  }
}
