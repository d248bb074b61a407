/*
 * Holds an elliptic-curve private key as a secret scalar, two more BigInteger components, curve
 * parameters and a type name, and serializes them through KeyInfoEncoder.
 */
package crypto;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

public class EcPrivateKeyImpl implements ECPrivateKey
{
    public BigInteger secretScalar = null;
    public BigInteger keyComponentOne = null;
    public BigInteger keyComponentTwo = null;
    public ECParameterSpec params;
    public String algorithmName;

    public EcPrivateKeyImpl(BigInteger secretScalar, BigInteger keyComponentOne, BigInteger keyComponentTwo,
                            ECParameterSpec params, String algorithmName)
    {
        this.secretScalar = secretScalar;
        this.keyComponentOne = keyComponentOne;
        this.keyComponentTwo = keyComponentTwo;
        this.params = params;
        this.algorithmName = algorithmName;
    }

    @Override
    public String getAlgorithm()
    {
        // The algorithm comes from the KeyEntry constant, not from the algorithmName field.
        return KeyEntry.TYPE_NAME_THREE;
    }

    /** Encode the key from the cached fields.
     */
    @Override
    public byte[] getEncoded()
    {
        // All three BigIntegers must be non-null or toByteArray throws NullPointerException; each
        // part goes through KeyContainer.padKey with the length reported after setTypeName.
        KeyInfoEncoder combinator = new KeyInfoEncoder();
        combinator.keyInfo = new KeyContainer();
        combinator.keyInfo.setTypeName(algorithmName);
        combinator.keyInfo.thirdPart = KeyContainer.padKey(secretScalar.toByteArray(),
            combinator.keyInfo.getKeyLength());
        combinator.keyInfo.keyPartA = KeyContainer.padKey(keyComponentOne.toByteArray(),
            combinator.keyInfo.getKeyLength());
        combinator.keyInfo.keyPartB = KeyContainer.padKey(keyComponentTwo.toByteArray(),
            combinator.keyInfo.getKeyLength());
        return combinator.getEncoded();
    }

    @Override
    public ECParameterSpec getParams()
    {
        return params;
    }

    @Override
    public BigInteger getS()
    {
        // Returns the same scalar that getEncoded stores as thirdPart.
        return secretScalar;
    }

    @Override
    public String getFormat()
    {
        // Returns an empty format string even though getEncoded produces bytes.
        return "";
    }

}
