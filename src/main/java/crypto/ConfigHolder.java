/*
 * Wraps one KeyEntry. The four-argument constructor turns ValidationException into WrappedError,
 * and clone builds a new holder around config.clone() rather than calling Object.clone.
 */
package crypto;

public class ConfigHolder implements Cloneable {
    public KeyEntry config = null;

    public ConfigHolder() {
        this.config = new KeyEntry();
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return new ConfigHolder((KeyEntry)this.config.clone());
    }

    public ConfigHolder(int keyType, String alias, String password, String certificate) throws WrappedError {
        try {
            this.config = new KeyEntry(keyType, alias, password, certificate);
        } catch (ValidationException e) {
            throw new WrappedError(e);
        }
    }

    public ConfigHolder(KeyEntry config) {
        // The entry is stored by reference, so caller and holder share it.
        this.config = config;
    }
}
