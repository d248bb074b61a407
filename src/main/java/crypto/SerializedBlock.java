/*
 * A packet whose payload is two 32-bit integers and optional trailing bytes; encode builds that
 * payload and fixes major at 7 before the base encoding, and decode reverses it.
 */
package crypto;

public class SerializedBlock extends PacketHeader
{
    public int version=0;
    public int flags2=0;
    public byte[] extraBytes=null;

    @Override
    public byte[] encode()
    {
        ByteBufferStream buf=new ByteBufferStream();
        buf.putInt32(version);
        buf.putInt32(flags2);
        if(extraBytes != null)
            buf.writeBytes(extraBytes);
        major=7;
        payload=buf.toByteArray();
        return super.encode();
    }

    @Override
    public void decode(byte[] msgBody)
    {
        super.decode(msgBody);
        ByteBufferStream buf=new ByteBufferStream(payload);
        version=buf.readInt32();
        flags2=buf.readInt32();
        // With no bytes left, extraBytes keeps its earlier value.
        if(buf.remaining()>0)
            extraBytes=buf.readRemaining();
    }
}
// End of SerializedBlock.java
