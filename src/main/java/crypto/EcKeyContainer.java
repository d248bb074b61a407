package crypto;

import java.math.BigInteger;

/**
 * ModPowEngine's alternate engine: its own value is the primary value, the peer's the secondary
 * one, and the shared secret is the peer's value raised to the own exponent.
 */
public class EcKeyContainer extends ModPowEngine {

    @Override
    public byte[] getOwnValueBytes() {
        return primaryValue.toByteArray();
    }

    @Override
    public void setOwnValue(BigInteger big) {
        primaryValue = big;
    }

    @Override
    public void setPeerValue(BigInteger big) {
        secondaryValue = big;
    }

    @Override
    public void computeSharedSecret() {
        publicValue = secondaryValue.modPow(exponent, modulus);
    }
}
