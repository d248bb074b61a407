package crypto;

import java.math.BigInteger;

public class BigIntegerParams extends KeyData
{
    public BigIntegerParams()
    {
        keyType = 2;
        modulus = null;
        exponent = null;
        publicKey = null;
        privateKey = null;
    }

    public BigInteger prime;
    public BigInteger modulus;
    public BigInteger exponent;
    public BigInteger publicKey;
    public BigInteger privateKey;

    @Override
    public int getBitSize()
    {
        return (modulus != null) ? modulus.bitLength() : 0;
    }
}
