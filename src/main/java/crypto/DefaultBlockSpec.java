/*
 * Hmac preset whose algorithm name is decoded from a fixed string, with null for the second
 * argument.
 */
package crypto;

public class DefaultBlockSpec extends Hmac {
    public DefaultBlockSpec() throws TlsException {
        super(ChallengeUtil.xorDecode(">$.]Q\\", 0, 6, 107), null);
    }
}
