package crypto;

/**
 * The path to the member a JsonCore points at: per level the member name, or (inside an array)
 * an empty name and the element's position in flags.
 */
public class PathContext {
    public String[] names = new String[8];
    public String[] flags = new String[8];
    public int depth;

    public void set(int level, String name, String flag) {
        if (level >= names.length) {
            String[] n = new String[level * 2];
            String[] f = new String[level * 2];
            System.arraycopy(names, 0, n, 0, names.length);
            System.arraycopy(flags, 0, f, 0, flags.length);
            names = n;
            flags = f;
        }
        names[level] = name;
        flags[level] = flag;
    }
}
