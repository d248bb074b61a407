/*
 * Decodes and encodes a 0x30 sequence of a header, a flagged stream and a trailer, with an
 * optional cached encoding that overrides them.
 */
package crypto;

public class CachedSequenceCodec extends BerReader {

	public BranchFilterChain   header; 
	public BerSequenceStream   flagged;
	public BytesValue		 	   trailer;
	public byte[]		 	   cachedEncoding=null;
	
	public CachedSequenceCodec() {
		header	= new BranchFilterChain();
		flagged 	= new BerSequenceStream();
		trailer 	= new BytesValue();
		tag=0x30;
	}

	@Override
	public int parseBody(byte[] b, int offset) {
		// When a part is not yet done, parsing returns the offset reached so far; the
		// end-of-contents marker is read only after all three parts are done.
		offset = header.readValue(b, offset);
		if (!header.done)
			return offset;
		offset = flagged.readValue(b, offset);
		if (!flagged.done)
			return offset;
		offset = trailer.readValue(b, offset);
		if (!trailer.done)
			return offset;
		offset = readEoc(b, offset);
		return offset;
	}


	@Override
	public void encodeTo(BerNode out) throws ProtocolException {
        // A set cachedEncoding is written unchanged and the fields are ignored; otherwise the
        // three parts are wrapped under this tag.
        if (cachedEncoding != null)
        	out.write(cachedEncoding);
        else {
        	BerNode bn	= new BerNode();
        	header.encodeTo(bn);
        	flagged.encodeTo(bn);
        	// The trailer goes out from its raw contents and tag, not through its own encodeTo.
        	bn.writeContents(trailer.contents, trailer.tag);
        	bn.tag=tag;
        	out.write(bn.toByteArray());
        }
	}

}
