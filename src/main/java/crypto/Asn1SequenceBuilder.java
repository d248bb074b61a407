/*
 * Collects TaggedSequenceCodec items as filters and encodes them, in list order, inside one
 * SEQUENCE with tag 0x30.
 */
package crypto;

public class Asn1SequenceBuilder extends FilterChain {

	public Asn1SequenceBuilder() {
		tag = 0x30;
	}

	@Override
	public BerReader createFilter() {
		return new TaggedSequenceCodec();
	}

	@Override
	public void encodeTo(BerNode berNode) throws ValidationException {
		BerNode sequence = new BerNode();
		for(int i=0; i<filters.size(); i++){
			// A filter of any other type throws ValidationException 222 before anything is written
			// to berNode.
			if(filters.get(i) instanceof TaggedSequenceCodec == false)
				throw new ValidationException(222, 
						TripleFormatter.formatTripleSixteenth(729, 36, 50));
			((TaggedSequenceCodec)filters.get(i)).encodeTo(sequence);
		}
		sequence.tag = tag;
		berNode.writeBytes(sequence.toBytes());
	}
}
