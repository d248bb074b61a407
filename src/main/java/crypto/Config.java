package crypto;

/**
 * One item of the client's output list (a device parameter or a warning): its name and value,
 * with their type and flags. StateCleaner empties name and value.
 */
public class Config implements Cloneable {
    public TextField primaryCache = new TextField();
    public TextField secondaryCache = new TextField();
    public int type;
    public int flags;

    public Config() {
    }

    public Config(String name, String value, int type, int flags) {
        primaryCache.append(name);
        secondaryCache.append(value);
        this.type = type;
        this.flags = flags;
    }

    @Override
    public Object clone() {
        Config copy = new Config();
        copy.primaryCache.append(primaryCache);
        copy.secondaryCache.append(secondaryCache);
        copy.type = type;
        copy.flags = flags;
        return copy;
    }
}
