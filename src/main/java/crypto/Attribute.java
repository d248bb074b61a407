/*
 * Mutable holder of two strings defaulting to empty, plus nullable PairCodec and ExtensionMarker
 * references.
 */
package crypto;

public class Attribute {
	public String name = "";
	public String value = "";
	public PairCodec owner = null;
	public ExtensionMarker kind = null;
}
