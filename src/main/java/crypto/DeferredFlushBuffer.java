/*
 * BerReader with tag checking turned off, whose reset calls markTag.
 */
package crypto;

public class DeferredFlushBuffer extends BerReader {
    public DeferredFlushBuffer() {
        this.checkTag = false;
    }

    @Override
    public void reset() {
        markTag();
    }
}
