/*
 * Subclass of OidValue that declares no members of its own.
 */
package crypto;

public class BaseRecordImpl extends OidValue {

}
