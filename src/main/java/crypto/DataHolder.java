/*
 * Stores a byte array; setData keeps a clone, so later changes to the caller's array do not reach
 * it.
 */
package crypto;

public abstract class DataHolder extends StreamDigest
{
	public byte[] data = new byte[0];

	public void setData(byte[] value) throws TlsException 
	{
		this.data = ((byte[])value.clone());
	}
}
