/*
 * Decodes and encodes a SEQUENCE (tag 0x30) of an OID header followed by an optional value under
 * tag 0xA0. parseBody reads the header, decides whether a value follows, decodes it with the codec
 * that the OID selects, then reads the end-of-contents marker. encodeTo writes the OID and, only
 * when a value was present, its content.
 */
package crypto;

/**
 * Pairs an OID with a value whose decoder is chosen
 * by that OID.
 */
public class Asn1Element extends BerReader{
	
	public ResultDefaults header = new ResultDefaults();
	/**
	 * content.definite doubles as the value-present flag: parseBody clears it when no value
	 * follows, and encodeTo then leaves the value out.
	 */
	public ChainedCodec2 content = new ChainedCodec2(0xA0);
	
	@Override
	public int parseBody(byte[] contentData, int offset) {
		offset = header.parseValue(contentData, offset);
		if(header.done == false)
			return offset;
		
		// In the definite form, e.g. sequence length 11 with an OID of 2 header bytes and 9
		// content bytes, 2 + 9 >= 11 leaves no value.
		if(indefinite){//an end-of-contents marker right after the OID means there is no value
			// With fewer than two bytes left the marker check cannot be made, so the offset
			// reached so far is returned.
			if((offset + 1) >= contentData.length)
				return offset;
			if(readUnsignedByte(contentData, offset) == 0 && readUnsignedByte(contentData, offset+1) == 0)
				content.definite = false;
		}else if((header.headerLength + header.length) >= length)
			content.definite = false;//no bytes left for a value
		if(content.definite){
			// An OID outside the six listed throws ValidationException 224 with the OID appended
			// to the message.
			if(this.header.oid.equals(StringConstants.stringConstant26)){
				offset = content.decodeWith(contentData, offset, new BerSequenceFixed());
			}
			else if(this.header.oid.equals(StringConstants.stringConstant27))
				offset = content.decodeWith(contentData, offset, new OptionalTaggedSequenceCodec());
			else if(this.header.oid.equals(StringConstants.stringConstant25))
				offset = content.decodeWith(contentData, offset, new ChunkedDecoder());
			else if(this.header.oid.equals(StringConstants.stringConstant30))
				offset = content.decodeWith(contentData, offset, new ChainedCodec());
			else if(this.header.oid.equals(StringConstants.stringConstant28))
				offset = content.decodeWith(contentData, offset, new CompositeCodec());
			else if(this.header.oid.equals(StringConstants.stringConstant46))
				offset = content.decodeWith(contentData, offset, new SkipCounter());
			else
				throw new ValidationException(224, 
						TripleFormatter.formatTripleSixteenth(298, 44, 79) + this.header.oid);
		}
		// A value that has not finished decoding stops the parse here, before the end-of-contents
		// read.
		if(content.definite){
			if(content.done == false)
				return offset;
		}
		return readEoc(contentData, offset);
	}
	
	@Override
	public void encodeTo(BerNode sibling) throws ValidationException {
		BerNode tmpSiblingScope = new BerNode();
		tmpSiblingScope.writeOid(header.oid);
		if(content.definite)
			content.encodeTo(tmpSiblingScope);
		
		tmpSiblingScope.tag = tag;
		sibling.writeBytes(tmpSiblingScope.toBytes());
	}
	
	public Asn1Element() {
		tag = 0x30;
	}

	public Asn1Element(Tagged t) {
		this();
	}
}
