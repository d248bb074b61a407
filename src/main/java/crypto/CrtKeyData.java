package crypto;

/**
 * A DSA key's parts as unsigned big-endian bytes, under their usual letters: the prime modulus p,
 * the subgroup order q, the generator g, the private value x and the public value y = g^x mod p
 * (KeyManager2 computes y when it is missing). Callers that used other names for the same parts
 * (modulus, prime or order, base or generator, exponent or privateKey, result or publicKey) read
 * these.
 */
public class CrtKeyData {
    public byte[] p;
    public byte[] q;
    public byte[] g;
    public byte[] x;
    public byte[] y;
}
