/*
 * Wraps and unwraps key bytes with the 8-byte-block key-wrap scheme over AES. It uses a JCE Cipher
 * when CipherSettings.providerSet is true, and otherwise runs an AesEngine by hand. Wrapping
 * prepends the fixed 0xA6 check value and mixes it over six passes. Unwrapping runs the passes
 * backwards and throws if that value does not come back.
 */
package crypto;

import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KeyWrapper
{
    /**
     * The check block placed in front of the key on wrap and compared byte by byte after unwrap.
     */
    public static final byte[] defaultIv={(byte)0xA6,(byte)0xA6,(byte)0xA6,(byte)0xA6,(byte)0xA6,(byte)0xA6,(byte)0xA6,(byte)0xA6};
    public Cipher cipher;

    public byte[] encrypt(byte[] kek, byte[] key, int offset, int length) throws Exception
    {
        if(CipherSettings.providerSet)
            return processJce(kek,null,key,offset,length,true);

        byte[] temp=defaultIv;
        // Input must be at least two 8-byte blocks and a whole number of blocks; a 16-byte key,
        // for example, becomes 24 bytes.
        if(length < 16 || length % 8 != 0 || temp.length != 8)
            throw new TlsException(StringLookup.encodeSpan(0,15,110));

        // The AES key, in CipherBase's crossed terms (the key goes in through setIv and the
        // forward cipher comes from createDecryptor), run block by block.
        CipherBase cipher=new AesEngine();
        cipher.version=1;
        cipher.mode=2;
        cipher.setIv(kek);
        CipherEngine processor=cipher.createDecryptor();
        byte[] result=new byte[length+8];
        byte[] t=new byte[16];
        int n=length/8;
        System.arraycopy(temp,0,result,0,8);
        System.arraycopy(key,offset,result,8,length);
        // Six passes run over n blocks. Each step encrypts the check block joined with block i,
        // then XORs the step number n*j+i, big-endian, into the upper half. For a 16-byte key n is
        // 2, so the steps run from 1 to 12.
        for(int j=0; j<=5; j++)
        {
            for(int i=1; i<=n; i++)
            {
                System.arraycopy(result,0,t,0,8);
                System.arraycopy(result,i*8,t,8,8);
                processor.process(t,0,16,t,0);
                writeLongBigEndian(n*j+i,result,0);
                for(int k=0; k<8; k++)
                {
                    result[k]=(byte)(result[k]^t[k]);
                }
                System.arraycopy(t,8,result,i*8,8);
            }
        }
        return result;
    }

    public byte[] decrypt(byte[] kek, byte[] wrapped, int offset, int length) throws Exception
    {
        if(CipherSettings.providerSet)
            return processJce(kek,null,wrapped,offset,length,false);

        byte[] temp=defaultIv;
        if(length < 16 || length % 8 != 0 || temp.length != 8)
            throw new TlsException(StringLookup.encodeSpan(15,15,72));

        CipherBase cipher=new AesEngine();
        cipher.version=1;
        cipher.mode=2;
        cipher.setIv(kek);
        CipherEngine processor=cipher.createEncryptor();
        byte[] result=new byte[length-8];
        byte[] t=new byte[8];
        byte[] t2=new byte[16];
        int n=length/8;   // 8-byte blocks in wrapped array
        n--;              // 8-byte blocks in plain array
        System.arraycopy(wrapped,offset,t,0,8);
        System.arraycopy(wrapped,8+offset,result,0,length-8);
        // Passes and blocks run in reverse of encrypt, undoing the step XOR before each block is
        // decrypted, so the same step numbers are used in descending order.
        for(int j=5; j >= 0; j--)
        {
            for(int i=n; i>0; i--)
            {
                writeLongBigEndian(n*j+i,t2,0);
                for(int k=0; k<8; k++)
                {
                    t2[k]=(byte)(t2[k]^t[k]);
                }
                System.arraycopy(result,(i-1)*8,t2,8,8);
                processor.process(t2,0,16,t2,0);
                System.arraycopy(t2,0,t,0,8);
                System.arraycopy(t2,8,result,(i-1)*8,8);
            }
        }
        // After all passes t must equal defaultIv again; a wrong key or altered data leaves a
        // different value, and the unwrap is rejected.
        for(int i=0; i<8; i++)
        {
            if(temp[i] != t[i])
                throw new TlsException(StringLookup.encodeSpan(30,23,31));
        }
        return result;
    }

    public final byte[] processJce(byte[] key, byte[] iv, byte[] data, int offset, int length, boolean encrypt) throws TlsException
    {
        // An IV may be omitted or must equal the default check value; the calls in this class pass
        // null.
        if(iv != null && iv.length != 0 && !Arrays.equals(defaultIv,iv))
            throw new ValidationException(StringLookup.encodeSpan(53,35,85));
        try
        {
            // The Cipher is created once and kept in the field, then re-initialised on each call.
            if(cipher==null)
                cipher=Cipher.getInstance(StringLookup.encodeSpan(88,5,53),StringLookup.encodeSpan(93,6,6));
            Key secret=new SecretKeySpec(key,StringLookup.encodeSpan(99,3,59));
            if(encrypt)
            {
                Key keyToWrap=new SecretKeySpec(data,offset,length,StringLookup.encodeSpan(102,3,124));
                cipher.init(Cipher.WRAP_MODE,secret);
                return cipher.wrap(keyToWrap);
            }
            // unwrap takes a whole array, so a sub-range is first copied into an array of exactly
            // length bytes.
            if(offset != 0 || data.length != length)
            {
                byte[] temp=new byte[length];
                System.arraycopy(data,offset,temp,0,length);
                data=temp;
            }
            cipher.init(Cipher.UNWRAP_MODE,secret);
            Key key2=cipher.unwrap(data,StringLookup.encodeSpan(105,3,3),Cipher.SECRET_KEY);
            return key2.getEncoded();
        }
        catch(Exception e)
        {
            throw new TlsException(e.getMessage());
        }
    }

    public static void writeLongBigEndian(long l, byte[] bytes, int offset)
    {
        // Writes the low byte last, at offset+7, so 1 becomes seven zero bytes followed by 0x01.
        for(int i=7; i>=0; i--)
        {
            bytes[offset+i]=(byte)(l & 0xFF);
            l>>>=8;
        }
    }
}
// End of KeyWrapper.java
