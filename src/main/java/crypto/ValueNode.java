package crypto;

/**
 * A JSON value as JsonCore read it, as text.
 */
public class ValueNode {
    public String text = "";
}
