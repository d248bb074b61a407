/*
 * Adds no members to BerReader and only gives it a separate type.
 */
package crypto;

public class Asn1SetExtension extends BerReader {
}
