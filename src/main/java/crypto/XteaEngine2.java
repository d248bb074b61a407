package crypto;

public class XteaEngine2 extends CipherSpecBase
{

    
    //The class constructor
    public XteaEngine2()
    {
        keySizes = new KeySizeRange[1];
        keySizes[0] = new KeySizeRange(128,128,0);
        
        blockSizes = new KeySizeRange[1];
        blockSizes[0] = new KeySizeRange(64,Integer.MAX_VALUE-32,32);
        
        this.blockBits = 64;
        
        this.ivBits = 64;
        
        this.keyBits = 128;
        
        this.variant = 1;
        
        modeType = 1;
    }
    

    public static int readBigEndianInt(byte[] source, int offset)
    {
        //Combine four bytes, most significant first
        return ((source[offset] << 24)    & 0xFF000000) |
               ((source[offset+1] << 16)  & 0x00FF0000) |
               ((source[offset+2] << 8)   & 0x0000FF00) |
               ((source[offset+3])        & 0x000000FF);

    }
    
    public static void readWords(byte[] source, int[] dest)
    {
        for (int i=0; i<4; i++) {
                dest[i] = readBigEndianInt(source, i*4);
        }
    }

    //Method to generate symmetric key
    @Override
    public void generateKey() throws TlsException
    {
        setKey(SslUtil.randomBytes(keyBits/8));
    }
    
    //Method to generate the initialization vector
    @Override
    public void generateIv()
    {
        setIv(SslUtil.randomBytes(blockBits/8));
    }
    
    //Function to convert int to 4 bytes
    public static void writeBigEndianInt(int v, byte[] dest, int offset)
    {
        dest[offset] = (byte) (v >>> 24);
        dest[offset + 1] = (byte) (v >>> 16);
        dest[offset + 2] = (byte) (v >>> 8);
        dest[offset + 3] = (byte) v;
    }
    
    //Create a new instance of the encryptor
    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv)
    {
        return new KeyedBlockCipher(key, iv, variant, modeType, ivBits);
    }
    
    //Create a new instance of the decryptor
    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv)
    {
        return new XxteaDecryptor(key, iv, variant, modeType, ivBits);
    }
    
    public static void xteaBlock(byte[] block, int[] key) 
    {
        int n = block.length>>>2;
        int rounds = 52/n + 6;

        int[] sum = new int[n];
        int i;
        for (i = 0;i < n; i++)
            sum[i] = readBigEndianInt(block, i*4);

        int last = n-1;
        int y = sum[last];
        int q = 0;


        for (int r = rounds;r > 0; r--) 
        {

            //Add the delta 0x9e3779b9 to the running sum
            q -= 1640531527;


            int key_index = (q>>>2) & 3 ;


            for (i = 0;i < last; i++) 
            {	
                int z = sum[i+1];
                sum[i] += ((y>>>5 ^ z<<2) + (z>>>3 ^ y<<4)) ^ ((z ^ q) + (y ^ key[(i&3) ^ key_index]));
                y = sum[i]; 
            }

            //Wrap around to the first word
            int z = sum[0];
            sum[last] += ((y>>>5 ^ z<<2) + (z>>>3 ^ y<<4)) ^ ((z ^ q) + (y ^ key[key_index ^ (i&3)]));
            y = sum[last];

        }

        //Convert to a byte array
        for (i=0; i< n; i++) {
         //Write big-endian
         writeBigEndianInt(sum[i], block, i*4);
        }
    }
    
    
    
}
