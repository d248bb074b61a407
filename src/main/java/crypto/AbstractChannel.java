/*
 * Abstract base that adds no members to Section; subclasses supply all behaviour.
 */
package crypto;

public abstract class AbstractChannel
	extends Section
{
}
