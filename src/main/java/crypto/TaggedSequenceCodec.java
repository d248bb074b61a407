/*
 * Parses and writes a 0x30 sequence of an OID, an optional 0x01-tagged element and an octet
 * string.
 */
package crypto;

public class TaggedSequenceCodec extends BerReader {

	public OidValue		 	   header;
	public BerReader	 	   flagged;
	public OctetString		   trailer;
	public boolean	 	   flagRead=false;

	public TaggedSequenceCodec() {
		header	= new OidValue();
		flagged= new BerReader();
		trailer	= new OctetString();
		tag		=0x30;
		flagged.tag=0x01;
	}

	@Override
	public int parseBody(byte[] b, int offset) {
		offset = header.readValue(b, offset);
		if (!header.done)
			return offset;
		// The byte after the OID is peeked once. If it is 0x01, the flagged element is read;
		// otherwise that element counts as absent. flagRead keeps this choice across calls, and
		// when no byte is there yet the method returns to wait.
		if (!flagRead) {
			if (offset>=b.length)
				return offset;
			if ((b[offset]&0xff)== 0x01) {
				flagged.definite=true;
			} else
				flagged.definite=false;

			flagRead=true;
		}

		if (flagged.definite)
			offset = flagged.readValue(b, offset);

		offset = trailer.readValue(b, offset);
		if (!trailer.done)
			return offset;
		offset = readEoc(b, offset);
		return offset;
	}


	@Override
	public void encodeTo(BerNode out) throws ProtocolException{
		BerNode bn	= new BerNode();

		header.encodeTo(bn);
		// The flagged element is written only when it was present, matching what parsing accepted.
		if (flagged.definite)
			flagged.encodeTo(bn);
		trailer.encodeTo(bn);

		bn.tag=tag;
		out.write(bn.toByteArray());
	}

}
