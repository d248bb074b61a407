/*
 * Abstract base that pairs a length with an array of key-size ranges.
 */
package crypto;

public abstract class Section {
    public int length;
    public KeySizeRange[] items;
}
