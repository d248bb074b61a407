/*
 * Marker interface that adds nothing to KeyExchanger and only gives it another type name.
 */
package crypto;

public interface Handler2
	extends KeyExchanger
{
}
