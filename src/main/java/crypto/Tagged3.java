/*
 * Marker interface with no methods; implementing it adds no behavior.
 */
package crypto;

public interface Tagged3 {
}
