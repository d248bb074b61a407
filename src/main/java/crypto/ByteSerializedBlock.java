/*
 * Carries a raw byte array as a PacketHeader payload. encode sets major to 6 and the payload
 * before the superclass encodes. decode reverses this by reading the rest of the payload.
 */
package crypto;

public class ByteSerializedBlock extends PacketHeader
{
	public byte[] encodedData = null;

	@Override
	public byte[] encode()
	{
		ByteBufferStream stream = new ByteBufferStream();
		stream.writeBytes(encodedData);
		major = 6;
		payload = stream.toByteArray();

		return (super.encode());
	}

	@Override
	public void decode(byte[] arg)
	{
		super.decode(arg);
		encodedData = new ByteBufferStream(payload).readRemaining();
	}
}
