/*
 * Holds a cipher configuration and builds engines from it. The constructor sets the allowed key
 * and IV size ranges plus defaults for key length, IV length, round count and mode. The create
 * methods hand these fields to a new engine. generateKey and generateIv fill the key and IV with
 * keyBits/8 and ivBits/8 random bytes.
 */
package crypto;

public class AesSpec extends CipherSpecBase {

    public int rounds = 0;
    public long initialCounter = 0;
    public int blockIncrement = 1;

    public AesSpec() {
        keySizes = new KeySizeRange[]{new KeySizeRange(128, 256, 128)};
        ivSizes = new KeySizeRange[]{new KeySizeRange(
            512, 512, 0)};
        maxKeyBits = 512;
        keyBits = 256;
        ivBits = 256;
        rounds = 20;
        mode = 1;
    }

    public void setRounds(int n) throws TlsException {
        // only 8, 12 and 20 rounds are accepted
        int test = n;
        if (!(test == 8 || test == 12 || test == 20)) {
            // Any other count, including zero or a negative one, throws before rounds is changed,
            // so the previous value stays.
            throw new TlsException(BufferUtils.decode("",
                    0, 42, 57));
        }
        rounds = n;
    }

    @Override
    public void setKey(byte[] raw) {
        // Stores a copy, so later changes to the caller's array do not alter the key.
        this.key = raw.clone();
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws
            TlsException {
        // rounds, initialCounter and blockIncrement are passed as numbers, so changing them on
        // this spec later does not affect an engine already created.
        return new EncryptEngine(key, iv, ivFirst, mode, this.initialCounter, rounds, blockIncrement);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws
            TlsException {
        return new SpongeAeadEngine(key, iv, ivFirst, mode, this.initialCounter, rounds, blockIncrement);
    }

    @Override
    public void generateKey() throws TlsException {
        // With the default keyBits of 256 this requests 32 random bytes.
        byte[] keyValue = SslUtil.randomBytes(keyBits / 8);
        setKey(keyValue);
    }

    @Override
    public void generateIv() throws TlsException {
        // With the default ivBits of 256 this is also 32 bytes.
        byte[] ivValue = SslUtil.randomBytes(ivBits / 8);
        setIv(ivValue);
    }


}
