/*
 * Reads and writes a constructed element with tag 0x30 holding a prefix part, an octet string and
 * an optional integer. Decoding can stop early when a part is not yet done and picks up with the
 * same child decoders, which keep their progress, on a later call.
 */
package crypto;

public class FramedCodec extends BerReader {
	public SequenceWithPairAlt prefixDecoder = new SequenceWithPairAlt();
	public OctetString bodyDecoder = new OctetString();
	public IntField flagCodec = new IntField();
	/**
	 * Set once the byte after the octet string has been inspected, so a resumed call does not
	 * decide again.
	 */
	public boolean flagResolved = false;

	public FramedCodec() {
		this.tag = 0x30;
	}

	// Decoder
	@Override
	public int parseBody(byte[] content, int position) {
		position = prefixDecoder.readValue(content, position);
		if (!prefixDecoder.done) {
			return position;
		}
		position = bodyDecoder.readValue(content, position);
		if (!bodyDecoder.done) {
			return position;
		}
		if (!flagResolved) {
			// If the input ends right after the octet string, returns without deciding so a later
			// call can.
			if (position >= content.length) {
				return position;
			}
			// The integer counts as present only when the next byte is tag 2; any other byte skips
			// it and goes on to readEoc.
			flagCodec.definite = (content[position] & 0xFF) == 2;
			flagResolved = true;
		}
		if (flagCodec.definite) {
			position = flagCodec.readValue(content, position);
			if (!flagCodec.done) {
				return position;
			}
		}
		return readEoc(content, position);
	}

	// Encoder
	@Override
	public void encodeTo(BerNode segment) throws ValidationException {
		// Children are encoded into a separate node first so their combined bytes can be written
		// under this tag.
		BerNode bodyData = new BerNode();
		prefixDecoder.encodeTo(bodyData);
		bodyDecoder.encodeTo(bodyData);
		if (flagCodec.definite) {
			flagCodec.encodeTo(bodyData);
		}
		segment.writeRaw(bodyData.toBytes(), tag);
	}
}
