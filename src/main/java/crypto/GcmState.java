package crypto;

import java.math.BigInteger;

/**
 * ChaCha20-Poly1305 state of GcmCipher3's engines (RFC 8439): the key stream is Salsa20Core's
 * ChaCha20, the Poly1305 key its first block at the starting counter; the tag covers the
 * additional data and the ciphertext, each padded to 16 bytes, then both lengths.
 */
public class GcmState {
    public static final BigInteger P1305 = BigInteger.ONE.shiftLeft(130).subtract(BigInteger.valueOf(5));

    public Salsa20Core stream;
    public byte[] key;
    public byte[] nonce;
    public byte[] aad;
    /** The tag computed by process, or the expected one when decrypting. */
    public byte[] tag;
    public int tagBytes = 16;
    public long counter;
    public boolean encrypting;
    public boolean strictFlag;
    public BigInteger r;
    public BigInteger s;
    public BigInteger acc;
    public byte[] pending = new byte[0];
    public long dataLength;

    public void init(byte[] key, byte[] nonce, byte[] aad, byte[] expectedTag, int tagBytes, long counter,
            boolean encrypting) throws TlsException {
        this.key = key;
        this.nonce = nonce;
        this.aad = aad == null ? new byte[0] : aad;
        this.tag = expectedTag;
        this.tagBytes = tagBytes > 0 ? tagBytes : 16;
        this.counter = counter;
        this.encrypting = encrypting;
        stream = new Salsa20Core();
        stream.initState(key, nonce, counter);
        byte[] block = new byte[64];
        stream.update(block);
        byte[] rBytes = new byte[16];
        System.arraycopy(block, 0, rBytes, 0, 16);
        // Clamp r as Poly1305 requires.
        int[] clear = { 3, 7, 11, 15 };
        for (int i : clear) {
            rBytes[i] &= 15;
        }
        rBytes[4] &= (byte) 252;
        rBytes[8] &= (byte) 252;
        rBytes[12] &= (byte) 252;
        r = le(rBytes, 0, 16);
        s = le(block, 16, 16);
        acc = BigInteger.ZERO;
        pending = new byte[0];
        dataLength = 0;
        mac(this.aad, 0, this.aad.length, true);
    }

    public void init(byte[] key, byte[] nonce, byte[] aad, int tagBytes) throws TlsException {
        init(key, nonce, aad, null, tagBytes, counter, encrypting);
    }

    public static BigInteger le(byte[] b, int off, int len) {
        byte[] be = new byte[len + 1];
        for (int i = 0; i < len; i++) {
            be[len - i] = b[off + i];
        }
        return new BigInteger(be);
    }

    /** Adds data to the MAC in 16-byte blocks; with pad, a short last block is padded with zeros. */
    public void mac(byte[] data, int off, int len, boolean pad) {
        byte[] all = new byte[pending.length + len];
        System.arraycopy(pending, 0, all, 0, pending.length);
        System.arraycopy(data, off, all, pending.length, len);
        int whole = pad ? (all.length + 15) / 16 : all.length / 16;
        for (int i = 0; i < whole; i++) {
            byte[] block = new byte[17];
            int n = Math.min(16, all.length - 16 * i);
            System.arraycopy(all, 16 * i, block, 0, n);
            block[16] = 1;
            acc = acc.add(le(block, 0, 17)).multiply(r).mod(P1305);
        }
        int used = Math.min(all.length, 16 * whole);
        pending = new byte[all.length - used];
        System.arraycopy(all, used, pending, 0, pending.length);
    }

    /** Encrypts or decrypts data, adding the ciphertext to the MAC. */
    public byte[] finish(byte[] data, boolean encrypt) throws TlsException {
        byte[] out = (byte[]) data.clone();
        if (!encrypt) {
            mac(data, 0, data.length, false);
        }
        stream.update(out);
        if (encrypt) {
            mac(out, 0, out.length, false);
        }
        dataLength += data.length;
        return out;
    }

    /** The last data; computes the tag, and when decrypting checks it against the expected one. */
    public byte[] process(byte[] data, int start, int count) throws Exception {
        byte[] part = new byte[count];
        System.arraycopy(data, start, part, 0, count);
        byte[] out = finish(part, encrypting);
        mac(new byte[0], 0, 0, true);
        byte[] lengths = new byte[16];
        long a = aad.length;
        for (int i = 0; i < 8; i++) {
            lengths[i] = (byte) (a >>> (8 * i));
            lengths[8 + i] = (byte) (dataLength >>> (8 * i));
        }
        mac(lengths, 0, 16, true);
        BigInteger t = acc.add(s).mod(BigInteger.ONE.shiftLeft(128));
        byte[] computed = new byte[16];
        byte[] be = t.toByteArray();
        for (int i = 0; i < 16 && i < be.length; i++) {
            computed[i] = be[be.length - 1 - i];
        }
        byte[] result = new byte[tagBytes];
        System.arraycopy(computed, 0, result, 0, Math.min(tagBytes, 16));
        if (encrypting) {
            tag = result;
        } else if (tag == null || !java.security.MessageDigest.isEqual(tag, result)) {
            throw new javax.crypto.AEADBadTagException();
        }
        return out;
    }
}
