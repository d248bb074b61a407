/*
 * BER element with tag 48 holding two fields parsed in order; parsing stops at the first
 * incomplete field, returning its offset, and otherwise ends with an end-of-contents read.
 */
package crypto;

public class PairCodec2
extends BerReader
{
	public ByteAccumulator lengthCoder = new ByteAccumulator();
	public ChunkFilter valueCoder = new ChunkFilter();
	public int parseBody(byte[] content, int start)
	{
		start = lengthCoder.readValue(content, start);
		if (!lengthCoder.done)
		{
			return start;
		}
		start = valueCoder.readValue(content, start);
		if (!valueCoder.done)
		{
			return start;
		}
		return readEoc(content, start);
	}
	public PairCodec2()
	{
		tag = 48;
	}
	public void encodeTo(BerNode out)
		throws ValidationException
	{
		BerNode node = new BerNode();
		lengthCoder.encodeTo(node);
		valueCoder.encodeTo(node);
		// The tag is set on the nested node itself, and its bytes go to out unwrapped.
		node.tag = tag;
		out.write(node.toBytes());
		return;
	}
}
