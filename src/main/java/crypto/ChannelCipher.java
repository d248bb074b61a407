/*
 * Performs authenticated encryption and decryption of a payload described by an AeadParams object,
 * in which p.salt carries the IV, p.iv the ciphertext and p.tag the tag. When the key info names
 * an algorithm, that name must equal ModeConstants.MODE_NAME and the data goes through a
 * DeflateStream. For GCM the work is done by a CipherSession in operation 6. Otherwise the key is
 * split into a MAC half and an encryption half, and computeTag authenticates the auth data, IV,
 * ciphertext and auth-data bit length. Both directions call checkParams first and take the auth
 * data from keyInfo.writeAuthData.
 */
package crypto;

public class ChannelCipher extends AeadBase {

    /**
     * Copies the upper a.length/2 bytes, so for an odd length the last byte is dropped: 5 bytes
     * give the bytes at indices 2 and 3.
     */
    public static byte[] secondHalf(byte[] a) {
        int len = a.length / 2;
        byte[] r = new byte[len];
        System.arraycopy(a, a.length / 2, r, 0, len);
        return r;
    }

    /**
     * Copies the first a.length/2 bytes; for a 64-byte key these are bytes 0 to 31, which serve as
     * the MAC key.
     */
    public static byte[] firstHalf(byte[] a) {
        int len = a.length / 2;
        byte[] r = new byte[len];
        System.arraycopy(a, 0, r, 0, len);
        return r;
    }

    // MAC over the authenticated data, IV, ciphertext and the bit length of the authenticated data
    public static byte[] computeTag(byte[] key, byte[] aad, byte[] nonce,
            byte[] ciphertext, byte[] aadBitsBE,
            int tagLen) {
        MacEngine engine = new MacEngine(null, new Object());
        // The tag length selects the MAC algorithm id: 16 gives 13, 24 gives 14, and any other
        // length, such as 32 for a 64-byte key, gives 15.
        if (tagLen == 16) {
            engine.setAlgorithm(13);
        } else if (tagLen == 24) {
            engine.setAlgorithm(14);
        } else {
            engine.setAlgorithm(15);
        }
        engine.encodeOutput = false;
        engine.keyBuffer.setValue(key);
        engine.sendData(aad, false);
        engine.sendData(nonce, false);
        engine.sendData(ciphertext, false);
        // Only this last call passes true and returns the tag. The input order must be auth data,
        // nonce, ciphertext, then length, identically in encrypt and decrypt.
        return engine.sendData(aadBitsBE, true);
    }

    /**
     * On decryption, auth data must be empty when keyInfo forbids it and present when keyInfo
     * requires it, and salt, iv and tag must each be non-empty. In both directions the key must be
     * non-null and exactly keyInfo.getKeyLength() bytes long. Every failure throws code 101.
     */
    public final void checkParams(byte[] key, AeadParams p, boolean encryption) {
        if (!encryption) {
            if (p.keyInfo.forbidsAad()) {
                if (p.aad.size() > 0) {
                    throw new ValidationException(101, MessageTable.get(95, 102, 97));
                }
            } else {
                if (p.keyInfo.requiresAad()&&(p.aad.size()<=0)) {
                    throw new ValidationException(101, MessageTable.get(197, 66, 65));
                }
            }
            if (!(p.salt.size() > 0)) {
                throw new ValidationException(101, MessageTable.get(263, 55, 106));
            }
            if (!(p.iv.size() > 0)) {
                throw new ValidationException(101, MessageTable.get(318, 64, 2));
            }
            if (!(p.tag.size() > 0)) {
                throw new ValidationException(101, MessageTable.get(382, 71, 31));
            }
        }
        if (key == null || p.keyInfo.getKeyLength() != key.length) {
            throw new ValidationException(101, MessageTable.get(453, 82, 80));
        }
    }

    /**
     * Fills buf[off] to buf[off+7] from the end, most significant byte first, so buf needs at
     * least off+8 bytes. For example, 256 gives 00 00 00 00 00 00 01 00. The unsigned shift also
     * handles negative values.
     */
    public static void writeLongBigEndian(long n, byte[] buf, int off) {
        for (int i = 7; i >= 0; --i) {
            buf[off + i] = (byte) (n & 0xffL);
            n >>>= 8;
        }
    }

