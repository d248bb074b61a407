/*
 * Declares one abstract hook that subclasses implement to receive and handle a single byte block.
 */
package crypto;

public abstract class BlockProcessor {
	public abstract void process(byte[] block);
}
