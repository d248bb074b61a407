/*
 * Declares an empty class with no fields or methods.
 */
package crypto;

public class EmptyMarker
{
}
