/*
 * OidValue subclass that adds nothing; all state and behaviour are inherited.
 */
package crypto;

public class NullValue extends OidValue {}
