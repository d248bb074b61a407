/*
 * Holds the mutable state of one parse: a byte builder, an indicator and an input buffer, with
 * nesting, position and marker counters starting at zero.
 */
package crypto;

public class ParseState {
    public ByteBuilder buffer;
    public Indicator indicator;
    public InputBuffer input;
    public int nesting;
    public int position;
    public int marker;

    public ParseState() {
        buffer = new ByteBuilder();
        indicator = new Indicator();
        input = new InputBuffer();
        nesting = 0;
        position = 0;
        marker = 0;
    }
}
