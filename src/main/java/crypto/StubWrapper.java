/*
 * Adds no members; it is a ChainedTransform under its own type name.
 */
package crypto;

public class StubWrapper extends ChainedTransform
{
}
