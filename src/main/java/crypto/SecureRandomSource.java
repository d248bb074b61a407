/*
 * Fills each buffer given to process with bytes from one SecureRandom created with the object.
 */
package crypto;

import java.security.SecureRandom;

public class SecureRandomSource extends BlockProcessor {
    public SecureRandom random = null;

    public SecureRandomSource() {
        random = new SecureRandom();
    }

    @Override
    public void process(byte[] buffer) {
        random.nextBytes(buffer);
    }
}
