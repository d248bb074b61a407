package crypto;

/**
 * An INTEGER (tag 2) of any size, its octets kept in contents.
 */
public class ChunkFilter extends BerReader {
    public ChunkFilter() {
        tag = 2;
    }
}
