/*
 * An 8-byte-block feedback-mode cipher whose block step runs DesKeySchedule.cryptBlock on counter,
 * using a 32-word schedule expanded from the key.
 */
package crypto;

public class XteaCipher extends FeedbackModeCipher2
{
    public int[] key=new int[32];

    public XteaCipher(byte[] key, byte[] iv, int unitBits, int bufferSize, int mode)
    {
        super(iv,8,8,unitBits,bufferSize,mode);
        DesKeySchedule.expandKey(key,0,this.key);
        finished=true;
    }

    @Override
    public void encryptBlock() throws Exception
    {
        DesKeySchedule.cryptBlock(counter,key);
    }
}
// End of XteaCipher.java
