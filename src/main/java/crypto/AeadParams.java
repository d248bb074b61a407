/*
 * Groups one authenticated-encryption call's key info, body, salt, IV, tag and additional data,
 * each created empty by the constructor so no field starts null.
 */
package crypto;

public class AeadParams
{
    public KeyInfoRecord     keyInfo;
    public ByteBuffer    body;
    public ByteBuffer    salt;
    public ByteBuffer    iv;
    public ByteBuffer    tag;
    public ByteBuffer    aad;
    
    public AeadParams()
    {
        this.keyInfo       = new KeyInfoRecord();
        this.body   = new ByteBuffer();
        this.salt = new ByteBuffer();
        this.iv   = new ByteBuffer();
        this.tag     = new ByteBuffer();
        this.aad     = new ByteBuffer();
    }
}  // end class AeadParams
