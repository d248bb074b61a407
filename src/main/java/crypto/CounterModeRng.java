/*
 * Generates pseudorandom key bytes from an internal value V (keyState). Each request hashes a copy
 * of V that is stepped by one per output block, then moves V forward by adding a hash of V, a
 * second derived value (macKey) and the generation counter. process seeds the generator from
 * SecureRandom on first use and then hands off to fillRandom. reseed uses the hash-based expansion
 * in derive to rebuild keyState and then macKey. fillRandom reseeds on its own once blockCounter
 * passes 2^48 or reseedPending is set.
 */
package crypto;

import java.security.SecureRandom;

public class CounterModeRng extends BlockProcessor
{
    public static final byte[] zeroMarker = new byte[]{0};
    public static final byte[] oneMarker = new byte[]{1};
    public byte[] keyState;
    public byte[] macKey;
    public SecureRandom random = null;
    public StreamDigest hash = null;
    /**
     * Bit length of the keyState and macKey values that derive returns; 440 bits gives 55 bytes.
     */
    public int outputBits = 440;
    /**
     * Number of fresh SecureRandom bytes used as the first seed and as each reseed salt.
     */
    public int saltLength = 32;
    public byte[] personalization = null;
    public byte[] nonce = null;
    public boolean reseedPending = false;
    public long blockCounter = 0;

    public CounterModeRng() throws TlsException 
    {
        super();

        // The digest stored here is the one every later hashing step in this class uses.
        hash = SslUtil.lookupCipher(ChallengeUtil.xorDecode("", 0 , 6, 0x71));
    }

    @Override
    public void process(byte[] key) 
    {
        // An empty key needs no output, so seeding is skipped as well.
        if (key.length==0)
            return ;

        try {

            //Seed on first use
            if(random == null)
            {
                random = new SecureRandom();
                byte[] s = randomBytes();
                // The random seed is derive's first input, with personalization and nonce as the
                // next two.
                reseed(s, personalization, nonce, null);
            }


            fillRandom(key, null);


        }catch (Exception ex) {
            // Any failure, checked or not, is rethrown as a ValidationException that keeps only
            // the message.
            throw new ValidationException(ex.getMessage());

        }

    }





    /*****
     * Generate the bytes needed to fill a key
     * @throws TlsException 
     *****/

    public final void fillRandom(byte[] key, byte[] additionalData) throws TlsException {

        // Limits a single request to 512*1024 bits, which is 65536 bytes.
        if ((key.length * 8) > 512 * 1024 )
        {
            throw new TlsException(ChallengeUtil.xorDecode("", 99, 19, 0x1b));
        }


        // (1L<<24)*(1L<<24) is 2^48, so a reseed comes after that many generations or whenever one
        // is flagged.
        if (blockCounter > (1L<<24) * (1L<<24) || reseedPending)
        {
            byte[] s = new byte[saltLength];
            random.nextBytes(s);
            reseed(oneMarker, keyState, s, additionalData);

        }

        byte[] h2 = new byte[1];

        //Update V
        if(additionalData != null)
        {
            h2[0] = 2;
            //Update V
            hash.reset();
            hash.update2(h2, 0, 1);
            hash.update2(keyState, 0, keyState.length);
            hash.finish(additionalData, 0, additionalData.length);
            SslUtil.getDigestBytes(hash);
            // Optional additional data is folded into V by adding the hash of byte 2, V and the
            // data.
            addInto(keyState, hash.buffer);
        }
        

        int length = key.length;
        int amt = SslUtil.getDigestBits(hash)/8;
        // Ceiling division: with a 32-byte digest, a 40-byte key needs 2 blocks, 32 bytes and then
        // 8.
        int blocks = (length+amt-1)/amt;

        byte[] v = new byte[keyState.length];
        // Output is hashed from a copy, so V itself changes only in the update after the loop.
        System.arraycopy(keyState, 0, v, 0, keyState.length);

        //Generate the key
        int offset = 0;
        hash.reset();
        for (int i=0; i<=blocks; i++) {

            int use = amt;
            if (offset+amt > length)
                use = length-offset;

            byte[] bytes = hash.digest(v);

            System.arraycopy(bytes, 0, key, offset, use);
            offset+=use;
            // Steps the copy by one, as a big-endian number, before the next block is hashed.
            addInto(v, oneMarker);
        }
        
        //Update V
        h2[0] = 3;
        hash.reset();
        hash.update2(h2, 0, 1);
        hash.finish(keyState, 0, keyState.length);
        
        // Only the low 32 bits of blockCounter are added, in big-endian order.
        byte[] counter = new byte[4];
        counter[0] = (byte) (blockCounter >>24);
        counter[1] = (byte) (blockCounter >>16);
        counter[2] = (byte)(blockCounter>>8);			
        counter[3] = (byte)(blockCounter>>0);
        // V becomes V plus hash(3, V), macKey and the counter, with each sum taken modulo 2^(8
        // times V's length).
        addInto(keyState, hash.buffer);
                      
        addInto(keyState, macKey);
        addInto(keyState, counter);
        blockCounter++;
    }






