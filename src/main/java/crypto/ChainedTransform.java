/*
 * Reads and writes a BER constructed element with tag 48 (0x30, the universal SEQUENCE tag) that
 * holds a BaseRecordImpl followed by an Asn1SetElement.
 */
package crypto;

public class ChainedTransform extends BerReader
{
	public BaseRecordImpl baseRecord = new BaseRecordImpl();
	public Asn1SetElement setElement = new Asn1SetElement();

	public ChainedTransform() { tag = 48; }
	
	@Override
	public int parseBody(byte[] buffer, int pos) 
	{
		// Each stage runs only after the previous one reports done; otherwise the position reached
		// so far is returned. The end-of-contents read follows the second element.
		int newPos = baseRecord.readValue(buffer, pos);

		if(baseRecord.done)
			newPos = setElement.readValue(buffer, newPos);
		else return newPos;

		if(setElement.done)
			return readEoc(buffer, newPos);
		return newPos;
	}
	
	@Override
	public void encodeTo(BerNode out) throws ValidationException 
	{
		// Both members are encoded into a fresh node so their combined bytes can be wrapped under
		// this element's tag.
		BerNode inner = new BerNode();
		baseRecord.encodeTo(inner);
		setElement.encodeTo(inner);
		out.writeRaw(inner.toBytes(), tag);
	}
}
