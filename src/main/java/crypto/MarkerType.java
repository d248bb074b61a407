/*
 * Declares no methods, so implementing it adds no obligations.
 */
package crypto;

public interface MarkerType
{
}