    /**
     * Checks the tag and decrypts the ciphertext in p.iv. If keyInfo names an algorithm, it then
     * passes the plaintext through a DeflateStream.
     */
    public byte[] decrypt(byte[] key, AeadParams p) {
        ByteBuilder authData = new ByteBuilder();
        checkParams(key, p, false);
        p.keyInfo.writeAuthData(authData);
        byte[] res = null;
        if (p.keyInfo.isGcm()) {
            try {
                // CipherSession checks the GCM tag itself, and any exception it raises is
                // rewrapped as code 115.
                CipherSession c = new CipherSession(this, this);
                c.operation = 6;
                c.resetState();
                c.outBuffer.setValue(key);
                c.setIv(p.salt.toBytes());
                c.addPlainBytes(authData.toBytes());
                byte[] tag = p.tag.toBytes();
                c.authTagBuffer.setValue(tag);
                c.setInput(p.iv.toBytes());
                c.finishDecrypt();
                res = c.getResult();
            } catch (Exception e) {
                throw new ValidationException(115, MessageTable.get(44, 18, 114) + ValidationException.describe(e));
            }
        } else {
            if (!p.keyInfo.isCbc()) {
                throw new ValidationException(103, MessageTable.get(62, 33, 17));
            }
            byte[] iv = p.salt.toBytes(), ct = p.iv.toBytes(), tag = p.tag.toBytes();
            int m = key.length;
            // The key is a MAC key and an encryption key of equal size, so 32, 48 or 64 bytes give
            // halves of 16, 24 or 32 bytes.
            if (!(m==32 || m==48 || m==64)) {
                throw new ValidationException(106, MessageTable.get(552, 17, 4));
            }
            byte[] macKey = firstHalf(key);
            byte[] encKey = secondHalf(key);
            byte[] aadBits = new byte[8];
            // The auth-data length in bits, stored as 8 big-endian bytes; 5 bytes of auth data
            // give 40.
            writeLongBigEndian(authData.length() * 8, aadBits, 0);
            CipherSession c = new CipherSession(null, new Object());
            c.paddingMode = 0;
            c.operation = 0;
            c.resetState();
            c.ivBuffer.setValue(iv);
            c.resetState();
            c.outBuffer.setValue(encKey);
            c.resetState();
            c.inputData.setValue(ct);
            // pass becomes true only if decryption finishes. The MAC is still computed afterwards,
            // so a decryption failure and a tag mismatch end in the same code 115 error.
            boolean pass = false;
            try {
                c.finishDecrypt();
                pass = true;
            } catch (ValidationException que) {
                // a failed decryption is reported by the tag check below
            }
            // The received tag must be exactly half the key length, for example 32 bytes for a
            // 64-byte key.
            if (tag.length != m / 2) {
                pass = false;
            }
            byte[] myTag = computeTag(macKey, authData.toBytes(),
                    iv, ct, aadBits, m / 2);
            // The loop runs over every byte with no early exit, and a mismatch can only clear
            // pass.
            for (int i = 0; i < m / 2 && i < tag.length; ++i) {
                if (myTag[i] != tag[i]) {
                    pass = false;
                }
            }
            if (!pass) {
                throw new ValidationException(115, MessageTable.get(569, 40, 99));
            }
            // The plaintext is read only after the tag check has passed.
            res = c.getResult();
        }
        String alg = p.keyInfo.getAlgorithm();
        // The decrypted bytes go through DeflateStream, and its hash buffer becomes the result.
        // hashEnabled is cleared in the finally block even when process throws, and only
        // ValidationException is rewrapped as code 102.
        if (alg.length() > 0) {
            if (!alg.equals(ModeConstants.MODE_NAME)) {
                throw new ValidationException(102, MessageTable.get(643, 34, 62));
            }
            try {
                DeflateStream engine = new DeflateStream(null, new Object());
                engine.mode = DeflateStream.deflateMode;
                engine.pendingInput = res;
                try {
                    engine.hashEnabled = true;
                    engine.hash.reset();
                    engine.process();
                } finally {
                    engine.hashEnabled = false;
                }
                res = engine.hash.toByteArray();
            } catch (ValidationException e) {
                throw new ValidationException(102,
                        MessageTable.get(677, 30, 49)+e.getMessage());
            }
        }
        return res;
    }

