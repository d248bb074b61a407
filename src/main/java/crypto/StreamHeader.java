package crypto;

/** Framing settings of a DeflaterStream. */
public class StreamHeader {
    /** When set, closing the stream also closes the stream it writes to. */
    public boolean noWrap = false;
}