    public final byte[] randomBytes()
    {
        byte[] data = new byte[saltLength];
        random.nextBytes(data);

        return data;
    }


    /*****
     * Combine all inputs to produce a unique seed
     * @throws TlsException 
     *****/
    public final byte[] derive(byte[] inputkey, byte[] nonce, byte[] personalize, byte[] additionalInput) throws TlsException
    {

        // With the default 440 bits and a 32-byte digest, the output is 55 bytes in 2 blocks of 32
        // and 23 bytes.
        int length = outputBits/8;
        int amt = SslUtil.getDigestBits(hash)/8;
        int blocks = (length+amt-1)/amt;


        byte[] key = new byte[length];
        byte[] data = new byte[5];
        int offset = 0;
        int counter = 1;

        for (int i=1; i<=blocks; i++) {
            data[0] = (byte)counter;
            data[1] = (byte) (outputBits>>24);
            data[2] = (byte) (outputBits>>16);
            data[3] = (byte)(outputBits>>8);			
            data[4] = (byte)(outputBits>>0);

            hash.reset();
            // Each block hashes a one-byte block counter starting at 1 and outputBits as four
            // big-endian bytes, then each non-null input in a fixed order.
            hash.update2(data, 0, 5);

            if (inputkey!=null)
                hash.update2(inputkey, 0, inputkey.length);
            if (nonce!=null)
                hash.update2(nonce, 0, nonce.length);
            if (personalize!=null)
                hash.update2(personalize, 0, personalize.length);
            if (additionalInput!=null)
                hash.update2(additionalInput, 0, additionalInput.length);


            int use = amt;

            if (offset+amt > length)
                use = length-offset;


            // Finishing with no extra bytes leaves the completed digest in hash.buffer for the
            // copy below.
            hash.finish(ByteArrays.EMPTY_BYTES, 0, 0);


            System.arraycopy(hash.buffer, 0, key, offset, use);
            offset+=use;

            counter = (byte)(counter+1);
        }

        return key;
    }



    /****
     * Add byte array into a byte array
     ****/
    public final void addInto(byte[] buf1, byte[] buf2) 
    {
        // Adds buf2 into buf1 as big-endian unsigned numbers aligned at their last bytes, carrying
        // upward. A carry out of buf1's first byte is dropped, and buf2 must not be longer than
        // buf1. For example, {0x00,0xFF} plus {0x01} gives {0x01,0x00}.
        int c=0;

        //Loop through all bytes in buffer 2
        for(int i = 1; i <= buf2.length; i++)
        {
            //Add the carry
            int n = (buf1[buf1.length-i]&0xff) + (buf2[buf2.length-i]&0xff) + c;

            //Overflow
            if (n>0xff)
                c=1;
            else
                c=0;
            buf1[buf1.length-i] = (byte)n;
        }


        //Loop through remaining bytes of 1
        for(int i=buf2.length+1; i <= buf1.length; i++)
        {
            //Add the carry
            int n = (buf1[buf1.length-i]&0xff) + c;

            //Overflow
            if (n>0xff)
                c=1;
            else
                c=0;
            buf1[buf1.length-i] = (byte)n;
        }

    }

    /**
     * marker is derive's first input and salt its third. macKey then comes from the new keyState
     * alone, and the counter restarts at 1.
     */
    public final void reseed(byte[] marker, byte[] nonce2, byte[] salt, byte[] additionalInput) throws TlsException 
    {
        keyState = derive(marker, nonce2, salt, additionalInput);
        //Generate mac key
        macKey = derive(zeroMarker, keyState, null, null);
        blockCounter = 1;
    }

}
