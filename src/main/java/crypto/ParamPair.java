package crypto;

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
		// Equal when both buffers hold the same bytes and versions match; hashCode stays the
		// identity hash, so equal pairs can hash differently.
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
		return super.hashCode();
	}
}
