/*
 * Reads and writes a SEQUENCE (0x30) of two time values. Parsing can resume after a partial read.
 */
package crypto;

public class PairSequenceCodec extends BerReader
{
	public Asn1TimeValue first = new Asn1TimeValue();

	public Asn1TimeValue second = new Asn1TimeValue();

	@Override
	public int parseBody( byte[] data, int pos )
	{
		pos = first.readValue( data, pos );
		if( !first.done )
			return pos;

		pos = second.readValue( data, pos );
		if( !second.done )
			return pos;

		return readEoc( data, pos );
	}

	@Override
	public void encodeTo( BerNode packet )
	{
		BerNode out = new BerNode();
		Asn1TimeValue obj;

		obj = first;
		// Each value goes through Base64Utils.nullToEmpty and is written under its own tag.
		out.writeTagged( Base64Utils.nullToEmpty( obj.value ), obj.tag );
		obj = second;
		out.writeTagged( Base64Utils.nullToEmpty( obj.value ), obj.tag );

		out.tag = tag;
		packet.writeRaw( out.build() );
	}

	public PairSequenceCodec()
	{
		super();
		tag = 0x30;
	}

}
