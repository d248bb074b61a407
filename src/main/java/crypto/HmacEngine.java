/*
 * Computes a keyed MAC through the JCA Mac class for a named algorithm, recording a bit length
 * chosen from the ending of the algorithm name. The key is set by setData, and the Mac is
 * initialised lazily on the first update2 or in finalDigest. finalDigest clears the initialised
 * flag, so the next message starts over with the same key.
 */
package crypto;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacEngine extends DataHolder
{
  public String algorithm;
  
  public boolean initialized;
  public Mac mac=null;
  public Key macKey=null;

  public HmacEngine(String algorithm) throws TlsException
  {
    // Stays -1 when the name is empty or matches none of the endings below, and is stored in the
    // inherited count.
    int bits=-1;
    this.algorithm=algorithm;
    initialized=false;
    if(!Base64Utils.isEmpty(algorithm))
    {
      if(algorithm.endsWith(TripleFormatter.formatTripleSixth(101,4,65)))
        bits=160;
      else if(algorithm.endsWith(TripleFormatter.formatTripleSixth(105,6,11)))
        bits=256;
      else if(algorithm.endsWith(TripleFormatter.formatTripleSixth(111,6,28)))
        bits=224;
      else if(algorithm.endsWith(TripleFormatter.formatTripleSixth(117,6,99)))
        bits=384;
      else if(algorithm.endsWith(TripleFormatter.formatTripleSixth(123,6,125)))
        bits=512;
      else if(algorithm.endsWith(TripleFormatter.formatTripleSixth(129,3,28)))
        bits=128;
    }
    count=bits;
    reset();
  }

	//---------------------------------------------------------------------------------------
	@Override
	public void reset() throws TlsException
	{
	  try {
	    mac=Mac.getInstance(algorithm,TripleFormatter.formatTripleSixth(95,6,74));
	  }
	  catch(Exception e) {
	    throw new TlsException(e.getMessage());
	  }
	  initialized=false;
	}
	
	//---------------------------------------------------------------------------------------
  @Override
  public void setData(byte[] key) throws TlsException
  {
    // Changing the key is refused once data has been fed, because the Mac was already initialised
    // with the previous key.
    if(initialized)
      throw new TlsException(TripleFormatter.formatTripleSixth(57,38,58));
    macKey=new SecretKeySpec(key,algorithm);
  }
  
  //---------------------------------------------------------------------------------------
  // The MAC is initialised with the key on the first update
  @Override
  public void update2(byte[] data, int offset, int length) throws TlsException
  {
    if(initialized == true) {
      mac.update(data,offset,length);
    }
    else {
      initialized=true;

      try {
        mac.init(macKey);
        mac.update(data,offset,length);
      }
      catch(Exception e) {
        throw new TlsException(e.getMessage());
      }
    }
  }
  
	//---------------------------------------------------------------------------------------
	@Override
	public byte[] finalDigest() throws TlsException
	{
		// With no update2 call the Mac is initialised here, so a MAC over empty input still works;
		// setData must have run first.
		if(!initialized) {
		  try {
		    mac.init(macKey);
		  }
		  catch(Exception e) {
		    throw new TlsException(e.getMessage());
		  }
		}
		initialized=false;
    return mac.doFinal();
	}  
}
// End of HmacEngine.java
