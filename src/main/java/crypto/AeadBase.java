package crypto;

/**
 * Base of the SDK's value records (key entries, headers, name/value pairs, buffers): they can be
 * cloned, field by field, which their own clone methods build on.
 */
public abstract class AeadBase implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
