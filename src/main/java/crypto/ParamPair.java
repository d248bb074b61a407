package crypto;

import java.util.Arrays;

public class ParamPair extends AeadBase
{
	public ByteBuffer first = new ByteBuffer();

	public ByteBuffer second = new ByteBuffer();

	public int version = 2;
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	@Override
	public boolean equals(Object o)
	{
		// Equal when both buffers hold the same bytes and versions match; hashCode is derived
		// from the same contents, so equal pairs hash alike.
		if (o instanceof ParamPair)
		{
			ParamPair pp = (ParamPair )o;
			return pp.first.contentEquals(first.toBytes( )) && pp.second.contentEquals( second.toBytes() ) && pp.version == version;			
		}
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		int h = Arrays.hashCode(first.toBytes());
		h = 31 * h + Arrays.hashCode(second.toBytes());
		return 31 * h + version;
	}
}
