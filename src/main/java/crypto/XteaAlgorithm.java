/*
 * Hmac subclass that is set up only by the arguments its constructor passes to Hmac.
 */
package crypto;

public class XteaAlgorithm extends Hmac 
{

        public XteaAlgorithm() throws TlsException 
        {
                super(ChallengeUtil.xorDecode("", 0 , 6, 0x69), null);
        }	



}
