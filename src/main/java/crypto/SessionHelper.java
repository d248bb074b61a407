package crypto;

public class SessionHelper extends OctetString {
}
