package crypto;

/**
 * Skips a zlib header: the method and flags bytes, then the four-byte dictionary id when the
 * flags announce one.
 */
public class AltBlockTransformer extends BlockTransformer {
    public boolean flagsRead = false;

    public AltBlockTransformer() {
        pending = 2;
    }

    @Override
    public void onBlock(byte[] data, int pos, int n) {
        if (!flagsRead && (data[pos + 1] & 32) != 0) {
            flagsRead = true;
            pending = 4;
        } else {
            pending = 0;
        }
    }
}
