package crypto;

import java.math.BigInteger;

/**
 * Container for RSA private key parameters.
 */
public class RsaPrivateKey extends KeyData
{
    /** The public modulus. */
    public BigInteger modulus = null;
    
    /** The public exponent. */
    public BigInteger publicExponent = null;
    
    /** The private exponent. */
    public BigInteger privateExponent = null;
    
    /** The first prime factor. */
    public BigInteger prime1 = null;

    /** The second prime factor. */
    public BigInteger prime2 = null;

    /** The first private exponent. */
    public BigInteger exponent1 = null;

    /** The second private exponent. */
    public BigInteger exponent2 = null;

    /**
     * The coefficient.
     */
    public BigInteger coefficient = null;
    
    /**
     * Create an empty RSA private key container.
     */
    public RsaPrivateKey() {
        // Type 1 marks this key data as an RSA private key.
        this.keyType = 1;
    }

    /**
     * Compute and return the modulus bit count.
     * 
     * @return    the length of the modulus in bits
     */
    @Override
    public int bitLength() {
        // An unset modulus gives length 0 rather than failing.
        return (this.modulus == null)? 0:this.modulus.bitLength();
    }
}
