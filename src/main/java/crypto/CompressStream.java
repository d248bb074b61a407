/*
 * Keeps HTTP/2-style connection state over an HttpConnection: stream ids, flow-control windows and
 * settings, with frames written through out. writeHeader sends the STREAM_MARKER block, a settings
 * message and a window update, then marks the connection started. begin opens a FrameReader for a
 * new stream, writeBlock sends data frames on it, and flush resets the stream if needed and clears
 * it. resetState restores ids, windows and buffers; it runs from the constructor and from reset.
 */
package crypto;

import java.util.Vector;

public class CompressStream
{
	public HttpConnection out = null;
	public FilterTable pendingBuffer = null;
	public FilterTable sentBuffer = null;
	public FrameReader stream = null;
	public boolean started = false;
	/**
	 * Id for the next stream: 1 after reset, and each begin adds 2, giving 1, 3, 5.
	 */
	public int sequence = 0;
	public int chunkSize = 0;
	public int pendingCount = 0;
	public int windowLimit = 0;
	public int receiveWindow = 0;
	public int sendWindow = 0;
	public int initialWindow = 0;
	// The peer's SETTINGS as FrameReader and HeaderBlock apply them (the header table's size limit;
	// names the encoder never indexes, comma-separated), and the receive windows FrameReader
	// refills; RFC 7540 defaults.
	public int tableSize = 4096;
	public int pushEnabled = 1;
	public int maxConcurrentStreams;
	public int initialWindowSize = 65535;
	public int connectionWindowSize = 65535;
	public int remainingWindow = 65535;
	public String neverIndexList = "";
	public int bufferSize = 0;
	public int level = 0;
	public int timeout = 0;
	public long deadline = 0L;
	public String comment = null;
	/**
	 * Sent first by writeHeader, converted to bytes by out.encoder.
	 */
	public static final String STREAM_MARKER = StringLookup.formatInts2(10382, 24, 121);
	public void onStatus(int control)
	{
	}
	public boolean isStarted()
	{
		return started;
	}
	public void setBufferSize(int value)
	{
		bufferSize = value;
		return;
	}
	public void setTimeout(int value)
	{
		timeout = value;
		return;
	}
	public int getTimeout()
	{
		return timeout;
	}
	public int getBufferSize()
	{
		return bufferSize;
	}
	public String getComment()
	{
		return comment;
	}
	public void setComment(String comment)
	{
		this.comment = comment;
		return;
	}
	public CompressStream(HttpConnection out)
	{
		pendingBuffer = new FilterTable();
		sentBuffer = new FilterTable();
		stream = null;
		started = false;
		sequence = 1;
		chunkSize = 4096;
		pendingCount = 0;
		windowLimit = 100;
		bufferSize = 2097152;
		receiveWindow = 65535;
		level = 16384;
		sendWindow = 65535;
		initialWindow = 65535;
		comment = "";
		timeout = 0;
		deadline = 0L;
		this.out = out;
		// Runs after both FilterTables exist, since resetState calls reset on them; initialWindow,
		// bufferSize, level, timeout, deadline and comment are set only here, not by resetState.
		resetState();
		return;
	}
	public void flush()
	{
		// Needs a stream opened by begin; stream is null after construction or reset.
		FrameReader stream = this.stream;
		if (stream.connection != null)
		{
			// A stream not yet in state 6 is moved to state 6 if it is in states 1 to 5 and is
			// sent a ResetFrame with error code 8.
			if (stream.state != 6)
			{
				new StreamCloseEvent();
				int state = stream.state;
				if (state == 6)
				{
					StringBuffer message = new StringBuffer();
					message.append(StringLookup.concatInts(2813, 54, 65));
					message.append(stream.state);
					message.append(" .");
					throw new ValidationException(1, message.toString());
				}
				if ((state == 1) || (state == 2) || (state == 3) || (state == 5) || (state == 4))
				{
					stream.state = 6;
				}
				ResetFrame reset = new ResetFrame();
				reset.streamId = stream.streamId;
				reset.errorCode = 8;
				stream.writeFrame(reset);
			}
			// Whether or not a reset was sent, the stream goes back to state 0 and its buffered
			// input and pending headers are dropped.
			stream.state = 0;
			stream.inputBuffer.clear();
			stream.pendingHeaders.clear();
		}
		return;
	}
	public void sendHeader(String header, String value)
	{
		out.addHeader(header, value);
		return;
	}
	public void begin(Vector headers, boolean complete)
	{
		// Replaces any current stream without flushing the old FrameReader.
		stream = new FrameReader(this);
		stream.streamId = sequence;
		stream.writeHeaders(headers, complete);
		// Adding 2 keeps ids odd and never reuses one until resetState sets the sequence back to
		// 1.
		sequence = sequence + 2;
		return;
	}
	public void writeBlock(byte[] block, int start, int length, boolean finished)
	{
		FrameReader stream = this.stream;
		if (stream.connection != null)
		{
			int state = stream.state;
			// States 2, 3, 5 and 6 refuse data, raising a ValidationException that includes the
			// state number.
			if ((state == 2) || (state == 3) || (state == 5) || (state == 6))
			{
				StringBuffer first = new StringBuffer();
				first.append(StringLookup.concatInts(2542, 49, 29));
				first.append(stream.state);
				first.append(".");
				throw new ValidationException(1, first.toString());
			}
			PaddedBytesRecord frame = new PaddedBytesRecord();
			if (finished)
			{
				// finished sets bit 1 in minor, and flags carries the stream id.
				frame.minor |= 1;
			}
			frame.major = 0;
			frame.flags = stream.streamId;
			frame.payload2 = new byte[length];
			if (length > 0)
			{
				// the payload is taken from the block beginning at start
				System.arraycopy(block, start, frame.payload2, 0, length);
			}
			byte[] outBlock = frame.encode();
			StringBuffer labels = new StringBuffer();
			labels.append(StringLookup.concatInts(2591, 26, 94));
			labels.append(stream.frameTypeName(frame.major));
			labels.append("(");
			labels.append(frame.major);
			labels.append(").");
			stream.connection.sendHeader(labels.toString(), FrameReader.TAG);
			int limit = frame.length;
			// Calls waitForDrain repeatedly until the stream window covers the frame length; e.g.
			// window 1000 and frame length 1500 keeps waiting.
			while (stream.streamWindow < limit)
			{
				stream.connection.out.waitForDrain();
			}
			// isPadded picks writeRaw flag 1 over 2 and also gates the state change below.
			boolean done = frame.isPadded();
			if (done)
			{
				stream.connection.writeRaw(outBlock, 0, outBlock.length, 1);
			}
			else
			{
				stream.connection.writeRaw(outBlock, 0, outBlock.length, 2);
			}
			// After sending, both the stream window and the connection's initialWindow are charged
			// the frame length, e.g. 65535 less 1500 leaves 64035.
			stream.streamWindow = stream.streamWindow - frame.length;
			stream.connection.initialWindow = stream.connection.initialWindow - frame.length;
			if (done)
			{
				// State 1 moves to 5 and state 4 moves to 6; any other state is left as it is.
				if (stream.state == 1)
				{
					stream.state = 5;
				}
				else if (stream.state == 4)
				{
					stream.state = 6;
				}
			}
		}
		return;
	}
	public void reset()
	{
		resetState();
		return;
	}
	public void write(byte[] block)
	{
		if (timeout > 0)
		{
			// With a timeout set, each write pushes deadline to now plus the timeout in seconds,
			// e.g. timeout 30 gives now + 30000 ms.
			deadline = System.currentTimeMillis() + (timeout * 1000);
		}
		writeRaw(block, 0, block.length, 1);
		return;
	}
	public void sendTrailer(String header, String value)
	{
		out.putParameter(header, value);
		return;
	}
	public void resetState()
	{
		stream = null;
		pendingBuffer.reset();
		sentBuffer.reset();
		chunkSize = 4096;
		pendingCount = 0;
		windowLimit = 100;
		receiveWindow = 65535;
		started = false;
		sequence = 1;
		sendWindow = 65535;
		return;
	}
	public void writeHeader()
	{
		// Sends the marker, then a settings message carrying windowLimit and bufferSize, then a
		// window update of bufferSize, passing a label for each message to sendHeader.
		byte[] block = out.encoder.toBytes(STREAM_MARKER);
		out.sendBlock(block, 0, block.length, 1, null);
		ProtoMessage setting = new ProtoMessage();
		setting.thirdValue = windowLimit;
		setting.fourthValue = bufferSize;
		block = setting.encode();
		write(block);
		StringBuffer labels = new StringBuffer();
		labels.append(StringLookup.formatInts2(10406, 40, 46));
		labels.append(setting.major);
		labels.append(").");
		sendHeader(labels.toString(), FrameReader.TAG);
		WindowUpdate increment = new WindowUpdate();
		increment.windowSize = bufferSize;
		block = increment.encode();
		write(block);
		labels = new StringBuffer();
		labels.append(StringLookup.formatInts2(10446, 44, 80));
		labels.append(increment.major);
		labels.append(").");
		sendHeader(labels.toString(), FrameReader.TAG);
		// sendWindow grows by the advertised increment: 65535 + 2097152 = 2162687 with the
		// defaults.
		sendWindow = sendWindow + bufferSize;
		started = true;
		return;
	}
	public void setLevelValue(int level)
	{
		this.level = level;
	}
	public void writeRaw(byte[] buf, int start, int count, int flags)
	{
		if (timeout > 0)
		{
			deadline = System.currentTimeMillis() + (timeout * 1000);
		}
		out.sendBlock(buf, start, count, flags, 65536);
		return;
	}
	public void sendControl(int type, Object msg)
	{
		out.onEvent(type, msg);
		return;
	}
}
