/*
 * Holds a key and IV with an optional alias and a creation time taken when the record is built.
 */
package crypto;

public class KeyRecord {
    public byte[] key;
    public byte[] iv;
    public String alias;
    public long createdAt;

    public KeyRecord(byte[] key, byte[] iv) {
        this.key = key;
        this.iv = iv;
        this.createdAt = System.currentTimeMillis();
    }

    public boolean matchesAlias(String value) {
        // A null argument never matches, even when alias is also null.
        return value != null && value.equals(alias);
    }

    public boolean matchesKey(byte[] value) {
        // Compares byte by byte and returns at the first difference. A null value or key throws
        // NullPointerException.
        if (value.length != key.length) {
            return false;
        }
        for (int i = 0; i < value.length; i++) {
            if (value[i] != key[i]) {
                return false;
            }
        }
        return true;
    }
}
