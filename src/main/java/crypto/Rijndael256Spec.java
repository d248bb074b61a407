/*
 * Cipher description with a blockSize of 256 and 128-bit key settings. It creates separate
 * encryptor and decryptor engines from the same key, IV, mode, version and keyBits.
 */
package crypto;

public class Rijndael256Spec extends CipherSpecBase {
    public Rijndael256Spec() {
        this.keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 8)};
        this.blockSizes = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        this.keySize = 128;
        this.keyBits = 128;
        this.blockSize = 256;
        this.mode = 1;
        this.version = 1;
    }

    @Override
    public void generateKey() throws TlsException {
        // Key length comes from blockSize: 256 / 8 = 32 bytes.
        super.setKey(SslUtil.randomBytes(this.blockSize / 8));
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws TlsException {
        return new BlockCipher2(key, iv, this.mode, this.version, this.keyBits);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws TlsException {
        return new TableCipher(key, iv, this.mode, this.version, this.keyBits);
    }

    @Override
    public void generateIv() throws TlsException {
        // IV length comes from keySize: 128 / 8 = 16 bytes.
        setIv(SslUtil.randomBytes(this.keySize / 8));
    }

    @Override
    public void setKey(byte[] keySource) {
        super.setKey(keySource);
    }
}
