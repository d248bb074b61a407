package crypto;

/**
 * Adds no members; the type exists only as a distinct name for DecryptingNode.
 */
public class BagWrapper extends DecryptingNode {
}
