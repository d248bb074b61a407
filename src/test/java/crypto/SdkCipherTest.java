package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.XECPrivateKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.NamedParameterSpec;
import java.util.Arrays;
import java.util.Random;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.TEAEngine;
import org.bouncycastle.crypto.engines.TwofishEngine;
import org.bouncycastle.crypto.engines.XTEAEngine;
import org.bouncycastle.crypto.modes.SICBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.Test;

/**
 * The SDK's block cipher modes and Curve25519 arithmetic against the JDK and published vectors.
 * The SDK's descriptions hand out their forward-cipher engine from createDecryptor and the
 * inverse one from createEncryptor (as CipherSession and Pkcs12KeyStore use them).
 */
public class SdkCipherTest {

    static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    @Test
    public void blockModesMatchJdkAesAndRfc2144Cast128() throws Exception {
        Random random = new Random(2144);
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        // AES-128/192/256 in CBC with PKCS #7 padding (mode 1, padding 2, as Pkcs12KeyStore sets
        // them), lengths on and off the block size.
        for (int keyBytes = 16; keyBytes <= 32; keyBytes += 8) {
            for (int length : new int[] { 0, 15, 16, 100 }) {
                byte[] key = new byte[keyBytes];
                byte[] plain = new byte[length];
                random.nextBytes(key);
                random.nextBytes(plain);
                Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
                jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                byte[] expected = jdk.doFinal(plain);
                AesEngine aes = new AesEngine();
                aes.version = 2;
                aes.mode = 1;
                String what = "AES-" + keyBytes * 8 + " " + length;
                assertArrayEquals(what, expected, aes.createDecryptor(key, iv).finish(plain, 0, length));
                assertArrayEquals(what, plain, aes.createEncryptor(key, iv).finish(expected, 0, expected.length));
            }
        }
        // AES-128 in CTR (mode 6, as CcmCipher runs its counter): both engines run AES forward.
        byte[] ctrKey = new byte[16];
        byte[] ctrPlain = new byte[48];
        random.nextBytes(ctrKey);
        random.nextBytes(ctrPlain);
        Cipher jdkCtr = Cipher.getInstance("AES/CTR/NoPadding", "SunJCE");
        jdkCtr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ctrKey, "AES"), new IvParameterSpec(iv));
        byte[] ctrExpected = jdkCtr.doFinal(ctrPlain);
        AesEngine ctr = new AesEngine();
        ctr.mode = 6;
        assertArrayEquals(ctrExpected, ctr.createDecryptor(ctrKey, iv).finish(ctrPlain, 0, 48));
        assertArrayEquals(ctrPlain, ctr.createEncryptor(ctrKey, iv).finish(ctrExpected, 0, 48));
        // The other block ciphers in CTR likewise, against BouncyCastle's counter mode (Rijndael256Spec's
        // engines are Twofish, AesCipher's RC2): TEA and XTEA at 32 cycles, XTEA in CbcEngine's standard
        // variant 1. XXTEA, with no reference here, must read back what it wrote.
        BlockCipher blowfish = new BlockCipher();
        IdeaCipher2 idea = new IdeaCipher2();
        KeySizedBlockCipher cast5 = new KeySizedBlockCipher();
        Rijndael256Spec twofish = new Rijndael256Spec();
        AesCipher rc2 = new AesCipher();
        DesKeySchedule des = new DesKeySchedule();
        CbcEngine xtea = new CbcEngine();
        KeyGenParams tea = new KeyGenParams();
        blowfish.mode = idea.mode = cast5.mode = twofish.mode = 6;
        rc2.mode = des.mode = xtea.mode = tea.cipherMode = 6;
        xtea.ivLength = 1;
        tea.macBits = 32;
        CipherSpecBase[] specs = { blowfish, idea, cast5, twofish, rc2, des, xtea, tea };
        org.bouncycastle.crypto.BlockCipher[] references = { new BlowfishEngine(), new IDEAEngine(),
                new CAST5Engine(), new TwofishEngine(), new RC2Engine(), new DESEngine(), new XTEAEngine(),
                new TEAEngine() };
        for (int i = 0; i < specs.length; i++) {
            byte[] key = Arrays.copyOf(ctrKey, specs[i] == des ? 8 : 16);
            byte[] counter = Arrays.copyOf(iv, references[i].getBlockSize());
            StreamCipher reference = SICBlockCipher.newInstance(references[i]);
            reference.init(true, new ParametersWithIV(new KeyParameter(key), counter));
            byte[] expected = new byte[48];
            reference.processBytes(ctrPlain, 0, 48, expected, 0);
            String what = references[i].getAlgorithmName();
            assertArrayEquals(what, expected, specs[i].createDecryptor(key, counter).finish(ctrPlain, 0, 48));
            assertArrayEquals(what, ctrPlain, specs[i].createEncryptor(key, counter).finish(expected, 0, 48));
        }
        XteaEngine2 xxtea = new XteaEngine2();
        xxtea.variant = 6;
        byte[] xxteaData = xxtea.createEncryptor(ctrKey, Arrays.copyOf(iv, 8)).finish(ctrPlain, 0, 48);
        assertArrayEquals(ctrPlain, xxtea.createDecryptor(ctrKey, Arrays.copyOf(iv, 8)).finish(xxteaData, 0, 48));
        // CAST-128, RFC 2144 B.1: one block, zero IV, 128-, 80- and 40-bit keys.
        byte[] plain = hex("0123456789abcdef");
        String[][] vectors = { { "0123456712345678234567893456789a", "238b4fe5847e44b2" },
                { "01234567123456782345", "eb6a711a2c02271b" }, { "0123456712", "7ac816d16e9b302e" } };
        for (String[] vector : vectors) {
            KeySizedBlockCipher cast = new KeySizedBlockCipher();
            byte[] key = hex(vector[0]);
            assertArrayEquals(vector[0], hex(vector[1]), cast.createDecryptor(key, new byte[8]).finish(plain, 0, 8));
            assertArrayEquals(vector[0], plain, cast.createEncryptor(key, new byte[8]).finish(hex(vector[1]), 0, 8));
        }
    }

    @Test
    public void chachaKeyStreamsMatchJdkAndBouncyCastle() throws Exception {
        Random random = new Random(8439);
        byte[] key = new byte[32];
        byte[] nonce = new byte[12];
        byte[] plain = new byte[150];
        random.nextBytes(key);
        random.nextBytes(nonce);
        random.nextBytes(plain);
        // Salsa20Core's ChaCha20: a 12-byte nonce after a 32-bit block counter, as RFC 8439.
        // The JDK's own provider: a Robolectric test run before this one installs Conscrypt first.
        Cipher jdk = Cipher.getInstance("ChaCha20", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(nonce, 1));
        Salsa20Core chacha = new Salsa20Core();
        chacha.initState(key, nonce, 1);
        byte[] data = plain.clone();
        chacha.update(data);
        assertArrayEquals(jdk.doFinal(plain), data);
        // SpongeEngine's 20 rounds with an 8-byte nonce, 256- and 128-bit keys, as BouncyCastle's.
        for (int keyBytes : new int[] { 32, 16 }) {
            byte[] shortKey = Arrays.copyOf(key, keyBytes);
            byte[] iv = Arrays.copyOf(nonce, 8);
            ChaChaEngine bc = new ChaChaEngine(20);
            bc.init(true, new ParametersWithIV(new KeyParameter(shortKey), iv));
            byte[] expected = new byte[plain.length];
            bc.processBytes(plain, 0, plain.length, expected, 0);
            SpongeEngine sponge = new SpongeEngine();
            sponge.init(shortKey, iv, 0, 20, 1);
            data = plain.clone();
            sponge.process(data);
            assertArrayEquals("ChaCha20-" + keyBytes * 8, expected, data);
        }
        // Salsa20Core with an 8-byte nonce from block 1: the 64-bit counter's low word first, as BouncyCastle's.
        byte[] iv = Arrays.copyOf(nonce, 8);
        ChaChaEngine bc = new ChaChaEngine(20);
        bc.init(true, new ParametersWithIV(new KeyParameter(key), iv));
        bc.skip(64);
        byte[] expected = new byte[plain.length];
        bc.processBytes(plain, 0, plain.length, expected, 0);
        chacha = new Salsa20Core();
        chacha.initState(key, iv, 1);
        data = plain.clone();
        chacha.update(data);
        assertArrayEquals(expected, data);
    }

    @Test
    public void xtsGivesTheSameOutputInChunksOffTheDataUnit() throws Exception {
        Random random = new Random(1619);
        byte[] key = new byte[32];
        byte[] plain = new byte[1024];
        random.nextBytes(key);
        random.nextBytes(plain);
        // Two 512-byte data units, in one call and in calls of 256 and 768 bytes.
        byte[] whole = new byte[1024];
        new Gf128BlockCipher(key, true).process(plain, 0, 1024, whole, 0);
        Gf128BlockCipher chunked = new Gf128BlockCipher(key, true);
        byte[] parts = new byte[1024];
        chunked.process(plain, 0, 256, parts, 0);
        chunked.process(plain, 256, 768, parts, 256);
        assertArrayEquals(whole, parts);
    }

    @Test
    public void formEncoderFlushedTwiceGivesOneBase64Stream() throws Exception {
        FormEncoder encoder = new FormEncoder(null, new Object());
        encoder.mode = 1;
        byte[] data = new byte[100];
        new Random(2045).nextBytes(data);
        // 50 bytes, then 49: no padding after the first, and the first 76-character line runs on.
        encoder.write(data, 0, 50);
        encoder.flush(1);
        encoder.write(data, 50, 49);
        encoder.flush(2);
        assertArrayEquals(java.util.Base64.getMimeEncoder().encode(Arrays.copyOf(data, 99)), encoder.output);
    }

    static byte[] littleEndian(BigInteger v) {
        byte[] out = new byte[32];
        byte[] big = v.toByteArray();
        for (int i = 0; i < out.length && i < big.length; i++) {
            out[i] = big[big.length - 1 - i];
        }
        return out;
    }

    @Test
    public void x25519AgreesWithJdkXdh() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
        byte[] base = new byte[32];
        base[0] = 9;
        for (int i = 0; i < 5; i++) {
            KeyPair a = generator.generateKeyPair();
            KeyPair b = generator.generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("XDH");
            agreement.init(a.getPrivate());
            agreement.doPhase(b.getPublic(), true);
            byte[] scalar = ((XECPrivateKey) a.getPrivate()).getScalar().get();
            byte[] peer = littleEndian(((XECPublicKey) b.getPublic()).getU());
            byte[] shared = new byte[32];
            // As SslUtil.agree does for an X25519 key (EdSigner.deriveSignatureKey): the private
            // half, then the peer's public u.
            PointCodec.clampAndMult(scalar, peer, shared);
            assertArrayEquals(agreement.generateSecret(), shared);
            byte[] publicKey = new byte[32];
            PointCodec.clampAndMult(scalar, base, publicKey);
            assertArrayEquals(littleEndian(((XECPublicKey) a.getPublic()).getU()), publicKey);
        }
        // RFC 7748 5.2, the first vector.
        byte[] out = new byte[32];
        PointCodec.clampAndMult(hex("a546e36bf0527c9d3b16154b82465edd62144c0ac1fc5a18506a2244ba449ac4"),
                hex("e6db6867583030db3594c1a424b15f7c726624ec26b3353b10a903a6d0ab1c4c"), out);
        assertArrayEquals(hex("c3da55379de9c6908e94ea4df28d084f32eccf03491c71f754b4075577a28552"), out);
    }

    @Test
    public void primeSieveSkipsAnAllCompositeBlock() throws Exception {
        // 91, 93 and 95 are all composite: the sieve moves past them and, at the end of the range, ends.
        assertNull(new PrimeSieve(BigInteger.valueOf(91), BigInteger.valueOf(95), BigInteger.valueOf(2)).nextCandidate());
        PrimeSieve sieve = new PrimeSieve(BigInteger.valueOf(89), BigInteger.valueOf(95), BigInteger.valueOf(2));
        assertEquals(BigInteger.valueOf(89), sieve.nextCandidate());
        assertNull(sieve.nextCandidate());
    }

    @Test
    public void ed25519SignsAndVerifiesAsRfc8032Test1() throws Exception {
        byte[] secret = hex("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60");
        byte[] message = new byte[0];
        // EdSigner's steps, with the JDK's SHA-512 for the SDK's digest.
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        byte[] expanded = sha512.digest(secret);
        expanded[0] &= (byte) 0xf8;
        expanded[31] = (byte) (expanded[31] & 0x3f | 0x40);
        Point3 point = new Point3();
        byte[] publicKey = new byte[32];
        PointCodec.scalarBaseMult(point, expanded);
        PointCodec.encodePoint(publicKey, point);
        assertArrayEquals(hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"), publicKey);

        sha512.update(expanded, 32, 32);
        byte[] r = sha512.digest(message);
        PointCodec.reduceScalar(r);
        byte[] sig = new byte[64];
        PointCodec.scalarBaseMult(point, r);
        PointCodec.encodePoint(sig, point);
        sha512.update(sig, 0, 32);
        sha512.update(publicKey);
        byte[] k = sha512.digest(message);
        PointCodec.reduceScalar(k);
        PointCodec.computeResponse(sig, 32, k, expanded, r);
        byte[] expected = hex("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065224901555"
                + "fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");
        assertArrayEquals(expected, sig);
        Signature jdk = Signature.getInstance("Ed25519");
        jdk.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(
                new EdECPrivateKeySpec(NamedParameterSpec.ED25519, secret)));
        assertArrayEquals(jdk.sign(), sig);

        // Verification as EdSigner does it: [S]B - [k]A encodes to R; a changed S does not.
        Point3 a = new Point3();
        assertTrue(PointCodec.decodePoint(a, publicKey));
        Point2 check = new Point2();
        byte[] encoded = new byte[32];
        PointCodec.combinePoints(check, k, a, Arrays.copyOfRange(sig, 32, 64));
        PointCodec.encodePoint2(encoded, check);
        assertArrayEquals(Arrays.copyOf(sig, 32), encoded);
        byte[] badS = Arrays.copyOfRange(sig, 32, 64);
        badS[0] ^= 1;
        PointCodec.combinePoints(check, k, a, badS);
        PointCodec.encodePoint2(encoded, check);
        assertTrue(!Arrays.equals(Arrays.copyOf(sig, 32), encoded));
    }
}
