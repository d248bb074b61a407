package crypto;

/**
 * Abstract type with no members of its own. It only groups its subclasses under Section.
 */
public abstract class BaseKeyParam extends Section
{
}  // end class BaseKeyParam
