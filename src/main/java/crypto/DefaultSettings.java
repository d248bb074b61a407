/*
 * Subclass of Sha3_512Digest whose constructor only presets count and rateBytes.
 */
package crypto;

public class DefaultSettings extends Sha3_512Digest {
    public DefaultSettings() {
        count = 512;
        rateBytes = 136;
    }
}
