package crypto;

public class Asn1OidType extends OidValue {
}
