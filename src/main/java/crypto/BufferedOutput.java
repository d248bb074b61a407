/*
 * Gathers single bytes in a 1000-byte buffer and passes them, together with block writes, to the
 * stream in write order. When out is null every write is discarded.
 */
package crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Buffers bytes written to an output stream; without a stream
 * the data is dropped.
 */
public class BufferedOutput {
	
	public OutputStream out;
	
	public byte[] buffer = new byte[1000];
	
	public int bufferCount = 0;
	
	public boolean closed = false;
	
	public BufferedOutput(OutputStream out) {
		new Vector();
		new Vector();
		this.out = out;
	}
	
	public void writeBlock(byte[] iobuffer, int iobufferOffset, int ioLength) throws IOException {
		// Pending buffered bytes go out before the block, so the output order matches the write
		// order.
		if(bufferCount != 0){
			if(out != null)
				out.write(buffer, 0, bufferCount);
			bufferCount = 0;
		}
		if(ioLength != 0 && out != null){
			out.write(iobuffer, iobufferOffset, ioLength);
		}
	}
	
	public void writeByte( int b ) throws IOException {
		if( bufferCount == buffer.length ) {
			if(out != null)
				out.write( buffer, 0, buffer.length );
			
			bufferCount = 0;
		}
		
		buffer[ bufferCount ++ ] = ( byte ) b;
	}
	
	public void flushBuffer() throws IOException {
		// A zero-length block only drains the buffer.
		writeBlock( null, 0, 0 );
		if(out != null)
			out.flush();
	}
}
