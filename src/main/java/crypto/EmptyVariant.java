/*
 * Adds no members; it is an OctetString under its own type name.
 */
package crypto;

public class EmptyVariant extends OctetString
{
}
