package crypto;

public class AeadParams
{
    public KeyInfoRecord     header;
    public ByteBuffer    literalCodes;
    public ByteBuffer    distanceCodes;
    public ByteBuffer    lengthCodes;
    public ByteBuffer    extraCodes;
    
    /**
     * Every buffer is created empty, so no field starts out null.
     */
    public AeadParams()
    {
        this.header       = new KeyInfoRecord();
        this.literalCodes   = new ByteBuffer();
        this.distanceCodes = new ByteBuffer();
        this.lengthCodes   = new ByteBuffer();
        this.extraCodes     = new ByteBuffer();
    }
}  // end class AeadParams