    /**
     * Writes the ciphertext into p.iv and the tag into p.tag. p.salt is used as the IV if it is
     * already set, and otherwise it is filled and so returned to the caller.
     */
    public void encrypt(byte[] key, byte[] plaintext, AeadParams p) {
        checkParams(key, p, true);
        String alg = p.keyInfo.getAlgorithm();
        if (!Base64Utils.isEmpty(alg)) {
            if (!alg.equals(ModeConstants.MODE_NAME)) {
                throw new ValidationException(102, MessageTable.get(609, 34, 23));
            }
            DeflateStream engine = new DeflateStream(null, new Object());
            engine.mode = DeflateStream.deflateMode;
            engine.pendingInput = plaintext;
            try {
                engine.hashEnabled = true;
                engine.hash.reset();
                engine.flushOutput(true);
            } finally {
                engine.hashEnabled = false;
            }
            plaintext = engine.hash.toByteArray();
        }
        ByteBuilder authData = new ByteBuilder();
        p.keyInfo.writeAuthData(authData);
        // 12-byte IV for GCM, 16-byte IV otherwise
        int ivLen;
        if (p.keyInfo.isGcm()) {
            ivLen = 12;
        } else {
            ivLen = 16;
        }
        // A caller-supplied IV must be exactly ivLen bytes (12 for GCM, 16 otherwise), or code 117
        // is thrown. An empty salt receives ivLen random bytes.
        if (p.salt.size() > 0) {
            if (ivLen != p.salt.size()) {
                throw new ValidationException(117, MessageTable.get(0, 11, 6));
            }
        } else {
            BufferUtils.fillRandom(p.salt, ivLen);
        }
        if (p.keyInfo.isGcm()) {
            CipherSession e = new CipherSession(this, this);
            e.operation = 6;
            e.resetState();
            e.outBuffer.setValue(key);
            e.setIv(p.salt.toBytes());
            e.addPlainBytes(authData.toBytes());
            // Requests a 128-bit GCM tag, which is read back from authTagBuffer after
            // finishEncrypt.
            e.macBits = 128;
            e.setInput(plaintext);
            e.finishEncrypt();
            p.iv.setValue(e.getResult());
            p.tag.setValue(e.authTagBuffer.toBytes());
        } else {
            if (!p.keyInfo.isCbc()) {
                throw new ValidationException(103, MessageTable.get(11, 33, 36));
            }
            int keyLen = key.length;
            if (!(keyLen == 32 || keyLen == 48 || keyLen == 64)) {
                throw new ValidationException(106, MessageTable.get(535, 17, 92));
            }
            byte[] iv= p.salt.toBytes();
            byte[] aadBits = new byte[8];
            writeLongBigEndian(authData.length() * 8, aadBits, 0);
            byte[] macKey = firstHalf(key);
            byte[] encKey = secondHalf(key);
            CipherSession c = new CipherSession(null, new Object());
            c.paddingMode = 0;
            c.operation = 0;
            c.setIv(iv);
            c.resetState();
            c.outBuffer.setValue(encKey);
            c.resetState();
            c.inputData.setValue(plaintext);
            c.finishEncrypt();
            byte[] enc = c.getResult();
            // The tag covers the ciphertext, not the plaintext, and is keyed with the first key
            // half, matching the recomputation in decrypt.
            byte[] tag = computeTag(macKey, authData.toBytes(),
                    iv, enc, aadBits, keyLen/2);
            // The tag length given is keyLen/2, for example 24 for a 48-byte key.
            p.tag.setLimited(tag, (keyLen / 2));
            p.iv.setValue(enc);
        }
    }
}
