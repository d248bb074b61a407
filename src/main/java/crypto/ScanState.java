/*
 * Groups a KeyContainer with two ByteBuffers and keeps the scan position in the container's
 * typeCode field. reset clears all three and sets the position to 0. copyFrom and append copy only
 * into the container and leave both buffers untouched.
 */
package crypto;

public class ScanState extends AeadBase
{
	public KeyContainer primary = new KeyContainer();
	public ByteBuffer secondary = new ByteBuffer();
	public ByteBuffer tertiary = new ByteBuffer();
	
	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
	
	public boolean isEmpty()
	{
		return !this.primary.hasFullKeyPair() && !this.primary.hasThirdPart();
	}
	
	public boolean isSettled()
	{
		return !this.primary.hasThirdPart();
	}
	
	public void reset()
	{
		this.primary.reset();
		this.secondary.clear();
		this.tertiary.clear();
		this.setPosition(0);
	}
	
	public void setPosition(int newPosition)
	{
		this.primary.typeCode = newPosition;
	}
	
	public void flushSecondary()
	{
		this.secondary.flush();
		this.tertiary.flush();
	}
	
	public int getPosition()
	{
		return this.primary.typeCode;
	}
	
	public void append(KeyContainer keyContainer, boolean sealCrossRef)
	{
		this.primary.copyFrom(keyContainer, sealCrossRef);
	}
	
	public void copyFrom(ScanState other)
	{
		this.primary.copyFrom(other.primary, false);
	}
}
