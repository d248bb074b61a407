/*
 * Turns the password and salt in its public fields into one run of bytes and splits that run into
 * a key buffer and an IV buffer. Depending on the algorithm name, the bytes come either from
 * SslUtil.deriveKeyFromPassword or from a local loop of chained digest rounds.
 */
package crypto;

public class KeyDerivation {
    public String algorithm;
    public String password;
    public byte[] salt;
    
    public static byte[] EMPTY = new byte[0];
    
    public KeyDerivation() {
        this.algorithm = StringDecoder.xorDecode("", 0, 3, 116);
        this.password = "";
        this.salt = new byte[0];
    }

    /**
     * Either output array may be null and then adds nothing to the total; with both null,
     * requiredSize is 0, the local loop never runs and nothing is copied out.
     */
    public void deriveKeyAndIv(int iterations, byte[] keyOut, byte[] ivOut, boolean reversed) throws TlsException {
        int requiredSize = 0;
        if (keyOut != null)
            requiredSize += keyOut.length;
        if (ivOut != null)
            requiredSize += ivOut.length;
        
        byte[] derivedData;
        if (this.algorithm.toLowerCase().indexOf(TripleFormatter.formatTripleEleventh(3, 4, 0x7a)) >= 0) {
            derivedData = SslUtil.deriveKeyFromPassword(iterations, algorithm, Base64Utils.toDefaultBytes(password), salt, requiredSize);
        } else {
            StreamDigest hash = SslUtil.lookupCipher(algorithm);
            byte[] passwordBytes = EMPTY;
            if (password != null && password.length() > 0)
                passwordBytes = Base64Utils.toDefaultBytes(password);
            byte[] saltBytes = this.salt;
            if (saltBytes == null)
                saltBytes = EMPTY;
            derivedData = new byte[requiredSize];

            int outputPos = 0;
            byte[] lastResult = EMPTY;
            // Each pass hashes the previous pass's output together with the password, in the order
            // that reversed picks, and then the salt; the first pass starts from an empty result.
            // With a 24-byte key, an 8-byte IV and a 20-byte digest, two passes run and 12 bytes
            // of the second pass are used.
            while (outputPos < requiredSize) {
                hash.reset();
                if (!reversed) {
                    // When not reversed, the previous result is the first thing in the hash.
                    byte[] temp = lastResult;
                    int temp_length = temp.length;
                    hash.update2(temp, 0, temp_length);
                    System.arraycopy(temp, 0, lastResult, 0, temp_length);
                }
                byte[] temp2 = passwordBytes;
                int temp2_length = temp2.length;
                hash.update2(temp2, 0, temp2_length);
                System.arraycopy(temp2, 0, passwordBytes, 0, temp2_length);
                if (reversed) {
                    // When reversed, the password is first in our hash material.
                    byte[] temp = lastResult;
                    int temp_length = temp.length;
                    hash.update2(temp, 0, temp_length);
                    System.arraycopy(temp, 0, lastResult, 0, temp_length);
                }
                hash.finish(saltBytes, 0, saltBytes.length);
                lastResult = hash.buffer;

                // Iterations of 1 or less add no rounds; each extra round rehashes the prior
                // output on its own.
                for (int i = 1; i < iterations; i++) {
                    hash.reset();
                    lastResult = hash.digest(lastResult);
                }

                for (int i = 0; outputPos < requiredSize && i < lastResult.length; outputPos++, i++)
                    derivedData[outputPos] = lastResult[i];
            }
        }
        
        // The key takes the leading bytes and the IV takes the bytes right after it.
        int derivedDataPos = 0;
        if (keyOut != null) {
            System.arraycopy(derivedData, derivedDataPos, keyOut, 0, keyOut.length);
            derivedDataPos += keyOut.length;
        }
        if (ivOut != null) {
            System.arraycopy(derivedData, derivedDataPos, ivOut, 0, ivOut.length);
            derivedDataPos += ivOut.length;
        }
    }
}
