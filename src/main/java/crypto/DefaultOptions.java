/*
 * An OctetString subtype that adds no members of its own.
 */
package crypto;

public class DefaultOptions extends OctetString
{
}
