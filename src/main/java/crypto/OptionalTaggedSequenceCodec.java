/*
 * Reads and writes a BER SEQUENCE (tag 48) of version, algorithm, parameters, optional [0] and [1]
 * parts, and a payload. parseBody can resume: it returns early whenever a part is incomplete, and
 * the caller calls again with more data. Presence of each optional part is recorded in its
 * definite field.
 */
package crypto;

public class OptionalTaggedSequenceCodec extends BerReader
{
	public TransferConfig version = new TransferConfig();

	public ListNode algorithm = new ListNode();

	public Asn1Element parameters = new Asn1Element();
	
	public DerSequence optionalTag160 = new DerSequence();

	public DeferredFlushBuffer optionalTag161 = new DeferredFlushBuffer();

	public PayloadElement payload = new PayloadElement();

	public boolean tag160Seen = false;

	public boolean tag161Seen = false;
	
	public OptionalTaggedSequenceCodec()
	{
		super();
		tag = 48;
		optionalTag160.tag = 160;
		// The [1] part starts out absent until parsing or a caller marks it present.
		optionalTag161.definite = false;
	}

	public OptionalTaggedSequenceCodec(Tagged t)
	{
		super();
		parameters = new Asn1Element( t );
		
		tag = 48;
		optionalTag160.tag = 160;
		optionalTag161.definite = false;
	}

	@Override
	public int parseBody(byte[] data, int pos)
	{
		// parse components in order; if a component is not done, return its
		// position
		pos = version.readValue(data, pos);
		if( !version.done )
			return pos;

		pos = algorithm.readValue(data, pos);
		if( !algorithm.done )
			return pos;

		pos = parameters.readValue(data, pos);
		if( !parameters.done )
			return pos;

		// The check happens once per instance. If no byte is available yet, tag160Seen stays false
		// and the next call checks again.
		if( !tag160Seen )
		{
			// first time we're parsing, determine if tag is present
			if( pos >= data.length )
				return pos;

			// 160 is 0xA0, the context-specific constructed tag [0].
			if( (data[pos] & 0xff) == 160 )
				optionalTag160.definite = true;
			else
				optionalTag160.definite = false;

			tag160Seen = true;
		}

		if( optionalTag160.definite )
		{
			pos = optionalTag160.readValue(data, pos);
			if( !optionalTag160.done )
				return pos;
		}

		if( !tag161Seen )
		{
			// first time we're parsing, determine if tag is present
			if( pos >= data.length )
				return pos;

			// 161 is 0xA1, the context-specific constructed tag [1].
			if( (data[pos] & 0xff) == 161 )
				optionalTag161.definite = true;
			else
				optionalTag161.definite = false;

			tag161Seen = true;
		}

		if( optionalTag161.definite )
		{
			pos = optionalTag161.readValue(data, pos);
			if( !optionalTag161.done )
				return pos;
		}

		pos = payload.readValue(data, pos);
		if( !payload.done )
			return pos;

		// Once every part is done, readEoc finishes the sequence.
		return readEoc(data, pos);
	}

	@Override
	public void encodeTo( BerNode packet ) throws ProtocolException
	{
		BerNode out = new BerNode();

		// Encoding always writes version 1, whatever was parsed, and it overwrites the field.
		version.value = 1;
		out.writeIntWithTag( version.value , version.tag );
		algorithm.encodeTo(out);
		parameters.encodeTo(out);

		if( optionalTag160.definite )
		{
			optionalTag160.tag = 160;
			optionalTag160.encodeTo( out );
		}

		if( optionalTag161.definite )
		{
			optionalTag161.tag = 161;
			// The [1] part is written from its raw contents under tag 161, not through its own
			// encodeTo.
			out.writeTagged( optionalTag161.contents , optionalTag161.tag);
		}

		payload.encodeTo(out);

		out.tag = tag;
		// The children are collected in out and then appended to packet as one element with this
		// sequence's tag.
		packet.writeRaw(out.build());
	}
}
