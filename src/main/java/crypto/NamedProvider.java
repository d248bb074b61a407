package crypto;

public class NamedProvider extends Hmac
{
 public NamedProvider() throws TlsException
 {
  super(ChallengeUtil.xorDecode("g}w\u0005\u0002\u0005", 0, 6, 50), null);
 }
}
