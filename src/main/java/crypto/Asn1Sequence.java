/*
 * Decodes and encodes a SEQUENCE whose leading integer selects an optional second element: 0 adds
 * firstElement, 2 adds secondElement, and any other value adds neither. thirdElement and
 * trailingElement always follow. Each step returns early with the current offset if its field has
 * not finished.
 */
package crypto;

/**
 * Sequence whose second element depends on the kind
 * given in its header.
 */
public class Asn1Sequence extends BerReader {
	
	public TransferConfig headerField = new TransferConfig();
	public PairCodec2 firstElement = new PairCodec2();
	public Config128 secondElement = new Config128();
	public ValueField thirdElement = new ValueField();
	public SessionHelper trailingElement = new SessionHelper();
		
	@Override
	public int parseBody(byte[] contentData, int offset) {
		offset = headerField.parseValue(contentData, offset);
		if(headerField.done == false)
			return offset;
		// E.g. a header value of 1 goes straight from the header to thirdElement.
		if(headerField.value == 0)
			{ offset = firstElement.parseValue(contentData, offset); if(firstElement.done == false) return offset; }
		else if(headerField.value == 2)
			{ offset = secondElement.parseValue(contentData, offset); if(secondElement.done == false) return offset; }
		offset = thirdElement.parseValue(contentData, offset);
		if(thirdElement.done == false) return offset;
		offset = trailingElement.parseValue(contentData, offset);
		if(trailingElement.done == false) return offset;
		return readEoc(contentData, offset);
	}
	
	@Override
	public void encodeTo(BerNode parent) throws ValidationException {
		BerNode tmpSiblingScope = new BerNode();
		tmpSiblingScope.writeIntWithTag(headerField.value, headerField.tag);
		// Encoding follows the same choice as parsing; secondElement and trailingElement are
		// written as their raw contents under their own tags instead of through encodeTo.
		if(headerField.value == 0)
			firstElement.encodeTo(tmpSiblingScope);
		else if(headerField.value == 2)
			tmpSiblingScope.writeTagged(secondElement.contents, secondElement.tag);
		thirdElement.encodeTo(tmpSiblingScope);
		tmpSiblingScope.writeTagged(trailingElement.contents, trailingElement.tag);
		tmpSiblingScope.tag = tag;
		parent.writeBytes(tmpSiblingScope.toBytes());
	}
	
	public Asn1Sequence() {
		tag = 0x30;
	}
	
}
