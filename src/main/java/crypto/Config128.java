/*
 * OctetString variant whose maxLength is set to 128 on construction.
 */
package crypto;

public class Config128 extends OctetString {
    public Config128() {
        this.maxLength = 128;
    }
}
