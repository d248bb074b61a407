/*
 * Adds nothing to IntField and exists as its own distinct type.
 */
package crypto;

public class TransferConfig extends IntField {
}
