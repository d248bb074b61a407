/*
 * Holds an elliptic-curve public point with its parameter spec and curve name, and exposes them
 * through the standard ECPublicKey interface. getEncoded loads the curve name and both coordinates
 * into a KeyContainer, padding each coordinate to the container's key length. It then wraps that
 * export as the salt of a NamedAlgorithmEncoder tagged with the curve name. getFormat returns an
 * empty string, and params come back exactly as passed in.
 */
package crypto;

import java.math.BigInteger;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * Equality and hashCode both use the affine coordinates and curve name.
 */
public class EcPublicKeyImpl implements ECPublicKey {

    public String curveName;
    public ECParameterSpec params;
    public ECPoint point;

    public EcPublicKeyImpl(BigInteger mathX, BigInteger mathY, ECParameterSpec spec, String curveName) {
        this.point = new ECPoint(mathX, mathY);
        this.params = spec;
        this.curveName = curveName;
    }

    @Override
    public boolean equals(Object obj) {
        // params take no part in the comparison, so keys with equal coordinates and curve name are
        // equal even with different specs.
        if (!(obj instanceof EcPublicKeyImpl)) {
            return false;
        }
        EcPublicKeyImpl pub = (EcPublicKeyImpl) obj;
        return this.point.getAffineX().equals(pub.point.getAffineX()) && this.point.getAffineY().equals(pub.point.getAffineY()) && this.curveName.equals(pub.curveName);
    }

    @Override
    public String getAlgorithm() {
        return KeyEntry.TYPE_NAME_THREE;
    }

    @Override
    public byte[] getEncoded() {
        KeyContainer k = new KeyContainer();
        k.setTypeName(this.curveName);
        // toByteArray gives a two's-complement form whose length varies with the value, so each
        // coordinate goes through padKey with the key length of the chosen type.
        k.keyPartA = KeyContainer.padKey(this.point.getAffineX().toByteArray(), k.getKeyLength());
        k.keyPartB = KeyContainer.padKey(this.point.getAffineY().toByteArray(), k.getKeyLength());
        byte[] integrity = k.exportEncoded(false);
        NamedAlgorithmEncoder e = new NamedAlgorithmEncoder();
        e.algorithmName = this.curveName;
        e.salt = integrity;
        return e.getEncoded();
    }

    @Override
    public String getFormat() {
        return "";
    }

    @Override
    public ECParameterSpec getParams() {
        return this.params;
    }

    @Override
    public ECPoint getW() {
        return this.point;
    }

    @Override
    public int hashCode() {
        // Mixes x, y and curve name with multiplier 31, the same fields equals compares, so equal
        // keys hash alike.
        int h = this.point.getAffineX().hashCode();
        h = 31 * h + this.point.getAffineY().hashCode();
        return 31 * h + this.curveName.hashCode();
    }
}
