/*
 * Compresses or decompresses byte chunks and hands the results to a TransferListener. Callers put
 * bytes in pendingInput. flushOutput pushes them through a compressing stream into an in-memory
 * buffer, and process appends them to a window that a decompressing stream reads from. mode
 * selects gzip (2), zlib (1) or plain deflate when it equals deflateMode. When hashEnabled is set,
 * every produced chunk is also appended to hash.
 */
package crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DeflateStream extends LogWriter
{
  public byte[] pendingInput = null;
  public TransferListener outputListener = null;
  public ByteArrayOutputStream buffer = null;
  public OutputStream outputStream = null;
  public BufferInputStream window = null;
  public DecompressingInputStream inputStream = null;
  public int level3 = 4;
  public BlockTransformer compressor;
  public boolean hashEnabled = false;
  public ByteArrayBuilder hash = new ByteArrayBuilder();
  public boolean noHeader = false;
  public static int deflateMode = 0;
  public int mode = 0;

  public DeflateStream(Object algorithmSpec, Object target)
  {
    super(target);
    // Any other algorithmSpec leaves outputListener null, so status, chunks and data are then
    // dropped.
    if (algorithmSpec instanceof TransferListener) outputListener = (TransferListener)algorithmSpec;
  }
  @Override
  public void report(int code, String message)
  {
    // Without a listener the status is discarded.
    if (outputListener != null) outputListener.onStatus(code, message);
  }
  public void flushOutput(boolean finalize) throws ValidationException
  {
    try
    {
     if (outputStream == null)
     {
      if (buffer == null) buffer = new ByteArrayOutputStream();
      // The output stream and its buffer persist across calls until a finalizing flush.
      outputStream = wrapOutput(buffer);
     }
     if (pendingInput != null && pendingInput.length > 0)
     {
      outputStream.write(pendingInput, 0, pendingInput.length);
      pendingInput = null;
     }
     if (finalize)
     {
      outputStream.flush();
      // Closing before toByteArray lets the stream write its final bytes; closing a
      // ByteArrayOutputStream has no effect, so the buffer stays readable.
      outputStream.close();
      outputStream = null;
     }
     byte[] data = buffer.toByteArray();
     if (data != null && data.length > 0)
     {
      if (hashEnabled) hash.append(data);
      if (outputListener != null) outputListener.onChunk(data);
     }
     // After finalizing, both the buffer and the stream are null, so the next call starts a fresh
     // compressed stream.
     if (finalize)
      buffer = null;
     else
      buffer.reset();
    }
    catch (IOException ex)
    {
     throw new ValidationException(ex);
    }
  }
  public void process() throws ValidationException
  {
    try
    {
     if (window == null) window = new BufferInputStream();
     if (compressor == null)
     {
      if (2 == mode) compressor = new OptionParser();
      else if (1 == mode) compressor = new AltBlockTransformer();
      else compressor = new BlockTransformer();
     }
     // While the compressor reports pending work, input goes to transform. If work is still
     // pending afterwards, that input is dropped; otherwise only the bytes from the returned
     // offset on enter the window.
     if (compressor.pending != 0)
     {
      int size = compressor.transform(pendingInput, 0, pendingInput.length);
      if (compressor.pending != 0)
      {
       pendingInput = null;
       return;
      }
      window.buffer.append(pendingInput, size, pendingInput.length);
      pendingInput = null;
     }
     if (pendingInput != null && pendingInput.length > 0)
     {
      window.buffer.append(pendingInput);
      pendingInput = null;
     }
     if (inputStream == null)
     {
      inputStream = wrapInput(window);
      // The stream is created once and then reused, reading whatever later calls append to window.
      inputStream.finished = true;
      inputStream.atEnd = true;
     }
     // Reads at most 1 MiB per pass, and each chunk is copied to an exact-size array before it is
     // passed on.
     byte[] buffer = new byte[1048576];
     while (inputStream.available() > 0)
     {
      int size = inputStream.read(buffer, 0, 1048576);
      if (size <= 0) break;
      if (size > 0)
      {
       byte[] data = new byte[size];
       System.arraycopy(buffer, 0, data, 0, size);
       if (hashEnabled) hash.append(data);
       if (outputListener != null) outputListener.onData(data);
      }
     }
     // Removes the bytes before window.position so the window does not keep growing across calls.
     if (window.position >= 0 && window.buffer.count > 0)
     {
      window.buffer.deleteRange(0, window.position);
      window.position = -1;
     }
    }
    catch (IOException ex)
    {
     throw new ValidationException(ex);
    }
  }
  public final DecompressingInputStream wrapInput(InputStream stream) throws ValidationException
  {
   DecompressingInputStream zip = null;
   try
   {
    if (2 == mode) zip = new GzipInputStream(stream);
    else if (1 == mode)
    {
     zip = new ZlibInputStream(stream, false);
     ((ZlibInputStream)zip).headerRead = true;
    }
    else if (deflateMode == mode) zip = new DecompressingInputStream(stream);
    // When mode matches none of the three branches, null is returned.
    if (zip != null) zip.closeUnderlying = noHeader;
    return zip;
   } catch (IOException ex)
   {
    throw new ValidationException(ex);
   }
  }
  public final OutputStream wrapOutput(OutputStream stream)
  {
   DeflaterStream zip = null;
   if (2 == mode) zip = new GzipWriter(stream);
   else if (1 == mode) zip = new ZlibStreamWriter(stream);
   else if (deflateMode == mode) zip = new DeflaterStream(stream);
   if (zip != null)
   {
    StreamHeader header = zip.header;
    if (header != null) header.noWrap = noHeader;
    int lvl = level3;
    BufferedTransform xfm = zip.engine.inflater;
    if (xfm instanceof InflaterState)
    {
     InflaterState deflater = (InflaterState)xfm;
     // clamp the level to the supported range 1..6
     if (lvl < 1) lvl = 1;
     if (lvl > 6) lvl = 6;
     // The array is zero-based, so the default level3 of 4 selects levels[3].
     deflater.level = deflater.levels[lvl - 1];
    }
   }
   return zip;
  }
}
