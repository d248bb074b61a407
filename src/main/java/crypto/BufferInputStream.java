/*
 * Streams the bytes of a ByteArrayBuilder once. A position of -1 means nothing has been read yet.
 */
package crypto;

import java.io.IOException;
import java.io.InputStream;

public class BufferInputStream extends InputStream
{

	public ByteArrayBuilder buffer = new ByteArrayBuilder();

	public int position = -1;

	@Override
	public int available() throws IOException
	{
		int ret = 0;

		if( position < 0 )
			ret = buffer.count;
		else
			ret = buffer.count - position - 1;

		return ret;
	}

	@Override 
	public void close() throws IOException
	{
		buffer.clear();
		position = -1;
	}

	@Override 
	public int read() throws IOException
	{
		++position;
		if( position >= 0 && position < buffer.count )
			return (int)buffer.byteAt(position) & 0xff;
		else
		{
			// Reaching the end empties the buffer and rewinds, so the data can be read only once.
			position = -1;
			buffer.clear();
			return -1;
		}
	}
}
