/*
 * BER element with tag 48 holding three fields parsed strictly in order, followed by an
 * end-of-contents read; encoding writes the same three fields into a nested node and wraps its
 * bytes under the tag.
 */
package crypto;

public class BlockCodec
extends BerReader
{
	public ThreeStageCodec lengthCoder = new ThreeStageCodec();
	public SequenceHolder middleCoder = new SequenceHolder();
	public BytesValue tailCoder = new BytesValue();
	public int parseBody(byte[] content, int start)
	{
		// Each reader sets done only once its field is whole; otherwise parsing stops here and
		// returns the offset reached, leaving later fields unread.
		start = lengthCoder.readValue(content, start);
		if (!lengthCoder.done)
		{
			return start;
		}
		start = middleCoder.readValue(content, start);
		if (!middleCoder.done)
		{
			return start;
		}
		start = tailCoder.readValue(content, start);
		if (!tailCoder.done)
		{
			return start;
		}
		return readEoc(content, start);
	}
	public BlockCodec()
	{
		tag = 48;
	}
	public void encodeTo(BerNode out)
		throws ValidationException
	{
		BerNode node = new BerNode();
		lengthCoder.encodeTo(node);
		middleCoder.encodeTo(node);
		// The tail is written as its raw contents under its own tag rather than through an
		// encodeTo call.
		node.writeBytes(tailCoder.contents, tailCoder.tag);
		out.writeRaw(node.toBytes(), tag);
		return;
	}
}
