/*
 * Reads and writes a SEQUENCE (0x30) of three integer fields in fixed order.
 */
package crypto;

public class TripleSequenceCodec extends BerReader
{
	public IntField2 first = new IntField2();
	
	public IntField2 second = new IntField2();
	
	public IntField2 third = new IntField2();
	 
	public TripleSequenceCodec()
	{
		super();
		tag = 0x30;
	}

	@Override
	public int parseBody( byte[] data, int pos )
	{
		// Each field must finish before the next is read. An incomplete field returns the current
		// position so the caller can resume.
		pos = first.readValue(data, pos);
		if( !first.done )
			return pos;

		pos = second.readValue(data, pos);
		if( !second.done )
			return pos;

		pos = third.readValue(data, pos);
		if( !third.done )
			return pos;
		
		return readEoc( data, pos );
	}

	@Override
	public void encodeTo( BerNode packet ) throws ProtocolException
	{
		BerNode out = new BerNode();

		first.encodeTo( out );
		second.encodeTo( out );
		third.encodeTo( out );

		out.tag = tag;
		// The three encoded fields are wrapped as one element under this sequence's tag.
		packet.writeRaw( out.build() );
	}


}
